/*
 * Null check that returns its argument unchanged, so a value can be validated and assigned in one
 * expression.
 */
package org.bitbucket.galriria.require;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class ObjectRequires {
    @Nonnull
    public static <T> T requireNonNull(@Nullable T value) {
        if (value == null) {
            throw new NullPointerException("Required value is null");
        }
        return value;
    }
}
