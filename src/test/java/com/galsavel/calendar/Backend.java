package com.galsavel.calendar;

import static org.junit.Assert.assertNotNull;

import java.io.IOException;
import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * Stand-in for the backend: MockWebServer over HTTPS on 127.0.0.1:443 for almanac.example and
 * calendar-app.example, which src/test/hosts points at this machine. The app's HttpURLConnection
 * code reaches it unchanged; the JVM-wide socket factory is restored on close.
 */
final class Backend implements AutoCloseable {
    private final MockWebServer server = new MockWebServer();
    /**
     * Field initializers run before the constructor body, so this captures the factory that was in
     * place before it is replaced.
     */
    private final SSLSocketFactory previous = HttpsURLConnection.getDefaultSSLSocketFactory();

    Backend() throws IOException {
        HeldCertificate certificate = new HeldCertificate.Builder()
                .addSubjectAlternativeName("almanac.example")
                .addSubjectAlternativeName("calendar-app.example")
                .build();
        // false serves TLS directly rather than behind a CONNECT proxy tunnel.
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build()
                .sslSocketFactory(), false);
        server.start(InetAddress.getByName("127.0.0.1"), 443);
        // While this is open, any HTTPS connection that uses the default factory trusts only this
        // certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(certificate.certificate()).build().sslSocketFactory());
    }

    /**
     * Each incoming request takes the next queued response. Returning this lets calls be chained.
     */
    Backend answer(int code, String body) {
        server.enqueue(new MockResponse().setResponseCode(code).setBody(body));
        return this;
    }

    RecordedRequest take() throws InterruptedException {
        // Waits up to 15 seconds. A null result means nothing arrived, which fails the assertion.
        RecordedRequest request = server.takeRequest(15, TimeUnit.SECONDS);
        assertNotNull("no request reached the backend", request);
        return request;
    }

    int requestCount() {
        return server.getRequestCount();
    }

    @Override
    public void close() throws IOException {
        HttpsURLConnection.setDefaultSSLSocketFactory(previous);
        server.shutdown();
    }
}
