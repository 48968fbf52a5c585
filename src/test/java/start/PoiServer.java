package start;

import app.poi.model.BaseUrlResolver;
import app.poi.model.HttpApi;

import java.io.InputStream;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.mockwebserver.MockWebServer;

/**
 * The POI server for tests: an HTTPS MockWebServer on loopback (certificate for localhost in
 * src/test/resources/localhost.p12), with the app's resolved base URL and its HTTP client pointed at it.
 * The test scripts the answers and reads what the app sent.
 */
public final class PoiServer {

    /**
     * Only the static start method is used.
     */
    private PoiServer() {
    }

    public static MockWebServer start() throws Exception {
        // The PKCS12 store holds the server's key and the localhost certificate. It serves as the
        // key source and, below, as the trust source.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = PoiServer.class.getResourceAsStream("/localhost.p12")) {
            keys.load(in, "localhost".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "localhost".toCharArray());
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Trusting the same store lets the client accept the server's own certificate.
        trustManagers.init(keys);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);

        MockWebServer server = new MockWebServer();
        // false: HTTPS directly, without a proxy tunnel.
        server.useHttps(context.getSocketFactory(), false);
        server.start();
        // the app's threads of an earlier test may be building the HTTP client or resolving the base
        // URL right now: the JVM trusts the certificate too, and the address is set once a resolve ends
        System.setProperty("javax.net.ssl.trustStore", new java.io.File(PoiServer.class.getResource("/localhost.p12").toURI()).getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "localhost");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        // This waits up to 30 s for a resolve that is running. If the lock is not taken in that
        // time, the setup goes on without it.
        boolean locked = BaseUrlResolver.lock.tryLock(30, TimeUnit.SECONDS);
        // Built from the app's current client, with only the TLS setup replaced by this server's.
        HttpApi.client = HttpApi.client().newBuilder()
                .sslSocketFactory(context.getSocketFactory(), (X509TrustManager) trustManagers.getTrustManagers()[0])
                .build();
        // Host, port and a trailing slash, with no scheme.
        BaseUrlResolver.baseUrl = "localhost:" + server.getPort() + "/";
        // Unlocked only when tryLock actually took the lock.
        if (locked) {
            BaseUrlResolver.lock.unlock();
        }
        return server;
    }
}
