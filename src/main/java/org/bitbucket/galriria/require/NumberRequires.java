/*
 * Argument check that returns the duration unchanged when it is above zero, so callers can
 * validate and assign in one expression.
 */
package org.bitbucket.galriria.require;

import java.text.MessageFormat;
import java.time.Duration;

import javax.annotation.Nonnull;

public final class NumberRequires {
    @Nonnull
    public static Duration requirePositive(@Nonnull Duration value) {
        // Zero is treated as not positive, so Duration.ZERO is rejected along with negative
        // values.
        if (value.isZero() || value.isNegative()) {
            throw new IllegalArgumentException(MessageFormat.format("Required positive duration: {0}", value));
        }
        return value;
    }
}
