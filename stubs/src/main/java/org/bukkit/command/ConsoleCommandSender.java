// Stand-in for Paper's API: only what zChat and bStats call.
package org.bukkit.command;

/** The server console as a command sender. */
public interface ConsoleCommandSender extends CommandSender {
}
