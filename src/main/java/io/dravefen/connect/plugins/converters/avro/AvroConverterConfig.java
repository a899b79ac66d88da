/*
 * Extends the serializer/deserializer settings with a security protocol key. Only when that key is
 * SSL does it add the TLS protocol, cipher suite, truststore and endpoint identification keys.
 * Because the set of definitions depends on the raw properties, a static method builds it before
 * the superclass parses them, and the same test is stored for the getters. Each SSL getter returns
 * an empty Optional when SSL is off, so AvroConverter and SslHelper never read a key that was not
 * defined.
 */
package io.dravefen.connect.plugins.converters.avro;

import io.confluent.common.config.ConfigDef;
import io.confluent.common.config.types.Password;
import io.confluent.kafka.serializers.AbstractKafkaSchemaSerDeConfig;

import java.util.Map;
import java.util.Optional;

import org.apache.kafka.clients.CommonClientConfigs;
import org.apache.kafka.common.config.SslConfigs;
import org.apache.kafka.common.security.auth.SecurityProtocol;

/**
 * Enriched Configuration class for AvroConverter (but based on AbstractKafkaSchemaSerDeConfig)
 * extended with SSL truststore configuration
 */
public class AvroConverterConfig extends AbstractKafkaSchemaSerDeConfig {
    private final boolean isSslSet;

    /**
     * The match is exact and case-sensitive. A value of SSL turns the extra keys on, while ssl,
     * SASL_SSL or a missing key leaves them off.
     */
    private static boolean isSslSet(Map<?, ?> props) {
        // Only the "SSL" security protocol enables the SSL settings
        return SecurityProtocol.SSL.name().equals(props.get(CommonClientConfigs.SECURITY_PROTOCOL_CONFIG));
    }

    static ConfigDef baseConfigDef(Map<?, ?> props) {
        // The security protocol defaults to PLAINTEXT, so the SSL keys are absent unless the
        // protocol is set explicitly.
        ConfigDef enriched = new ConfigDef(AbstractKafkaSchemaSerDeConfig.baseConfigDef())
                .define(CommonClientConfigs.SECURITY_PROTOCOL_CONFIG, ConfigDef.Type.STRING,
                        "PLAINTEXT", ConfigDef.Importance.MEDIUM, CommonClientConfigs.SECURITY_PROTOCOL_DOC);

        if (isSslSet(props)) {
            // The truststore location and password default to null, so their getters yield an
            // empty Optional when they are not supplied. The protocol falls back to TLSv1.2 and
            // the endpoint algorithm to https.
            enriched.define(SslConfigs.SSL_ENABLED_PROTOCOLS_CONFIG, ConfigDef.Type.LIST,
                    "TLSv1.2",
                    ConfigDef.Importance.MEDIUM,
                    "The list of protocols enabled for SSL connections.")
                    .define(SslConfigs.SSL_PROTOCOL_CONFIG, ConfigDef.Type.STRING,
                            "TLSv1.2",
                            ConfigDef.Importance.MEDIUM,
                            "The SSL protocol used to generate the SSLContext. Default setting is TLSv1.2, which is fine for most cases. Allowed values in recent JVMs are TLSv1.2 and TLSv1.3. TLS, TLSv1.1, SSL, SSLv2 and SSLv3 may be supported in older JVMs, but their usage is discouraged due to known security vulnerabilities.")
                    .define(SslConfigs.SSL_CIPHER_SUITES_CONFIG, ConfigDef.Type.LIST, "",
                            null,
                            ConfigDef.Importance.LOW,
                            "A list of cipher suites. This is a named combination of authentication, encryption, MAC and key exchange algorithm used to negotiate the security settings for a network connection using TLS or SSL network protocol. By default all the available cipher suites are supported.")
                    .define(SslConfigs.SSL_TRUSTSTORE_LOCATION_CONFIG, ConfigDef.Type.STRING,
                            null,
                            ConfigDef.Importance.HIGH,
                            "The location of the trust store file. ")
                    .define(SslConfigs.SSL_TRUSTSTORE_PASSWORD_CONFIG, ConfigDef.Type.PASSWORD,
                            null,
                            ConfigDef.Importance.HIGH,
                            "The password for the trust store file. If a password is not set access to the truststore is still available, but integrity checking is disabled.")
                    .define(SslConfigs.SSL_ENDPOINT_IDENTIFICATION_ALGORITHM_CONFIG, ConfigDef.Type.STRING,
                            "https",
                            ConfigDef.Importance.LOW,
                            "The endpoint identification algorithm to validate server hostname using server certificate. ");
        }

        return enriched;
    }

    public AvroConverterConfig(Map<?, ?> props) {
        // baseConfigDef reads the raw map because the definition must exist before super parses
        // and validates the values.
        super(baseConfigDef(props), props);
        // This flag is computed from the same map as the definition, so it always agrees with
        // which keys are defined.
        isSslSet = isSslSet(props);
    }

    public boolean isSslSet() {
        return isSslSet;
    }

    public Optional<String> getSslProtocol() {
        // With SSL on, this holds the TLSv1.2 default unless another protocol is given, and
        // SslHelper passes it to SSLContext.getInstance.
        return isSslSet ? Optional.ofNullable(getString(SslConfigs.SSL_PROTOCOL_CONFIG)) : Optional.empty();
    }

    public Optional<String> getTrustStoreLocation() {
        return isSslSet ? Optional.ofNullable(getString(SslConfigs.SSL_TRUSTSTORE_LOCATION_CONFIG)) : Optional.empty();
    }

    public Optional<Password> getTrustStorePassword() {
        return isSslSet ? Optional.ofNullable(getPassword(SslConfigs.SSL_TRUSTSTORE_PASSWORD_CONFIG)) : Optional.empty();
    }

    public Optional<String> getEndpointIdentificationAlgorithm() {
        return isSslSet ? Optional.ofNullable(getString(SslConfigs.SSL_ENDPOINT_IDENTIFICATION_ALGORITHM_CONFIG)) : Optional.empty();
    }
}
