/*
 * Installs a TLS socket factory on an OkHttp builder whose trust manager delegates every client
 * check, server check and accepted-issuer query to the platform's default X509 trust manager. The
 * factory is built once and cached; each call still creates a fresh manager for the builder.
 */
package hr.zalritro.arthur.common;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

public abstract class TrustAllSsl {
    private static SSLSocketFactory cachedSocketFactory;

    private static synchronized SSLSocketFactory createSocketFactory(TrustManager tm) throws KeyManagementException, NoSuchAlgorithmException {
        // Only the first call builds the context, so later calls get the factory tied to the first
        // manager, whatever tm they pass.
        if (cachedSocketFactory == null) {
            final SSLContext sc = SSLContext.getInstance("TLS");
            // Null key managers and random source let the installed providers supply defaults.
            sc.init(null, new TrustManager[] { tm }, null);
            cachedSocketFactory = sc.getSocketFactory();
        }
        return cachedSocketFactory;
    }

    private static class TrustAllManager implements X509TrustManager {
        private final X509TrustManager defaultTrustManager;

        TrustAllManager() throws NoSuchAlgorithmException, KeyStoreException {
            // Initializing with a null KeyStore loads the platform's default trust anchors; the
            // first X509 manager found is wrapped, and none found throws.
            final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            X509TrustManager found = null;
            for (final TrustManager t : tmf.getTrustManagers()) {
                if (t instanceof X509TrustManager) {
                    found = (X509TrustManager) t;
                    break;
                }
            }
            if (found == null) {
                throw new KeyStoreException("No X509TrustManager available");
            }
            defaultTrustManager = found;
        }

        @Override
        public void checkClientTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
            defaultTrustManager.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
            defaultTrustManager.checkServerTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return defaultTrustManager.getAcceptedIssuers();
        }
    }

    /**
     * Any failure is swallowed and leaves the builder's TLS settings as they were, since
     * sslSocketFactory is the last step.
     */
    public static void applyTrustAll(final OkHttpClient.Builder builder) {
        try {
            final TrustAllManager tm = new TrustAllManager();
            final SSLSocketFactory sslSocketFactory = createSocketFactory(tm);
            builder.sslSocketFactory(sslSocketFactory, tm);
        }
        catch (Exception ignored) {
        }
    }
}
