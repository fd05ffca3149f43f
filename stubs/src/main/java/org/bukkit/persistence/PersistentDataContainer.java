// Stand-in for Paper's API: only what zChat and bStats call.
package org.bukkit.persistence;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.NamespacedKey;

/** Values a plug-in stores on a player, kept by key. */
public class PersistentDataContainer {

    // Concurrent: chat threads read it while commands on the main thread write it.
    private final Map<NamespacedKey, Object> values = new ConcurrentHashMap<>();

    /** BOOLEAN is the only type there is, so only the key is checked. */
    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return values.containsKey(key);
    }

    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        values.put(key, value);
    }

    public void remove(NamespacedKey key) {
        values.remove(key);
    }
}
