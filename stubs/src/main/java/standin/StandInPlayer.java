// Stand-in for Paper's player: prints what it receives.
package standin;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * One session of a player: messages and sounds go to the server output as {@code [name] ...}.
 * Persistent data and permission settings live in the name's {@link StandInServer.Profile}.
 */
final class StandInPlayer implements Player {

    private final StandInServer server;
    private final String name;
    private final UUID id;
    private final boolean op;
    private final StandInServer.Profile profile;
    private final Set<UUID> hidden = ConcurrentHashMap.newKeySet();
    private volatile boolean online = true;

    StandInPlayer(StandInServer server, String name, boolean op, StandInServer.Profile profile) {
        this.server = server;
        this.name = name;
        // The UUID an offline-mode server gives the name.
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.op = op;
        this.profile = profile;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public Component displayName() {
        return Component.text(name);
    }

    @Override
    public boolean hasPermission(String permission) {
        return server.hasPermission(profile.permissions(), op, permission);
    }

    @Override
    public boolean canSee(Player player) {
        return !hidden.contains(player.getUniqueId());
    }

    void hide(Player player) {
        hidden.add(player.getUniqueId());
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return profile.data();
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    void quit() {
        online = false;
    }

    @Override
    public void sendMessage(Component message) {
        server.print("[" + name + "] " + MiniMessage.miniMessage().serialize(message));
    }

    @Override
    public void playSound(Sound sound) {
        server.print("[" + name + "] sound " + sound.name().asString() + " " + sound.volume() + " " + sound.pitch());
    }

    /** Paper's, not Folia's: the task waits in the main-thread queue; a player gone by then retires it. */
    @Override
    public EntityScheduler getScheduler() {
        return (plugin, task, retired) -> {
            if (!online) {
                return null;
            }
            ScheduledTask scheduled = new ScheduledTask() {
            };
            server.getScheduler().runTask(plugin, () -> {
                if (online) {
                    task.accept(scheduled);
                } else if (retired != null) {
                    retired.run();
                }
            });
            return scheduled;
        };
    }
}
