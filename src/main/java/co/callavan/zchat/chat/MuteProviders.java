/*
 * Keeps registered mute providers in an array that is copied and replaced on every add or remove,
 * never changed in place. reason() walks whichever array it read, without locking, while the
 * synchronized writers swap in new ones. Providers are asked in turn, and the first non-null
 * answer mutes the player. A provider whose plugin is disabled, or whose call throws, is dropped
 * along the way.
 */
package co.callavan.zchat.chat;

import co.callavan.zchat.api.MessageKind;
import co.callavan.zchat.api.MuteProvider;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Asks registered {@link MuteProvider}s, in registration order, whether to stop a player speaking. */
public final class MuteProviders {

    private record Registered(Plugin plugin, MuteProvider provider) {
    }

    private static final Registered[] NONE = new Registered[0];

    private final Logger logger;
    /**
     * Volatile so that a reader sees a fully built array published by add or remove.
     */
    private volatile Registered[] registered = NONE;

    public MuteProviders(Logger logger) {
        this.logger = logger;
    }

    public synchronized void add(Plugin plugin, MuteProvider provider) {
        for (var existing : registered) {
            // Providers are compared by identity, so adding one again keeps its first plugin and
            // position.
            if (existing.provider == provider) {
                return;
            }
        }
        var grown = Arrays.copyOf(registered, registered.length + 1);
        grown[grown.length - 1] = new Registered(plugin, provider);
        registered = grown;
    }

    public synchronized void remove(MuteProvider provider) {
        registered = Arrays.stream(registered).filter(entry -> entry.provider != provider).toArray(Registered[]::new);
    }

    /**
     * Returns the component a player sees when muted, or null to allow the message. The first non-null answer wins.
     */
    public Component reason(Player player, MessageKind kind) {
        for (var entry : registered) {
            if (!entry.plugin.isEnabled()) {
                // Removing here is fine mid-loop, because the loop keeps walking the array it
                // started with.
                remove(entry.provider);
                continue;
            }
            try {
                var reason = entry.provider.muteReason(player, kind);
                if (reason != null) {
                    return reason;
                }
            }
            catch (RuntimeException | LinkageError e) {
                // The failing provider is dropped before the error is logged, and the loop goes on
                // to ask the next one.
                remove(entry.provider);
                logger.log(Level.SEVERE, entry.plugin.getName() + "'s mute provider failed, so zChat stopped asking it", e);
            }
        }
        return null;
    }

    public int size() {
        return registered.length;
    }
}
