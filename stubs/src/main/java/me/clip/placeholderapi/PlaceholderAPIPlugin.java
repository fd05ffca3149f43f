// Stand-in for PlaceholderAPI: only what zChat calls.
package me.clip.placeholderapi;

import org.bukkit.plugin.java.JavaPlugin;

/** The PlaceholderAPI plug-in, present so zChat can find it enabled. */
public final class PlaceholderAPIPlugin extends JavaPlugin {
}
