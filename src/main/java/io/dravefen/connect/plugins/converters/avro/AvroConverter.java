/*
 * Wraps the Avro converter from the Schema Registry client library so that its REST client can
 * reach the registry over SSL, using a truststore named in the converter settings. configure
 * parses the settings into AvroConverterConfig and asks SslHelper for a socket factory when the
 * SSL protocol is chosen. It then builds a caching registry client and configures the wrapped
 * converter with the same settings map. Every conversion call is forwarded unchanged, so configure
 * must run before any of them.
 */
package io.dravefen.connect.plugins.converters.avro;

import io.confluent.kafka.schemaregistry.avro.AvroSchemaProvider;
import io.confluent.kafka.schemaregistry.client.CachedSchemaRegistryClient;
import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;
import io.confluent.kafka.schemaregistry.client.rest.RestService;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Collections;
import java.util.Map;

import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.header.Headers;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaAndValue;
import org.apache.kafka.connect.storage.Converter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Delegating Converter for Avro, with the schema registry REST client
 * configured from the SSL truststore settings
 */
public class AvroConverter implements Converter {
  public static final Logger LOG = LoggerFactory.getLogger(AvroConverter.class);
  private final SslHelper sslHelper;
  private io.confluent.connect.avro.AvroConverter innerConverter;

  /**
   * Accepts a ready-made wrapped converter. When one is supplied, configure only parses the
   * settings: it builds no registry client and never calls configure on this converter.
   */
  AvroConverter(SslHelper sslHelper, io.confluent.connect.avro.AvroConverter innerConverter) {
    this.sslHelper = sslHelper;
    this.innerConverter = innerConverter;
  }

  /**
   * Leaves the wrapped converter null, so the first configure call creates it.
   */
  public AvroConverter() {
    this.sslHelper = SslHelper.getInstance();
  }

  @Override
  public void configure(Map<String, ?> configs, boolean isKey) {
    final AvroConverterConfig avroConverterConfig = new AvroConverterConfig(configs);
    // Only the first call builds the client. Later calls still validate the settings but keep the
    // existing wrapped converter.
    if (innerConverter == null) {
      try {
        final RestService restService = new RestService(avroConverterConfig.getSchemaRegistryUrls());
        if (avroConverterConfig.isSslSet()) {
          restService.setSslSocketFactory(sslHelper.createSSLSocketFactory(avroConverterConfig));
          // The comparison is case-sensitive, so verification stays on only when the algorithm is
          // exactly https. An empty or missing value turns it off.
          if (!avroConverterConfig.getEndpointIdentificationAlgorithm().isPresent() ||
              !"https".equals(avroConverterConfig.getEndpointIdentificationAlgorithm().get())) {
            // If the endpoint identification check has been disabled by the configuration, then do not verify
            restService.setHostnameVerifier((hostname, session) -> true);
          }
        }

        final SchemaRegistryClient schemaRegistry = new CachedSchemaRegistryClient(restService,
            avroConverterConfig.getMaxSchemasPerSubject(),
            Collections.singletonList(new AvroSchemaProvider()),
            configs,
            avroConverterConfig.requestHeaders());

        innerConverter = new io.confluent.connect.avro.AvroConverter(schemaRegistry);
        innerConverter.configure(configs, isKey);
      } catch (IOException | CertificateException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
        // Failures while reading the truststore file, such as a path that does not exist, surface
        // here as a configuration error.
        throw new ConfigException("Could not create SslSocketFactory from the supplied configuration", e);
      }
    }
  }

  @Override
  public byte[] fromConnectData(String topic, Schema schema, Object value) {
    return innerConverter.fromConnectData(topic, schema, value);
  }

  @Override
  public byte[] fromConnectData(String topic, Headers headers, Schema schema, Object value) {
    return innerConverter.fromConnectData(topic, headers, schema, value);
  }

  @Override
  public SchemaAndValue toConnectData(String topic, byte[] value) {
    return innerConverter.toConnectData(topic, value);
  }

  @Override
  public SchemaAndValue toConnectData(String topic, Headers headers, byte[] value) {
    return innerConverter.toConnectData(topic, headers, value);
  }
}
