package co.callavan.zchat.core.command;

import java.util.List;

/**
 * The settings every command has in config.yml: whether it exists, its other names, and the
 * permission it needs (blank lets anyone).
 */
public interface Toggle {

    boolean enabled();

    List<String> aliases();

    String permission();
}
