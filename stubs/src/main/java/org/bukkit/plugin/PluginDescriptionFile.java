// Stand-in for Paper's API: only what zChat and bStats call.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/** A plug-in's name, version and main class, as its plugin.yml gives them. */
public final class PluginDescriptionFile {

    private final String name;
    private final String version;
    private final String main;

    /** Reads plugin.yml; the stream is left open. */
    public PluginDescriptionFile(InputStream stream) {
        Map<?, ?> yaml = new Yaml().load(stream);
        // YAML reads "version: 3.0" as a number, so every value is taken as text.
        this.name = String.valueOf(yaml.get("name"));
        this.version = String.valueOf(yaml.get("version"));
        this.main = String.valueOf(yaml.get("main"));
    }

    public PluginDescriptionFile(String name, String version, String main) {
        this.name = name;
        this.version = version;
        this.main = main;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }
}
