// Stand-in for Paper's API: only what zChat and bStats call.
package org.bukkit.plugin;

/** How strongly a service provider is preferred; the highest one is loaded. */
public enum ServicePriority {
    Lowest,
    Low,
    Normal,
    High,
    Highest
}
