/*
 * Outgoing request: a target URL plus a body, empty by default.
 */
package org.bitbucket.galriria.http.client;

import javax.annotation.Nonnull;

import org.bitbucket.galriria.url.URL;

public interface HttpRequest {
    @Nonnull
    URL url();

    @Nonnull
    default String body() {
        return "";
    }
}
