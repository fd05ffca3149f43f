// Stand-in for Paper's API: only what zChat and bStats call.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * A configuration read and written as YAML. snakeyaml parses the file and quotes single
 * scalars; the block layout with its header and comments is written here.
 */
public class YamlConfiguration extends ConfigurationSection {

    /** Writes scalars, and lists or maps inside lists in flow style, each on one line. */
    private static final Yaml PLAIN = dumper(DumperOptions.ScalarStyle.PLAIN);
    /** Used for text snakeyaml would otherwise write as a multi-line block. */
    private static final Yaml QUOTED = dumper(DumperOptions.ScalarStyle.DOUBLE_QUOTED);

    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    private static Yaml dumper(DumperOptions.ScalarStyle style) {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.FLOW);
        options.setDefaultScalarStyle(style);
        options.setSplitLines(false);
        options.setWidth(Integer.MAX_VALUE);
        return new Yaml(options);
    }

    /** Reads the file; a missing or broken file gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (IOException | InvalidConfigurationException e) {
            // A missing or unreadable file or broken YAML is dropped here without a word, unlike
            // Bukkit, which logs a SEVERE "Cannot load" message for anything but a missing file.
            config.clear();
        }
        return config;
    }

    public YamlConfigurationOptions options() {
        return options;
    }

    public void load(File file) throws IOException, InvalidConfigurationException {
        loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }

    public void loadFromString(String text) throws InvalidConfigurationException {
        Object loaded;
        try {
            loaded = new Yaml().load(text);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e.getMessage(), e);
        }
        if (loaded != null && !(loaded instanceof Map)) {
            throw new InvalidConfigurationException("The top level is not a map.");
        }
        clear();
        if (loaded != null) {
            fill((Map<?, ?>) loaded);
        }
    }

    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    public String saveToString() {
        if (options.copyDefaults && defaults != null) {
            for (String path : defaults.getKeys(true)) {
                Object value = defaults.get(path);
                if (!(value instanceof ConfigurationSection) && !isSet(path)) {
                    set(path, value);
                }
            }
        }
        StringBuilder out = new StringBuilder();
        if (!options.header.isEmpty()) {
            comment(out, "", options.header);
            out.append('\n');
        }
        write(out, this, "");
        return out.toString();
    }

    private static void write(StringBuilder out, ConfigurationSection section, String indent) {
        for (String key : section.getKeys(false)) {
            comment(out, indent, section.getComments(key));
            Object value = section.get(key);
            out.append(indent).append(scalar(key)).append(':');
            if (value instanceof ConfigurationSection child) {
                if (child.getKeys(false).isEmpty()) {
                    out.append(" {}\n");
                } else {
                    out.append('\n');
                    write(out, child, indent + "  ");
                }
            } else if (value instanceof List<?> list) {
                if (list.isEmpty()) {
                    out.append(" []\n");
                } else {
                    out.append('\n');
                    for (Object item : list) {
                        // Each list item goes on one line, so a map or list inside a list is
                        // written in flow style, unlike Bukkit, which dumps nested values in block
                        // style.
                        out.append(indent).append("  - ").append(scalar(item)).append('\n');
                    }
                }
            } else {
                out.append(' ').append(scalar(value)).append('\n');
            }
        }
    }

    private static void comment(StringBuilder out, String indent, List<String> lines) {
        for (String line : lines) {
            out.append(indent).append(line == null || line.isEmpty() ? "#" : "# " + line).append('\n');
        }
    }

    /** The value as snakeyaml writes it, quoted where needed, on one line. */
    private static String scalar(Object value) {
        String text = PLAIN.dump(value).stripTrailing();
        if (text.contains("\n")) {
            text = QUOTED.dump(value).stripTrailing();
        }
        return text;
    }
}
