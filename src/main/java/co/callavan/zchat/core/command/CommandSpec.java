/*
 * Builds a server command in a chain of calls. named takes the name, aliases and permission from a
 * Toggle, and the setters fill in the rest. command wraps the spec in a Registered command that
 * reads description, usage and aliases once, when it is built, but reads the handler and completer
 * each time it runs. On each run it checks the permission and gives the handler an Invocation. It
 * sends a CommandFailure's reply, and it logs any other runtime exception before sending the
 * failed reply.
 */
package co.callavan.zchat.core.command;

import co.callavan.zchat.core.ErrorMessages;
import co.callavan.zchat.core.XenaPlugin;

import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.permissions.PermissionDefault;

/**
 * A command as a plug-in declares it: its name, its settings from config.yml, and what it does.
 */
public final class CommandSpec {

    private final String name;
    private final List<String> aliases;
    private final String permission;
    private String description = "";
    private String usage;
    /**
     * Setup.command registers the permission with this default, so an unchanged spec leaves the
     * command to operators unless something grants it.
     */
    private PermissionDefault permissionDefault = PermissionDefault.OP;
    private BiFunction<CommandSender, String[], List<String>> completer;
    private Consumer<Invocation> handler;

    private CommandSpec(String name, Toggle toggle) {
        this.name = name;
        this.aliases = toggle.aliases();
        this.permission = toggle.permission();
    }

    /** A command with the toggle's aliases and permission. */
    public static CommandSpec named(String name, Toggle toggle) {
        return new CommandSpec(name, toggle);
    }

    public CommandSpec description(String description) {
        this.description = description;
        return this;
    }

    public CommandSpec usage(String usage) {
        this.usage = usage;
        return this;
    }

    /** Who has the permission when nothing grants or denies it; OP unless given. */
    public CommandSpec permissionDefault(PermissionDefault permissionDefault) {
        this.permissionDefault = permissionDefault;
        return this;
    }

    public CommandSpec completes(BiFunction<CommandSender, String[], List<String>> completer) {
        this.completer = completer;
        return this;
    }

    public CommandSpec executes(Consumer<Invocation> handler) {
        this.handler = handler;
        return this;
    }

    /** The permission the command needs; blank lets anyone. */
    public String permission() {
        return permission;
    }

    public PermissionDefault permissionDefault() {
        return permissionDefault;
    }

    /** The server command, replying with the plug-in's error messages. */
    public Command command(XenaPlugin<?> plugin) {
        return new Registered(plugin);
    }

    /**
     * A blank permission lets every sender. Both execute and tabComplete use this check, so a
     * sender who can't run the command gets no suggestions either.
     */
    private boolean allowed(CommandSender sender) {
        return permission.isBlank() || sender.hasPermission(permission);
    }

    private final class Registered extends Command {

        private final XenaPlugin<?> plugin;

        Registered(XenaPlugin<?> plugin) {
            // Description and usage are read here, so calling description or usage after command
            // doesn't change the registered command. With no usage, the usage line becomes "/"
            // plus the name.
            super(name, description, usage != null ? usage : "/" + name, aliases);
            this.plugin = plugin;
            // Bukkit takes a null permission as none needed, so a blank one is passed as null.
            setPermission(permission.isBlank() ? null : permission);
        }

        @Override
        public boolean execute(CommandSender sender, String label, String[] args) {
            // Read per run, so a reload's texts apply to commands already registered.
            ErrorMessages errors = plugin.config().errorMessages();
            // Checked before the handler, so a sender without the permission only gets the
            // noPermission reply.
            if (!allowed(sender)) {
                errors.noPermission().send(sender);
                return true;
            }
            try {
                // usage may be null here; Invocation.usage then shows "/" plus the label that was
                // typed.
                handler.accept(new Invocation(errors, sender, label, args, usage));
            } catch (CommandFailure failure) {
                // A CommandFailure is a planned reply, so it is sent with its placeholders and not
                // logged.
                failure.message().send(sender, failure.placeholders());
            } catch (RuntimeException e) {
                // The label is the one typed, so a run through an alias is logged under that
                // alias. The sender only sees the failed reply.
                plugin.getLogger().log(Level.SEVERE, "/" + label + " failed", e);
                errors.failed().send(sender);
            }
            // True on every path, so the server never prints its own usage line; all replies come
            // from this class.
            return true;
        }

        @Override
        public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
            if (!allowed(sender)) {
                return List.of();
            }
            // Without a completer the result is an empty list.
            return completer != null ? completer.apply(sender, args) : List.of();
        }
    }
}
