/*
 * Tests HttpClient against a JDK HttpServer on a free loopback port, created before each test and
 * stopped after it. Each context has one fixed behavior: text, an echo of the method and request
 * bytes, a Latin-1 body, a 404, a delayed reply and a reply that stalls after its first line. The
 * tests cover the get and post overloads, body encoding, error bodies, timeouts, option checks and
 * URL checks.
 */
package org.bitbucket.galriria.http.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.bitbucket.galriria.url.URL;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HttpClientTest {
    private HttpServer server;

    @BeforeEach
    void startServer() throws IOException {
        // Port 0 lets the system choose a free port, which url() reads back from getAddress; a
        // backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/text", exchange -> respond(exchange, 200, "line one\nline two\n"));
        server.createContext("/echo", exchange -> {
            byte[] body = readAll(exchange.getRequestBody());
            // Arrays.toString of the raw request bytes lets tests compare the exact encoding the
            // client sent.
            respond(exchange, 200, exchange.getRequestMethod() + ":" + Arrays.toString(body));
        });
        server.createContext("/latin", exchange -> {
            // The body is declared and encoded as Latin-1, so é arrives as one byte and only
            // decodes correctly if the client honours the charset.
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=ISO-8859-1");
            respond(exchange, 200, "h\u00e9llo");
        });
        server.createContext("/missing", exchange -> respond(exchange, 404, "no such thing"));
        server.createContext("/slow", exchange -> {
            try {
                // Sleeps before any headers are sent, so a 100 ms timeout expires while waiting
                // for the response to begin.
                Thread.sleep(1000);
            } catch (InterruptedException ignored) {
            }
            respond(exchange, 200, "late");
        });
        server.createContext("/stall", exchange -> {
            // A length of 0 selects chunked encoding, so the headers and first line can be sent
            // before the stall.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("early\n".getBytes(StandardCharsets.US_ASCII));
            // The flush pushes the first line out before the sleep, so the timeout happens while
            // the body is being read.
            exchange.getResponseBody().flush();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ignored) {
            }
            exchange.close();
        });
        server.start();
    }

    @AfterEach
    void stopServer() {
        // A delay of 0 stops at once, without waiting for open exchanges such as a stalled one.
        server.stop(0);
    }

    @Test
    void getsByStringUrlAndRequest() throws IOException {
        HttpClient client = new HttpClient();
        URL url = url("/text");
        // The string, URL and request-lambda overloads must all give the same response.
        for (HttpResponse response : Arrays.asList(client.get(url.toString()), client.get(url), client.get(() -> url))) {
            assertEquals(200, response.statusCode());
            assertEquals("OK", response.responseMessage());
            // The server's trailing newline is absent from the expected body.
            assertEquals("line one\nline two", response.body());
        }
        assertEquals("h\u00e9llo", client.get(url("/latin")).body());
    }

    @Test
    void postsBodyInOptionsEncoding() throws IOException {
        URL echo = url("/echo");
        // Default options send UTF-8, so é becomes two bytes and "héllo" echoes six bytes.
        HttpResponse response = new HttpClient().post(echo, "héllo");
        assertEquals(200, response.statusCode());
        assertEquals("POST:" + Arrays.toString("héllo".getBytes(StandardCharsets.UTF_8)), response.body());

        // Only encoding() is overridden; with ISO-8859-1 the same text is sent as five bytes.
        HttpClient latin = new HttpClient(new HttpClientOptions() {
            @Override
            public String encoding() {
                return "ISO-8859-1";
            }
        });
        response = latin.post(new HttpRequest() {
            @Override
            public URL url() {
                return echo;
            }

            @Override
            public String body() {
                return "héllo";
            }
        });
        assertEquals("POST:" + Arrays.toString("héllo".getBytes(StandardCharsets.ISO_8859_1)), response.body());
    }

    @Test
    void errorStatusComesBackWithErrorBody() throws IOException {
        // A 404 comes back as a response with the server's error body rather than being thrown.
        HttpResponse response = new HttpClient().get(url("/missing"));
        assertEquals(404, response.statusCode());
        assertEquals("no such thing", response.body());
    }

    @Test
    void timeoutEndsInFailedGet() throws IOException {
        HttpClient client = new HttpClient(new HttpClientOptions() {
            @Override
            public Duration timeout() {
                return Duration.ofMillis(100);
            }
        });
        // The 100 ms timeout hits /stall while the body is read and /slow before the headers; both
        // must throw an IOException naming the method and URL, caused by SocketTimeoutException.
        for (URL url : Arrays.asList(url("/stall"), url("/slow"))) {
            IOException e = assertThrows(IOException.class, () -> client.get(url));
            assertEquals("GET " + url + " failed", e.getMessage());
            assertInstanceOf(SocketTimeoutException.class, e.getCause());
        }
    }

    @Test
    void optionsAreChecked() {
        // Null options and timeouts of zero or below must fail when the client is constructed.
        assertThrows(NullPointerException.class, () -> new HttpClient(null));
        for (Duration timeout : Arrays.asList(Duration.ZERO, Duration.ofSeconds(-1))) {
            assertThrows(IllegalArgumentException.class, () -> new HttpClient(new HttpClientOptions() {
                @Override
                public Duration timeout() {
                    return timeout;
                }
            }));
        }
    }

    @Test
    void refusesNonHttpAndMalformedUrls() {
        // A well-formed file URL must be refused as not HTTP, while a string with no scheme must
        // fail to parse.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> new HttpClient().get("file:///tmp"));
        assertTrue(e.getMessage().startsWith("Request url is not HTTP: "));
        assertThrows(MalformedURLException.class, () -> new HttpClient().get("nonsense"));
    }

    private URL url(String path) throws MalformedURLException {
        return new URL("http://127.0.0.1:" + server.getAddress().getPort() + path);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        byte[] buffer = new byte[1024];
        int length = 0;
        // The loop stops at end of stream or once the 1024-byte buffer is full, because a
        // zero-length read then returns 0, so at most 1024 bytes are kept.
        for (int n; (n = in.read(buffer, length, buffer.length - length)) > 0; ) {
            length += n;
        }
        return Arrays.copyOf(buffer, length);
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        // Latin-1 gives one byte per char, so the declared length matches what is written as long
        // as every body stays within that charset.
        byte[] bytes = body.getBytes(StandardCharsets.ISO_8859_1);
        exchange.sendResponseHeaders(status, bytes.length);
        // Closing the response body stream completes the exchange.
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
