package co.callavan.zchat.core.command;

import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Tab completion helpers.
 */
public final class Completions {

    private Completions() {}

    /** The options that start with what was typed, ignoring case, in their given order. */
    public static List<String> matching(String typed, Collection<String> options) {
        String start = typed.toLowerCase(Locale.ROOT);
        return options.stream()
            .filter(option -> option.toLowerCase(Locale.ROOT).startsWith(start))
            .toList();
    }

    /**
     * The names of online players the sender can see that start with what was typed. seeHidden is
     * a permission that lets the sender find players it can't see; blank for none.
     */
    public static List<String> players(CommandSender sender, String typed, String seeHidden) {
        return matching(typed, Bukkit.getOnlinePlayers().stream()
            .filter(player -> visible(sender, player, seeHidden))
            .map(Player::getName)
            .toList());
    }

    /** Whether the sender may find the player; shared with {@link Invocation#target}. */
    static boolean visible(CommandSender sender, Player player, String seeHidden) {
        return !(sender instanceof Player viewer) || viewer.canSee(player)
            || (!seeHidden.isBlank() && sender.hasPermission(seeHidden));
    }
}
