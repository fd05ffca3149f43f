// Stand-in for Paper's API: only what zChat and bStats call.
package org.bukkit.configuration.file;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * How a {@link YamlConfiguration} is saved: its header and whether defaults are written.
 */
public class YamlConfigurationOptions {

    List<String> header = new ArrayList<>();
    boolean copyDefaults;

    YamlConfigurationOptions() {
    }

    public YamlConfigurationOptions header(String header) {
        this.header = header == null ? new ArrayList<>() : Arrays.asList(header.split("\n", -1));
        return this;
    }

    public YamlConfigurationOptions setHeader(List<String> lines) {
        header = lines == null ? new ArrayList<>() : new ArrayList<>(lines);
        return this;
    }

    public YamlConfigurationOptions copyDefaults(boolean copy) {
        copyDefaults = copy;
        return this;
    }
}
