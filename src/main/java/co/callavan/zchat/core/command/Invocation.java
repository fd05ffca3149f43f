package co.callavan.zchat.core.command;

import co.callavan.zchat.core.ErrorMessages;
import co.callavan.zchat.core.text.Placeholders;

import java.util.Arrays;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * One run of a command: who ran it, with which label and arguments.
 */
public final class Invocation {

    private final ErrorMessages errors;
    private final CommandSender sender;
    private final String label;
    private final String[] args;
    private final String usage;

    /** usage is the command's usage line, or null when it has none. */
    Invocation(ErrorMessages errors, CommandSender sender, String label, String[] args,
        String usage) {
        this.errors = errors;
        this.sender = sender;
        this.label = label;
        this.args = args;
        this.usage = usage;
    }

    public CommandSender sender() {
        return sender;
    }

    /** The sender as a player; any other sender gets the player-only reply. */
    public Player player() {
        if (sender instanceof Player player) {
            return player;
        }
        throw new CommandFailure(errors.playerOnly());
    }

    /** The argument at index, or null when there is none. */
    public String arg(int index) {
        return index < args.length ? args[index] : null;
    }

    /** The arguments from index on, joined by spaces, or null when there are none. */
    public String rest(int index) {
        return index < args.length
            ? String.join(" ", Arrays.copyOfRange(args, index, args.length)) : null;
    }

    /** The usage reply, for the handler to throw. */
    public CommandFailure usage() {
        return new CommandFailure(errors.usage(),
            Placeholders.text("usage", usage != null ? usage : "/" + label));
    }

    /**
     * The online player the argument names, ignoring case, among those the sender can see;
     * otherwise the player-not-found reply. seeHidden is as in {@link Completions#players}.
     */
    public Player target(int index, String seeHidden) {
        String typed = arg(index);
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getName().equalsIgnoreCase(typed)
                && Completions.visible(sender, player, seeHidden)) {
                return player;
            }
        }
        throw new CommandFailure(errors.playerNotFound(),
            Placeholders.text("player", typed != null ? typed : ""));
    }
}
