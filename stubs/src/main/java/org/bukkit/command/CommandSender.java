// Stand-in for Paper's API: only what zChat and bStats call.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

/** Anything that can run a command: a player or the console. */
public interface CommandSender extends Audience {

    String getName();

    boolean hasPermission(String name);
}
