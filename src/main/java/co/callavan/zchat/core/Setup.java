package co.callavan.zchat.core;

import co.callavan.zchat.core.command.CommandSpec;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.bukkit.permissions.PermissionDefault;

/** What a plug-in's setup declares: modules, permissions and commands, applied together once setup returns. */
public final class Setup {

    private final Map<String, Supplier<? extends Module>> modules = new LinkedHashMap<>();
    private final Map<String, PermissionDefault> permissions = new LinkedHashMap<>();
    private final List<CommandSpec> commands = new ArrayList<>();

    Setup() {
    }

    public void module(String name, Supplier<? extends Module> module) {
        modules.put(name, module);
    }

    /** A blank name means no permission is needed, so there is nothing to register. */
    public void permission(String name, PermissionDefault def) {
        if (name != null && !name.isBlank()) {
            permissions.putIfAbsent(name, def);
        }
    }

    public void command(CommandSpec spec) {
        commands.add(spec);
        permission(spec.permission(), spec.permissionDefault());
    }

    Map<String, Supplier<? extends Module>> modules() {
        return modules;
    }

    Map<String, PermissionDefault> permissions() {
        return permissions;
    }

    List<CommandSpec> commands() {
        return commands;
    }
}
