// Stand-in for Paper's API: only what zChat and bStats call.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

/** A command a plug-in registers in the {@link CommandMap}. */
public abstract class Command {

    private final String name;
    private final List<String> aliases;
    private String permission;

    /** The stand-in has no help pages, so the description and usage are not kept. */
    protected Command(String name, String description, String usageMessage, List<String> aliases) {
        this.name = name;
        this.aliases = new ArrayList<>(aliases);
    }

    /** @return whether the command ran */
    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return List.of();
    }

    public String getName() {
        return name;
    }

    public List<String> getAliases() {
        return aliases;
    }

    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }
}
