package io.dravefen.connect.plugins.converters.avro;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import io.confluent.kafka.schemaregistry.rest.SchemaRegistryServer;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import javax.net.ssl.SSLHandshakeException;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.header.internals.RecordHeaders;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.errors.DataException;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AvroConverterTest {
  private static final Schema PERSON = SchemaBuilder.struct().name("Person")
      .field("name", Schema.STRING_SCHEMA).field("nickname", Schema.OPTIONAL_STRING_SCHEMA).build();
  @TempDir
  static Path dir;
  static HttpServer http;
  static HttpServer https;

  @BeforeAll
  static void startRegistries() throws Exception {
    Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
        "-genkeypair", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
        "-storetype", "JKS", "-keystore", dir + "/registry.jks", "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
    assertEquals(0, keytool.waitFor());
    http = SchemaRegistryServer.start(0, null, null);
    https = SchemaRegistryServer.start(0, dir + "/registry.jks", "changeit");
  }

  private static Map<String, Object> sslSettings(String host) {
    Map<String, Object> settings = new HashMap<>(Map.of("security.protocol", "SSL",
        "ssl.truststore.location", dir + "/registry.jks", "ssl.truststore.password", "changeit"));
    settings.put("schema.registry.url", "https://" + host + ":" + https.getAddress().getPort());
    return settings;
  }

  private static AvroConverter configured(Map<String, ?> settings, boolean isKey) {
    AvroConverter converter = new AvroConverter();
    converter.configure(settings, isKey);
    return converter;
  }

  /** Two records, the optional field set in one and absent in the other, written and read back. */
  private static void assertRoundTrip(Map<String, ?> settings) {
    AvroConverter writer = configured(settings, false);
    AvroConverter reader = configured(settings, false);
    byte[] full = writer.fromConnectData("people", PERSON, new Struct(PERSON).put("name", "Ada").put("nickname", "Lady"));
    byte[] partial = writer.fromConnectData("people", new RecordHeaders(), PERSON, new Struct(PERSON).put("name", "Alan"));
    assertEquals(0, full[0]);
    assertEquals("Struct{name=Ada,nickname=Lady}", reader.toConnectData("people", full).value().toString());
    assertEquals("Struct{name=Alan}", reader.toConnectData("people", new RecordHeaders(), partial).value().toString());
  }

  private static void assertRefused(Map<String, ?> settings) {
    AvroConverter converter = configured(settings, false);
    DataException e = assertThrows(DataException.class,
        () -> converter.fromConnectData("people", Schema.STRING_SCHEMA, "refused"));
    assertInstanceOf(SSLHandshakeException.class, e.getCause());
  }

  @Test
  void convertsThroughPlainRegistry() {
    Map<String, Object> settings = Map.of("schema.registry.url", "http://localhost:" + http.getAddress().getPort());
    assertRoundTrip(settings);
    byte[] line = configured(settings, true).fromConnectData("lines", Schema.STRING_SCHEMA, "a line");
    assertEquals("a line", configured(settings, true).toConnectData("lines", line).value());
  }

  @Test
  void trustsRegistryThroughTruststore() {
    Map<String, Object> settings = sslSettings("localhost");
    assertRoundTrip(settings);
    settings.remove("ssl.truststore.password");
    assertRoundTrip(settings);
  }

  @Test
  void checksHostNameUnlessEndpointIdentificationIsOff() {
    Map<String, Object> settings = sslSettings("127.0.0.1");
    assertRefused(settings);
    settings.put("ssl.endpoint.identification.algorithm", "");
    assertRoundTrip(settings);
  }

  @Test
  void refusesSelfSignedRegistryWithoutTruststore() {
    Map<String, Object> settings = sslSettings("localhost");
    settings.remove("ssl.truststore.location");
    assertRefused(settings);
  }

  @Test
  void unreadableTruststoreIsConfigError() {
    Map<String, Object> missing = sslSettings("localhost");
    missing.put("ssl.truststore.location", dir + "/missing.jks");
    Map<String, Object> wrongPassword = sslSettings("localhost");
    wrongPassword.put("ssl.truststore.password", "wrong");
    for (Map<String, Object> settings : List.of(missing, wrongPassword)) {
      ConfigException e = assertThrows(ConfigException.class, () -> configured(settings, false));
      assertTrue(e.getMessage().contains("Could not create SslSocketFactory from the supplied configuration"));
    }
  }

  @Test
  void sslSettingsApplyOnlyUnderExactlySsl() throws Exception {
    for (String protocol : List.of("ssl", "SASL_SSL", "PLAINTEXT")) {
      Map<String, Object> settings = sslSettings("localhost");
      settings.put("security.protocol", protocol);
      AvroConverterConfig config = new AvroConverterConfig(settings);
      assertFalse(config.isSslSet());
      assertEquals(Optional.empty(), config.getTrustStoreLocation());
      assertEquals(Optional.empty(), config.getEndpointIdentificationAlgorithm());
    }
    Map<String, Object> noTruststore = sslSettings("localhost");
    noTruststore.remove("ssl.truststore.location");
    AvroConverterConfig ssl = new AvroConverterConfig(noTruststore);
    assertTrue(ssl.isSslSet());
    assertEquals(Optional.of("TLSv1.2"), ssl.getSslProtocol());
    assertEquals(Optional.of("https"), ssl.getEndpointIdentificationAlgorithm());
    assertNull(SslHelper.getInstance().getTrustManagerFactory(ssl));
  }
}
