package co.callavan.zchat.core;

import co.callavan.zchat.core.command.CommandSpec;
import co.callavan.zchat.core.command.Completions;
import co.callavan.zchat.core.command.Toggle;
import co.callavan.zchat.core.config.ConfigSpec;
import co.callavan.zchat.core.text.Message;
import co.callavan.zchat.core.text.Placeholders;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.bstats.bukkit.Metrics;
import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The base of a plug-in: loads its config, applies what its setup declares, swaps both on
 * {@code /<name> reload}, and runs bStats and the update check.
 */
public abstract class XenaPlugin<C extends XenaConfig> extends JavaPlugin {

    private static final Message RELOADED = Message.of(
        "<prefix><success>Reloaded</success>, with <highlight><warnings></highlight> warning(s) in the console.");
    private static final Message NOT_RELOADED = Message.of(
        "<prefix><error>config.yml couldn't be loaded, so nothing changed.</error> See the console.");

    /** What the admin command's settings would be if it had a config section. */
    private record AdminToggle(boolean enabled, List<String> aliases, String permission) implements Toggle {
    }

    /** What applying a Setup left running, so a reload or disable can undo exactly that. */
    private record Applied(Map<String, Module> modules, List<Command> commands, List<String> permissions) {
    }

    /** Volatile because chat threads read it while a reload on the main thread replaces it. */
    private volatile C config;
    private Tasks tasks;
    private boolean folia;
    private Applied applied;
    private Metrics metrics;

    protected abstract ConfigSpec<C> configSpec();

    protected abstract List<String> adminAliases();

    protected abstract int bStatsId();

    protected abstract void setup(Setup setup, C config);

    public C config() {
        return config;
    }

    public Tasks tasks() {
        return tasks;
    }

    public boolean isFolia() {
        return folia;
    }

    @Override
    public void onEnable() {
        folia = detectFolia();
        tasks = new Tasks(this, folia);
        reload();
        metrics = new Metrics(this, bStatsId());
        checkForUpdate();
    }

    @Override
    public void onDisable() {
        if (applied != null) {
            undo(applied);
            applied = null;
        }
        if (metrics != null) {
            metrics.shutdown();
            metrics = null;
        }
    }

    /**
     * Reads config.yml, lets {@code edit} change it, and when it returns true saves the file and
     * reloads. {@code done} then gets null, or what failed.
     */
    public void editConfig(Predicate<YamlConfiguration> edit, Consumer<Exception> done) {
        File file = configFile();
        Exception failure = null;
        try {
            YamlConfiguration yaml = new YamlConfiguration();
            yaml.load(file);
            if (edit.test(yaml)) {
                yaml.save(file);
                if (!reload()) {
                    throw new IllegalStateException("config.yml was saved but couldn't be reloaded");
                }
            }
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "Couldn't edit config.yml", e);
            failure = e;
        }
        done.accept(failure);
    }

    private File configFile() {
        return new File(getDataFolder(), "config.yml");
    }

    /**
     * Loads config.yml and swaps in a fresh setup. Returns false, keeping what is in force, when
     * the file can't be read or setup throws. At start an unreadable file means the defaults.
     */
    private boolean reload() {
        var loaded = configSpec().load(configFile(), config != null ? config : configSpec().defaults());
        loaded.warnings().forEach(warning -> getLogger().warning("config.yml: " + warning));
        // Checked against what is applied rather than the config, so enabling again after a
        // disable still applies something.
        if (!loaded.read() && applied != null) {
            return false;
        }

        C previous = config;
        // Set before setup runs: setup and the modules it creates read config().
        config = loaded.config();
        Message.useTheme(config.theme());
        Setup setup = new Setup();
        try {
            setup(setup, config);
        } catch (RuntimeException e) {
            getLogger().log(Level.SEVERE, "Couldn't apply config.yml", e);
            if (previous != null) {
                config = previous;
                Message.useTheme(previous.theme());
            }
            return false;
        }
        setup.command(adminCommand());

        // The old setup goes first: a module kept across reloads (the same instance) must be
        // disabled before it is enabled again, not after.
        if (applied != null) {
            undo(applied);
        }
        applied = apply(setup);
        return true;
    }

    private Applied apply(Setup setup) {
        Map<String, Module> modules = new LinkedHashMap<>();
        setup.modules().forEach((name, supplier) -> {
            try {
                Module module = supplier.get();
                module.enable();
                modules.put(name, module);
            } catch (RuntimeException e) {
                getLogger().log(Level.SEVERE, "Module " + name + " couldn't start", e);
            }
        });

        var pluginManager = Bukkit.getPluginManager();
        List<String> permissions = new ArrayList<>();
        setup.permissions().forEach((name, def) -> {
            // Only ours are registered, and so only ours are removed again.
            if (pluginManager.getPermission(name) == null) {
                pluginManager.addPermission(new Permission(name, def));
                permissions.add(name);
            }
        });

        var commandMap = Bukkit.getCommandMap();
        String prefix = getName().toLowerCase(Locale.ROOT);
        List<Command> commands = new ArrayList<>();
        for (CommandSpec spec : setup.commands()) {
            Command command = spec.command(this);
            commandMap.register(prefix, command);
            // register leaves labels the server already has, but ours replace them: /msg, /tell
            // and /w are meant to reach this plug-in.
            commandMap.getKnownCommands().put(command.getName().toLowerCase(Locale.ROOT), command);
            for (String alias : command.getAliases()) {
                commandMap.getKnownCommands().put(alias.toLowerCase(Locale.ROOT), command);
            }
            commands.add(command);
        }
        return new Applied(modules, commands, permissions);
    }

    private void undo(Applied applied) {
        applied.modules().forEach((name, module) -> {
            try {
                module.disable();
            } catch (RuntimeException e) {
                getLogger().log(Level.SEVERE, "Module " + name + " couldn't stop", e);
            }
        });
        Bukkit.getCommandMap().getKnownCommands().values().removeIf(applied.commands()::contains);
        applied.permissions().forEach(Bukkit.getPluginManager()::removePermission);
    }

    private CommandSpec adminCommand() {
        String name = getName().toLowerCase(Locale.ROOT);
        return CommandSpec.named(name, new AdminToggle(true, adminAliases(), name + ".admin"))
            .description("Reloads config.yml.")
            .usage("/" + name + " reload")
            .completes((sender, args) -> args.length == 1
                ? Completions.matching(args[0], List.of("reload")) : List.of())
            .executes(invocation -> {
                if (!"reload".equalsIgnoreCase(invocation.arg(0))) {
                    throw invocation.usage();
                }
                // Counts what the reload logs, to tell the sender how much to look at.
                AtomicInteger warnings = new AtomicInteger();
                Handler counter = new Handler() {
                    @Override
                    public void publish(LogRecord record) {
                        if (record.getLevel().intValue() >= Level.WARNING.intValue()) {
                            warnings.incrementAndGet();
                        }
                    }

                    @Override
                    public void flush() {
                    }

                    @Override
                    public void close() {
                    }
                };
                getLogger().addHandler(counter);
                boolean reloaded;
                try {
                    reloaded = reload();
                } finally {
                    getLogger().removeHandler(counter);
                }
                if (reloaded) {
                    RELOADED.send(invocation.sender(), Placeholders.text("warnings", warnings.get()));
                } else {
                    NOT_RELOADED.send(invocation.sender());
                }
            });
    }

    private static boolean detectFolia() {
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    private void checkForUpdate() {
        if (!config.updateChecker().enabled()) {
            return;
        }
        String current = getDescription().getVersion();
        String address = System.getProperty("xena.update-url",
            "https://api.studio.example/" + getName().toLowerCase(Locale.ROOT) + "/version");
        Runnable check = () -> {
            try {
                URLConnection connection = new URL(address).openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                String latest;
                try (var reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                    latest = Objects.requireNonNullElse(reader.readLine(), "").trim();
                }
                if (newer(latest, current)) {
                    getLogger().warning(getName() + " " + latest + " is out; this server runs " + current + ".");
                }
            } catch (IOException | NumberFormatException e) {
                getLogger().fine("Couldn't check for a new version: " + e);
            }
        };
        // Folia has no BukkitScheduler; its methods throw there.
        if (folia) {
            CompletableFuture.runAsync(check);
        } else {
            Bukkit.getScheduler().runTaskAsynchronously(this, check);
        }
    }

    /** Whether dotted version {@code latest} is above {@code current}, compared number by number. */
    private static boolean newer(String latest, String current) {
        String[] a = latest.split("\\.");
        String[] b = current.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? Integer.parseInt(a[i]) : 0;
            int y = i < b.length ? Integer.parseInt(b[i]) : 0;
            if (x != y) {
                return x > y;
            }
        }
        return false;
    }
}
