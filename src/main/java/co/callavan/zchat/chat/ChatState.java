package co.callavan.zchat.chat;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/**
 * Runtime state that no config can express: mutated by commands and chat, queried by
 * everything, transient by design.
 *
 * <p>Per-player records are keyed by UUID and forgotten on quit; the console speaks
 * under the nil UUID. Per-player preferences (hidden chat, social spy) restore from
 * persistent data instead (see the join listener).
 */
public final class ChatState {

    /** The UUID the console speaks under. */
    public static final UUID CONSOLE = new UUID(0, 0);

    /**
     * volatile lets a toggle made by a command be seen by chat handled on other threads.
     */
    private volatile boolean muted;
    private final Set<UUID> hidden = ConcurrentHashMap.newKeySet();
    private final Set<UUID> spies = ConcurrentHashMap.newKeySet();
    private final Map<UUID, Recent> recent = new ConcurrentHashMap<>();
    private final Map<UUID, Partner> partners = new ConcurrentHashMap<>();
    /** Lowercased name to online player. */
    private final Map<String, Player> names = new ConcurrentHashMap<>();

    /** The tracked aspects of someone's most recent chat line. */
    record Recent(long nanos, String key, long keyNanos) {}

    /** Who someone last spoke with, by id and name. */
    public record Partner(UUID id, String name) {}

    // ---- mutes -----------------------------------------------------------

    public boolean muted() {
        return muted;
    }

    public void muted(boolean muted) {
        this.muted = muted;
    }

    // ---- hidden chat -------------------------------------------------------

    public boolean hidesChat(UUID uuid) {
        return hidden.contains(uuid);
    }

    public void hideChat(UUID uuid, boolean hide) {
        if (hide) {
            hidden.add(uuid);
        } else {
            hidden.remove(uuid);
        }
    }

    // ---- social spy ---------------------------------------------------------

    public boolean spies(UUID uuid) {
        return spies.contains(uuid);
    }

    public void spy(UUID uuid, boolean spy) {
        if (spy) {
            spies.add(uuid);
        } else {
            spies.remove(uuid);
        }
    }

    /** The live spy set. */
    public Set<UUID> spies() {
        // Changes made through this set change the spy state directly, and state changes show up
        // in it.
        return spies;
    }

    // ---- recent lines -------------------------------------------------------

    Recent recent(UUID uuid) {
        return recent.get(uuid);
    }

    /** Publishes the aspects of a chat line; a player who left during the write
     * leaves no record behind. */
    void recent(Player player, Recent value) {
        recent.put(player.getUniqueId(), value);
        // Removing only this exact value leaves alone any newer record written for the same UUID
        // in the meantime.
        if (!player.isOnline()) recent.remove(player.getUniqueId(), value);
    }

    // ---- conversation partners ------------------------------------------------

    public Partner partner(UUID uuid) {
        return partners.get(uuid);
    }

    public void partner(UUID uuid, Partner partner) {
        // Unlike the Player overload, this stores the partner without checking whether anyone is
        // online.
        partners.put(uuid, partner);
    }

    /** A partner update for a player; a player who left during the send leaves nothing
     * behind. */
    public void partner(Player player, Partner value) {
        partners.put(player.getUniqueId(), value);
        if (!player.isOnline()) partners.remove(player.getUniqueId(), value);
    }

    // ---- the name lookup ---------------------------------------------------

    public Collection<Player> online() {
        return names.values();
    }

    public Player online(String name) {
        return names.get(name.toLowerCase(Locale.ROOT));
    }

    public void joined(Player player) {
        // Names are keyed in lowercase so lookups ignore case. A later join with the same
        // lowercase name replaces the earlier entry.
        names.put(player.getName().toLowerCase(Locale.ROOT), player);
    }

    /** Forgets everything about a player who left. */
    public void forget(Player player) {
        UUID uuid = player.getUniqueId();
        // The name is removed only while it still maps to this player object, so a newer session
        // under the same name keeps its entry.
        names.remove(player.getName().toLowerCase(Locale.ROOT), player);
        hidden.remove(uuid);
        spies.remove(uuid);
        recent.remove(uuid);
        partners.remove(uuid);
    }
}
