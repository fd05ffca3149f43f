// Stand-in for Paper's server: plug-ins, players and the console, driven by text lines.
package standin;

import io.papermc.paper.chat.ChatRenderer;
import io.papermc.paper.event.player.AsyncChatEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.PlaceholderAPIPlugin;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.permissions.Permission;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * A small Paper server run by text lines: players join, chat and run commands, and everything
 * they and the console receive is printed. The thread that constructs it is the main thread.
 */
public final class StandInServer implements Server {

    /** What the server keeps for a name while it runs, so it is there again on rejoin. */
    record Profile(PersistentDataContainer data, Map<String, Boolean> permissions) {
    }

    private static final Pattern TAB = Pattern.compile("tab (\\S+): /(.*)");
    private static final Pattern SAY = Pattern.compile("(\\S+): (.*)");

    private final File folder;
    private final Consumer<String> out;
    private final Thread primary = Thread.currentThread();
    private final Logger logger = new Logger("server", null) {
    };
    private final List<Plugin> plugins = new CopyOnWriteArrayList<>();
    private final PluginManager pluginManager = new PluginManager(plugins);
    private final ServicesManager servicesManager = new ServicesManager();
    private final CommandMap commandMap = new CommandMap();
    private final StandInScheduler scheduler = new StandInScheduler();
    private final StandInConsole console = new StandInConsole(this);
    /** In join order; chat threads read it. */
    private final List<StandInPlayer> online = new CopyOnWriteArrayList<>();
    private final Map<String, Profile> profiles = new HashMap<>();

    public StandInServer(File folder, Consumer<String> out) {
        this.folder = folder;
        this.out = out;
        logger.setUseParentHandlers(false);
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (!isLoggable(record)) {
                    return;
                }
                print("[" + record.getLoggerName() + "] " + record.getLevel() + ": " + getFormatter().formatMessage(record));
                if (record.getThrown() != null) {
                    record.getThrown().printStackTrace();
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        handler.setLevel(Level.INFO);
        handler.setFormatter(new SimpleFormatter());
        logger.addHandler(handler);
        Bukkit.setServer(this);
        add(new PlaceholderAPIPlugin(),
                new PluginDescriptionFile("PlaceholderAPI", "2.11.6", PlaceholderAPIPlugin.class.getName()));
    }

    /** Reads {@code plugin.yml} through the loader and creates the plug-in's main class. */
    public Plugin load(ClassLoader loader) {
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            PluginDescriptionFile description = new PluginDescriptionFile(in);
            JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader)
                    .getDeclaredConstructor().newInstance();
            add(plugin, description);
            return plugin;
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("Could not load the plug-in", e);
        }
    }

    private void add(JavaPlugin plugin, PluginDescriptionFile description) {
        plugin.init(description, new File(folder, "plugins/" + description.getName()));
        plugins.add(plugin);
    }

    /** Enables the plug-ins in load order, PlaceholderAPI first. */
    public void start() {
        for (Plugin plugin : plugins) {
            pluginManager.enablePlugin(plugin);
        }
        scheduler.settle();
    }

    /** Disables the enabled plug-ins, last loaded first. */
    public void stop() {
        List<Plugin> reversed = new ArrayList<>(plugins);
        Collections.reverse(reversed);
        for (Plugin plugin : reversed) {
            pluginManager.disablePlugin(plugin);
        }
        scheduler.settle();
    }

    /**
     * Handles one console line, then settles.
     *
     * @return false after {@code stop}
     */
    public boolean line(String line) {
        boolean running = handle(line);
        scheduler.settle();
        return running;
    }

    private boolean handle(String line) {
        if (line.equals("stop")) {
            return false;
        }
        if (line.startsWith("/")) {
            command(console, line.substring(1));
            return true;
        }
        Matcher tab = TAB.matcher(line);
        if (tab.matches()) {
            StandInPlayer player = player(tab.group(1));
            if (player != null) {
                tab(player, tab.group(2));
            }
            return true;
        }
        Matcher say = SAY.matcher(line);
        if (say.matches()) {
            StandInPlayer player = player(say.group(1));
            if (player != null) {
                String text = say.group(2);
                if (text.startsWith("/")) {
                    command(player, text.substring(1));
                } else {
                    chat(player, text);
                }
            }
            return true;
        }
        String[] words = line.split(" ");
        switch (words[0] + " " + words.length) {
            case "join 2", "join 3" -> {
                if (words.length == 3 && !words[2].equals("op")) {
                    unknown(line);
                } else {
                    join(words[1], words.length == 3);
                }
            }
            case "quit 2" -> {
                StandInPlayer player = player(words[1]);
                if (player != null) {
                    pluginManager.callEvent(new PlayerQuitEvent(player));
                    online.remove(player);
                    player.quit();
                }
            }
            case "perm 3", "perm 4" -> {
                StandInPlayer player = player(words[1]);
                if (player != null) {
                    boolean value = words.length == 3 || Boolean.parseBoolean(words[3]);
                    profiles.get(player.getName()).permissions().put(words[2].toLowerCase(Locale.ROOT), value);
                }
            }
            case "hide 3" -> {
                StandInPlayer viewer = player(words[1]);
                StandInPlayer target = viewer == null ? null : player(words[2]);
                if (target != null) {
                    viewer.hide(target);
                }
            }
            case "enable 2", "disable 2" -> {
                Plugin plugin = pluginManager.getPlugin(words[1]);
                if (plugin == null) {
                    print("[server] No plug-in " + words[1] + ".");
                } else if (words[0].equals("enable")) {
                    pluginManager.enablePlugin(plugin);
                } else {
                    pluginManager.disablePlugin(plugin);
                }
            }
            default -> unknown(line);
        }
        return true;
    }

    private void unknown(String line) {
        print("[server] Unknown line: " + line);
    }

    /** @return the online player, or null after saying there is none */
    private StandInPlayer player(String name) {
        for (StandInPlayer player : online) {
            if (player.getName().equals(name)) {
                return player;
            }
        }
        print("[server] No player " + name + ".");
        return null;
    }

    private void join(String name, boolean op) {
        for (StandInPlayer player : online) {
            if (player.getName().equals(name)) {
                print("[server] " + name + " is already online.");
                return;
            }
        }
        Profile profile = profiles.computeIfAbsent(name,
                key -> new Profile(new PersistentDataContainer(), new ConcurrentHashMap<>()));
        // Op comes from the join line for each session and is not kept in the profile, whereas
        // Paper keeps a player's op status across rejoins.
        StandInPlayer player = new StandInPlayer(this, name, op, profile);
        online.add(player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
    }

    /** Fires the chat event on a chat thread, as Paper does, then delivers the line from there. */
    private void chat(StandInPlayer player, String text) {
        Set<Audience> viewers = new LinkedHashSet<>(online);
        viewers.add(console);
        Component message = Component.text(text);
        AsyncChatEvent event = new AsyncChatEvent(true, player, viewers, ChatRenderer.defaultRenderer(),
                message, message);
        Thread thread = new Thread(() -> {
            pluginManager.callEvent(event);
            if (!event.isCancelled()) {
                for (Audience viewer : event.viewers()) {
                    viewer.sendMessage(event.renderer().render(player, player.displayName(), event.message(), viewer));
                }
            }
        }, "Async Chat Thread - " + player.getName());
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void command(CommandSender sender, String typed) {
        String[] words = typed.split(" ", -1);
        String label = words[0].toLowerCase(Locale.ROOT);
        Command command = commandMap.getKnownCommands().get(label);
        if (command == null) {
            sender.sendMessage(Component.text("Unknown command."));
            return;
        }
        try {
            command.execute(sender, label, Arrays.copyOfRange(words, 1, words.length));
        } catch (RuntimeException e) {
            logger.log(Level.SEVERE, "Unhandled exception executing /" + typed, e);
        }
    }

    private void tab(StandInPlayer player, String typed) {
        String[] words = typed.split(" ", -1);
        String label = words[0].toLowerCase(Locale.ROOT);
        Command command = commandMap.getKnownCommands().get(label);
        List<String> completions = command == null ? List.of()
                : command.tabComplete(player, label, Arrays.copyOfRange(words, 1, words.length));
        print("[" + player.getName() + "] tab: " + String.join(", ", completions));
    }

    void print(String line) {
        out.accept(line);
    }

    /** A value set with {@code perm} first, then the declared permission's default, then op alone. */
    boolean hasPermission(Map<String, Boolean> set, boolean op, String name) {
        Boolean value = set.get(name.toLowerCase(Locale.ROOT));
        if (value != null) {
            return value;
        }
        Permission permission = pluginManager.getPermission(name);
        return permission != null ? permission.getDefault().getValue(op) : op;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return Collections.unmodifiableList(online);
    }

    @Override
    public Player getPlayer(UUID id) {
        for (StandInPlayer player : online) {
            if (player.getUniqueId().equals(id)) {
                return player;
            }
        }
        return null;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == primary;
    }

    /** {@code @a}, {@code @p}, {@code @s} and {@code @r}; any other text is not a selector. */
    @Override
    public List<Entity> selectEntities(CommandSender sender, String selector) {
        List<Entity> players = new ArrayList<>(online);
        return switch (selector) {
            case "@a" -> players;
            // For a sender that is not a player, @p gives the first player in join order, where
            // Paper picks the player nearest to the sender's location.
            case "@p" -> sender instanceof Player player ? List.of(player)
                    : players.isEmpty() ? List.of() : List.of(players.get(0));
            case "@s" -> sender instanceof Player player ? List.of(player) : List.of();
            case "@r" -> players.isEmpty() ? List.of()
                    : List.of(players.get(ThreadLocalRandom.current().nextInt(players.size())));
            // Selector arguments such as @a[...] and other kinds such as @e throw here, while
            // Paper parses the full vanilla selector syntax and can return entities that are not
            // players.
            default -> throw new IllegalArgumentException("Not a selector: " + selector);
        };
    }

    @Override
    public CommandMap getCommandMap() {
        return commandMap;
    }

    @Override
    public boolean getOnlineMode() {
        // Always false here, unlike Paper, which returns the online-mode setting from the server's
        // properties.
        return false;
    }

    @Override
    public String getVersion() {
        // A fixed text, where Paper's getVersion reports the build and Minecraft version of the
        // running server.
        return "stand-in";
    }

    @Override
    public String getName() {
        return "Paper";
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    /** Runs a server in the current folder with the plug-in jars given, reading lines from stdin. */
    public static void main(String[] args) throws IOException {
        // PrintStream.println locks the stream, so lines from chat and async threads never interleave.
        StandInServer server = new StandInServer(new File("").getAbsoluteFile(), System.out::println);
        for (String jar : args) {
            URL url = new File(jar).toURI().toURL();
            server.load(new URLClassLoader(new URL[] {url}, StandInServer.class.getClassLoader()));
        }
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (!server.line(line)) {
                break;
            }
        }
        server.stop();
    }
}
