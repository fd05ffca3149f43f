// Stand-in for PlaceholderAPI: only what zChat calls.
package me.clip.placeholderapi;

import org.bukkit.entity.Player;

/** Fills in %placeholders%; the stand-in knows only {@code %player_name%}. */
public final class PlaceholderAPI {

    private PlaceholderAPI() {
    }

    /** @return the text with {@code %player_name%} replaced; any other placeholder is left as typed */
    public static String setPlaceholders(Player player, String text) {
        return text.replace("%player_name%", player.getName());
    }
}
