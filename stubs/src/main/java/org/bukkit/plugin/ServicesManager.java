// Stand-in for Paper's API: only what zChat and bStats call.
package org.bukkit.plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Services plug-ins offer one another, kept by the service's class. */
public class ServicesManager {

    private record Provider(Object provider, Plugin plugin, ServicePriority priority) {
    }

    private final Map<Class<?>, List<Provider>> providers = new HashMap<>();

    public synchronized <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        providers.computeIfAbsent(service, key -> new ArrayList<>()).add(new Provider(provider, plugin, priority));
    }

    public synchronized void unregister(Class<?> service, Object provider) {
        List<Provider> list = providers.get(service);
        if (list != null) {
            list.removeIf(registered -> registered.provider() == provider);
        }
    }

    /** @return the provider with the highest priority, the earliest one among equals; null if none */
    public synchronized <T> T load(Class<T> service) {
        Provider best = null;
        for (Provider registered : providers.getOrDefault(service, List.of())) {
            if (best == null || registered.priority().compareTo(best.priority()) > 0) {
                best = registered;
            }
        }
        return best == null ? null : service.cast(best.provider());
    }

    public synchronized void unregisterAll(Plugin plugin) {
        for (List<Provider> list : providers.values()) {
            list.removeIf(registered -> registered.plugin() == plugin);
        }
    }
}
