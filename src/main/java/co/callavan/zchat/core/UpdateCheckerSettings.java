/*
 * Holds the one switch for the startup version check; XenaPlugin skips the check when it is false.
 */
package co.callavan.zchat.core;

import co.callavan.zchat.core.config.Comment;

/** The {@code update-checker} section. */
public record UpdateCheckerSettings(
    @Comment("Checks once at startup and logs a line when a newer version is out.")
    boolean enabled) {

    public static final UpdateCheckerSettings DEFAULTS = new UpdateCheckerSettings(true);
}
