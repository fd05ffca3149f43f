// Stand-in for Paper's API: only what zChat and bStats call.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A tree of keys and values in insertion order, addressed by paths such as {@code filter.words}.
 * Comments and defaults belong to the root and are kept by full path, so any section reaches them.
 */
public class ConfigurationSection {

    private final Map<String, Object> map = new LinkedHashMap<>();
    private final ConfigurationSection root;
    /** This section's full path followed by a dot; empty for the root. */
    private final String prefix;
    private final Map<String, List<String>> comments;
    /** The root's defaults, read by {@link #get} when the tree has no value; null until one is added. */
    protected ConfigurationSection defaults;

    public ConfigurationSection() {
        root = this;
        prefix = "";
        comments = new HashMap<>();
    }

    private ConfigurationSection(ConfigurationSection parent, String key) {
        root = parent.root;
        prefix = parent.prefix + key + ".";
        comments = null;
    }

    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            keys.add(entry.getKey());
            if (deep && entry.getValue() instanceof ConfigurationSection section) {
                for (String key : section.getKeys(true)) {
                    keys.add(entry.getKey() + "." + key);
                }
            }
        }
        return keys;
    }

    /** True when the path has a value, in the tree or among the defaults. */
    public boolean contains(String path) {
        return get(path) != null;
    }

    /** True when the tree itself has a value at the path. */
    public boolean isSet(String path) {
        return find(path) != null;
    }

    public Object get(String path) {
        Object value = find(path);
        if (value == null && root.defaults != null) {
            value = root.defaults.get(prefix + path);
        }
        return value;
    }

    private Object find(String path) {
        if (path.isEmpty()) {
            return this;
        }
        ConfigurationSection section = this;
        String[] keys = path.split("\\.", -1);
        for (int i = 0; i < keys.length - 1; i++) {
            if (!(section.map.get(keys[i]) instanceof ConfigurationSection child)) {
                return null;
            }
            section = child;
        }
        return section.map.get(keys[keys.length - 1]);
    }

    /** Sets the value, creating parent sections; null removes it. Maps and sections are copied in as sections. */
    public void set(String path, Object value) {
        int dot = path.lastIndexOf('.');
        ConfigurationSection section = this;
        if (dot >= 0) {
            String parent = path.substring(0, dot);
            // The tree only: a section among the defaults must not be written into.
            if (find(parent) instanceof ConfigurationSection existing) {
                section = existing;
            } else if (value == null) {
                return;
            } else {
                section = createSection(parent);
            }
        }
        section.put(path.substring(dot + 1), value);
    }

    private void put(String key, Object value) {
        if (value instanceof ConfigurationSection section) {
            value = section.map;
        }
        if (value == null) {
            map.remove(key);
        } else if (value instanceof Map<?, ?> source) {
            ConfigurationSection child = new ConfigurationSection(this, key);
            child.fill(source);
            map.put(key, child);
        } else {
            map.put(key, value);
        }
    }

    /** Copies a map in, its keys as written (numbers as text) and its nested maps as sections. */
    protected void fill(Map<?, ?> source) {
        source.forEach((key, value) -> put(String.valueOf(key), value));
    }

    /** Empties the tree; defaults and comments stay. */
    protected void clear() {
        map.clear();
    }

    public String getString(String path) {
        Object value = get(path);
        return value == null || value instanceof ConfigurationSection ? null : String.valueOf(value);
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean bool ? bool : def;
    }

    public List<String> getStringList(String path) {
        List<String> strings = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object item : list) {
                if (item instanceof String || item instanceof Number || item instanceof Boolean
                        || item instanceof Character) {
                    strings.add(String.valueOf(item));
                }
            }
        }
        return strings;
    }

    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    public ConfigurationSection createSection(String path) {
        set(path, Map.of());
        return (ConfigurationSection) find(path);
    }

    /** Sets the comment lines written above the key; null or empty removes them. */
    public void setComments(String path, List<String> lines) {
        if (lines == null || lines.isEmpty()) {
            root.comments.remove(prefix + path);
        } else {
            root.comments.put(prefix + path, new ArrayList<>(lines));
        }
    }

    public List<String> getComments(String path) {
        return root.comments.getOrDefault(prefix + path, List.of());
    }

    public void addDefault(String path, Object value) {
        if (root.defaults == null) {
            root.defaults = new ConfigurationSection();
        }
        root.defaults.set(prefix + path, value);
    }
}
