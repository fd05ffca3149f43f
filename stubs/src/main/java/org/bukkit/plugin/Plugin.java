// Stand-in for Paper's API: only what zChat and bStats call.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

/** A loaded plug-in. */
public interface Plugin {

    String getName();

    /** @return the plug-in's own folder, {@code plugins/<name>} */
    File getDataFolder();

    Logger getLogger();

    PluginDescriptionFile getDescription();

    boolean isEnabled();

    void onEnable();

    void onDisable();
}
