/*
 * Sends GET and POST requests over HttpURLConnection and returns the status code, status message
 * and decoded body as an HttpResponse. Each public call opens a connection configured from the
 * options, connects, writes any body, and then reads the response. It falls back to the error
 * stream when the status makes the input stream fail. Both streams are then drained so a
 * kept-alive socket can be reused, and the connection is disconnected only when keep-alive is off.
 * I/O failures are rethrown wrapped with the method and URL.
 */
package org.bitbucket.galriria.http.client;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.time.Duration;
import java.util.Locale;
import java.util.StringJoiner;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bitbucket.galriria.require.NumberRequires;
import org.bitbucket.galriria.require.ObjectRequires;
import org.bitbucket.galriria.url.URL;

public final class HttpClient {
    private final HttpClientOptions options;

    public HttpClient(@Nonnull HttpClientOptions options) {
        this.options = ObjectRequires.requireNonNull(options);

        // A null timeout is allowed and means openConnection sets no connect or read timeout.
        if (options.timeout() != null) NumberRequires.requirePositive(options.timeout());

        // System properties are JVM-wide, so this applies to every HttpURLConnection in the
        // process, and the keep-alive value of the most recently constructed client wins.
        System.setProperty("http.keepAlive", String.valueOf(options.keepAlive()));
    }

    public HttpClient() {
        this(HttpClientOptions.DEFAULT_OPTIONS);
    }

    @Nonnull
    public HttpResponse get(@Nonnull HttpRequest request) throws IOException {
        try {
            HttpURLConnection connection = openConnection(request);
            connection.setRequestMethod("GET");
            connection.connect();
            try {
                return readInputStream(connection);
            } finally {
                // With keep-alive on, the connection is left open so its socket can go back to the
                // pool once the streams are drained.
                if (!options.keepAlive()) {
                    connection.disconnect();
                }
            }
        } catch (IOException e) {
            // Only IOExceptions are wrapped; the IllegalArgumentException that openConnection
            // throws for a non-HTTP URL passes through unchanged.
            throw new IOException(MessageFormat.format("GET {0} failed", request.url()), e);
        }
    }

    @Nonnull
    public HttpResponse get(@Nonnull URL url) throws IOException {
        // The anonymous request keeps the default empty body, so openConnection neither enables
        // output nor sets Content-Length.
        return get(new HttpRequest() {
            @Nonnull
            @Override
            public URL url() {
                return url;
            }
        });
    }

    @Nonnull
    public HttpResponse get(@Nonnull String url) throws IOException {
        return get(new URL(url));
    }

    @Nonnull
    public HttpResponse post(@Nonnull HttpRequest request) throws IOException {
        try {
            HttpURLConnection connection = openConnection(request);
            connection.setRequestMethod("POST");
            connection.connect();
            try {
                // The body has to be written before readInputStream fetches the response.
                writeOutputStream(request, connection);
                return readInputStream(connection);
            } finally {
                if (!options.keepAlive()) {
                    connection.disconnect();
                }
            }
        } catch (IOException e) {
            throw new IOException(MessageFormat.format("POST {0} failed", request.url()), e);
        }
    }

    @Nonnull
    public HttpResponse post(@Nonnull URL url, @Nonnull String body) throws IOException {
        return post(new HttpRequest() {
            @Nonnull
            @Override
            public URL url() {
                return url;
            }

            @Nonnull
            @Override
            public String body() {
                return body;
            }
        });
    }

    @Nonnull
    private HttpURLConnection openConnection(HttpRequest request) throws IOException {
        URL url = request.url();

        URLConnection urlConnection = url.openConnection();

        // Rejects URLs whose handler is not HTTP-based, such as file: URLs; HTTPS connections pass
        // because they extend HttpURLConnection.
        if (!(urlConnection instanceof HttpURLConnection)) {
            throw new IllegalArgumentException(MessageFormat.format("Request url is not HTTP: {0}", url));
        }

        HttpURLConnection connection = (HttpURLConnection) urlConnection;


        Duration timeout = options.timeout();

        if (timeout != null) {
            // Example: a 5-second Duration becomes 5000 ms for both connect and read; toIntExact
            // throws ArithmeticException if the milliseconds exceed the int range.
            int millis = Math.toIntExact(timeout.toMillis());
            connection.setConnectTimeout(millis);
            connection.setReadTimeout(millis);
        }

        if (options.keepAlive()) {
            connection.setRequestProperty("Connection", "keep-alive");
        }

        connection.setRequestProperty("Accept-Charset", options.encoding());

        connection.setDoInput(true);

        // Counts encoded bytes, not characters: in UTF-8 the body "é" gives 2. An empty body gives
        // 0, which leaves output disabled and sends no Content-Length.
        int requestLength = getRequestBytesLength(request);

        if (requestLength > 0) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Length", String.valueOf(requestLength));
        }

        return connection;
    }

    private int getRequestBytesLength(HttpRequest request) throws IOException {
        String body = request.body();
        // An unknown encoding name makes getBytes throw UnsupportedEncodingException, which get
        // and post wrap like any other IOException.
        byte[] bytes = body.getBytes(options.encoding());
        return bytes.length;
    }

    private void writeOutputStream(HttpRequest request, HttpURLConnection connection) throws IOException {
        String body = request.body();
        if (body.length() > 0) {
            try (OutputStream outputStream = connection.getOutputStream()) {
                try (Writer writer = new OutputStreamWriter(outputStream, options.encoding())) {
                    try (BufferedWriter bufferedWriter = new BufferedWriter(writer)) {
                        bufferedWriter.write(body);
                    }
                }
            }
        }
    }

    @Nonnull
    private HttpResponse readInputStream(HttpURLConnection connection) throws IOException {
        // getInputStream throws for error statuses such as 404 or 500, which sends control to the
        // catch block below.
        try (InputStream inputStream = connection.getInputStream()) {
            String charset = getCharset(connection);
            String body = readBody(inputStream, charset);
            int responseCode = connection.getResponseCode();
            String responseMessage = connection.getResponseMessage();
            return makeResponse(responseCode, responseMessage, body);
        } catch (IOException e) {
            // Without an error stream the original exception stands. Otherwise the error body
            // becomes an ordinary response carrying its status code, and any failure while reading
            // it is attached to the original exception as suppressed.
            if (connection.getErrorStream() == null) throw e;
            try {
                return readErrorStream(connection);
            } catch (IOException | RuntimeException e2) {
                e.addSuppressed(e2);
                throw e;
            }
        } finally {
            // Runs on both paths so leftover bytes are consumed before a kept-alive connection is
            // released.
            clearStream(connection);
        }
    }

    @Nonnull
    private HttpResponse readErrorStream(HttpURLConnection connection) throws IOException {
        try (InputStream errorStream = connection.getErrorStream()) {
            String charset = getCharset(connection);
            // getErrorStream is called afresh here and may return null, in which case the body is
            // empty.
            String body = (errorStream != null) ? readBody(errorStream, charset) : "";
            int responseCode = connection.getResponseCode();
            String responseMessage = connection.getResponseMessage();
            return makeResponse(responseCode, responseMessage, body);
        }
    }

    /**
     * Reads both streams to their end and ignores I/O and runtime failures, so cleanup does not
     * replace the response or exception being returned; if getInputStream throws, the error-stream
     * loop is skipped.
     */
    private void clearStream(HttpURLConnection connection) {
        try {
            try (InputStream stream = connection.getInputStream()) {
                if (stream != null) while (stream.read() != -1) ;
            }
            try (InputStream errorStream = connection.getErrorStream()) {
                if (errorStream != null) while (errorStream.read() != -1) ;
            }
        } catch (IOException | RuntimeException ignored) {
        }
    }

    @Nonnull
    private String getCharset(HttpURLConnection connection) {
        String contentType = connection.getContentType();
        // Example: for text/html; Charset="ISO-8859-1"; q=1 the lowercased search finds charset=,
        // and the text after those 8 characters is cut at the first semicolon and unquoted, giving
        // ISO-8859-1. Without that parameter the JVM default charset is used.
        int index = contentType != null ? contentType.toLowerCase(Locale.ROOT).indexOf("charset=") : -1;
        return index >= 0 ? contentType.substring(index + 8).split(";")[0].replace("\"", "").trim() : Charset.defaultCharset().name();
    }

    @Nonnull
    private String readBody(InputStream stream, String charset) throws IOException {
        // An unrecognised charset name makes InputStreamReader throw UnsupportedEncodingException.
        try (Reader reader = new InputStreamReader(stream, charset)) {
            try (BufferedReader bufferedReader = new BufferedReader(reader)) {
                // Lines are rejoined with \n, so CRLF endings become \n and a final newline is
                // dropped: a\r\nb\n gives a\nb, and an empty stream gives an empty string.
                StringJoiner joiner = new StringJoiner("\n");
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    joiner.add(line);
                }
                return joiner.toString();
            }
        }
    }

    @Nonnull
    private HttpResponse makeResponse(int responseCode, String responseMessage, String body) {
        // Captures the three values only, so the response holds no reference to the connection.
        return new HttpResponse() {
            @Override
            public int statusCode() {
                return responseCode;
            }

            @Nullable
            @Override
            public String responseMessage() {
                return responseMessage;
            }

            @Nonnull
            @Override
            public String body() {
                return body;
            }
        };
    }
}
