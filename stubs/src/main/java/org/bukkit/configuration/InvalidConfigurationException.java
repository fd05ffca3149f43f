// Stand-in for Paper's API: only what zChat and bStats call.
package org.bukkit.configuration;

/**
 * Thrown when a configuration's text is not valid YAML or its top level is not a map.
 */
public class InvalidConfigurationException extends Exception {

    public InvalidConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }

    public InvalidConfigurationException(String message) {
        super(message);
    }
}
