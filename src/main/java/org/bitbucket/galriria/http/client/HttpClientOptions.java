/*
 * Settings for HttpClient, each with a default: no timeout, keep-alive on, UTF-8 encoding.
 * DEFAULT_OPTIONS overrides none of them.
 */
package org.bitbucket.galriria.http.client;

import java.time.Duration;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface HttpClientOptions {
    HttpClientOptions DEFAULT_OPTIONS = new HttpClientOptions() {};

    @Nullable
    default Duration timeout() {
        return null;
    }

    default boolean keepAlive() {
        return true;
    }

    @Nonnull
    default String encoding() {
        return "UTF-8";
    }
}
