// Stand-in for Paper's API: only what zChat and bStats call.
package org.bukkit.command;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Every registered command by lower-cased label; the server dispatches through it. */
public class CommandMap {

    private final Map<String, Command> knownCommands = new HashMap<>();

    /**
     * Registers {@code prefix:name} always, and the plain name and each alias where no other
     * command holds them yet.
     *
     * @return true if the command got its plain name, false if only the prefixed one reaches it
     */
    public boolean register(String fallbackPrefix, Command command) {
        String name = command.getName().toLowerCase(Locale.ROOT);
        knownCommands.put(fallbackPrefix.toLowerCase(Locale.ROOT) + ":" + name, command);
        boolean free = knownCommands.putIfAbsent(name, command) == null;
        for (String alias : command.getAliases()) {
            knownCommands.putIfAbsent(alias.toLowerCase(Locale.ROOT), command);
        }
        return free;
    }

    /** @return the live map: changes to it change what the server dispatches */
    public Map<String, Command> getKnownCommands() {
        return knownCommands;
    }

    /** @return the command under that label, or null */
    public Command getCommand(String name) {
        return knownCommands.get(name.toLowerCase(Locale.ROOT));
    }
}
