/*
 * Result of a request: status code, optional message, decoded body.
 */
package org.bitbucket.galriria.http.client;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface HttpResponse {
    int statusCode();

    @Nullable
    String responseMessage();

    @Nonnull
    String body();
}
