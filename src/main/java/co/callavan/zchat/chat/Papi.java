package co.callavan.zchat.chat;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.entity.Player;

/**
 * The only class that touches PlaceholderAPI, loaded solely behind a plugin-present check, so zChat runs without
 * the dependency being resolvable at startup.
 */
final class Papi {

    private Papi() {
    }

    static String value(Player player, String placeholder) {
        // The name arrives without percent signs from the papi tag, so they are added back for
        // PlaceholderAPI.
        return PlaceholderAPI.setPlaceholders(player, "%" + placeholder + "%");
    }
}
