/*
 * Builds the SSL socket factory that the converter hands to the registry REST client. The
 * truststore named in AvroConverterConfig is loaded as a JKS keystore into a trust manager
 * factory. That factory then initialises an SSLContext for the configured protocol. A single
 * shared instance is used, and it keeps no state between calls.
 */
package io.dravefen.connect.plugins.converters.avro;

import io.confluent.common.config.types.Password;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper factory class for ssl related features
 */
public class SslHelper {
    private static final Logger LOG = LoggerFactory.getLogger(SslHelper.class);
    private static final SslHelper INSTANCE = new SslHelper();

    /**
     * The private constructor leaves INSTANCE as the only instance.
     */
    private SslHelper() {}

    public static SslHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Returns null rather than a factory when the location is missing; without a password the
     * truststore is still read, but its integrity is not checked.
     */
    public TrustManagerFactory getTrustManagerFactory(AvroConverterConfig config) throws KeyStoreException, IOException, CertificateException, NoSuchAlgorithmException {

        if (config.getTrustStoreLocation().isPresent()) {

            final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            String truststoreLocation = config.getTrustStoreLocation().get();
            Password truststorePassword = config.getTrustStorePassword().orElse(null);

            final KeyStore trustStore = KeyStore.getInstance("JKS");

            // try-with-resources closes the file even when load throws, for example on a wrong
            // password or a corrupt store.
            try (FileInputStream trustStoreInput = new FileInputStream(truststoreLocation)) {
                trustStore.load(trustStoreInput, truststorePassword == null ? null : truststorePassword.value().toCharArray());
            }
            trustManagerFactory.init(trustStore);
            return trustManagerFactory;
        }

        LOG.info("No truststore set for SslContext returning defaultFactory");
        return null;
    }

    public SSLSocketFactory createSSLSocketFactory(AvroConverterConfig config) throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException, KeyManagementException {
        final TrustManagerFactory trustManagerFactory = getTrustManagerFactory(config);

        // get is called without a check because the only caller, AvroConverter, calls this just
        // when SSL is set, and in that case the protocol key has a TLSv1.2 default.
        final SSLContext sslContext = SSLContext.getInstance(config.getSslProtocol().get());
        // No key managers are given, so no client certificate is offered. A null trust manager
        // array makes the context use the platform's default trust managers, which is what happens
        // when no truststore location was set.
        sslContext.init(null, trustManagerFactory == null ? null : trustManagerFactory.getTrustManagers(), new SecureRandom());

        return sslContext.getSocketFactory();
    }

}
