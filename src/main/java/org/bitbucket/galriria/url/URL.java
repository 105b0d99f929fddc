/*
 * Thin wrapper over java.net.URL that exposes only parsing, opening a connection and the string
 * form; a malformed string fails in the constructor.
 */
package org.bitbucket.galriria.url;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLConnection;

import javax.annotation.Nonnull;

public final class URL {
    private final java.net.URL url;

    public URL(@Nonnull String url) throws MalformedURLException {
        this.url = new java.net.URL(url);
    }

    @Nonnull
    public URLConnection openConnection() throws IOException {
        // Each call opens a new connection, with the protocol chosen from the URL's scheme.
        return url.openConnection();
    }

    @Nonnull
    @Override
    public String toString() {
        return url.toString();
    }
}
