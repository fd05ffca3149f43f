/*
 * Rereads whether PlaceholderAPI is enabled, through Formats.refreshPapi, each time a plugin with
 * exactly that name is enabled or disabled. Formats then starts or stops resolving placeholders
 * with no reload.
 */
package co.callavan.zchat.chat;

import co.callavan.zchat.core.ListenerModule;

import org.bukkit.event.EventHandler;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.plugin.Plugin;

/** Notices PlaceholderAPI coming or going, so its placeholders start rendering without a reload. */
public final class PapiWatch extends ListenerModule {

    public PapiWatch(Plugin plugin) {
        super(plugin);
    }

    @EventHandler
    void onEnable(PluginEnableEvent event) {
        if (event.getPlugin().getName().equals("PlaceholderAPI")) {
            Formats.refreshPapi();
        }
    }

    @EventHandler
    void onDisable(PluginDisableEvent event) {
        if (event.getPlugin().getName().equals("PlaceholderAPI")) {
            Formats.refreshPapi();
        }
    }
}
