/*
 * Reads a YAML file into an instance of a record type and writes the file back whole. load parses
 * the file and moves a file that matches the foreign test aside. It then runs the migrations from
 * the stored config-version and swaps in today's default wherever a former default text is still
 * found. Last, it walks the record type with Walk, which reads each key from in, writes what it
 * keeps to a fresh out and gathers warnings. A missing or invalid value falls back to the matching
 * part of the defaults. The built spec holds copies of the Builder's settings.
 */
package co.callavan.zchat.core.config;

import co.callavan.zchat.core.text.Message;
import co.callavan.zchat.core.text.SoundEffect;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.RecordComponent;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * A config file described by a record type: reads it into a record, warns about bad values and
 * writes the file back with every key, its comments and the current version.
 */
public final class ConfigSpec<C> {

    /** What a load gave. read is false when the file couldn't be read and fallback was returned. */
    public record Loaded<C>(C config, List<String> warnings, boolean read) {}

    /**
     * A step runs for files whose config-version is from or lower; see the loop in load.
     */
    private record Migration(int from, Consumer<ConfigurationSection> step) {}

    private final Class<C> type;
    private final C defaults;
    private final List<String> header;
    private final int version;
    private final List<Migration> migrations;
    private final Predicate<ConfigurationSection> foreign;
    private final String foreignMessage;
    /**
     * Keyed by a map's value class; supplies defaults for map entries the defaults don't contain.
     */
    private final Map<Class<?>, Object> templates;
    /**
     * Dotted path to the text an earlier version shipped there.
     */
    private final Map<String, String> formerDefaults;

    private ConfigSpec(Builder<C> b) {
        type = b.type;
        defaults = b.defaults;
        header = List.copyOf(b.header);
        version = b.version;
        migrations = List.copyOf(b.migrations);
        foreign = b.foreign;
        foreignMessage = b.foreignMessage;
        // Map.copyOf and List.copyOf reject nulls, so a null template, header line or former
        // default makes build throw.
        templates = Map.copyOf(b.templates);
        formerDefaults = Map.copyOf(b.formerDefaults);
    }

    public static <C> Builder<C> builder(Class<C> type, C defaults) {
        return new Builder<>(type, defaults);
    }

    public C defaults() {
        return defaults;
    }

    /** Reads the file, or the defaults when there is none, and writes it back. Never throws. */
    public Loaded<C> load(File file, C fallback) {
        var warnings = new ArrayList<String>();
        var in = new YamlConfiguration();
        // A missing file leaves in empty, so every key takes its default and the save below
        // creates the file.
        if (file.exists()) {
            try {
                in.load(file);
            } catch (InvalidConfigurationException e) {
                // Returns before anything is written, so a file that fails to parse stays as the
                // owner wrote it.
                return unread(fallback, "isn't valid YAML, so it was left as it is: " + e.getMessage());
            } catch (IOException e) {
                return unread(fallback, "couldn't be read, so it was left as it is: " + e);
            }
        }
        // An empty file is never tested, so a blank config.yml is filled in, not moved aside.
        if (!in.getKeys(false).isEmpty() && foreign.test(in)) {
            // For example, config.yml moves to config.yml.old, replacing any earlier .old file.
            var old = new File(file.getPath() + ".old");
            try {
                Files.move(file.toPath(), old.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                // Writing a fresh file over it would lose the owner's old settings.
                return unread(fallback,
                    foreignMessage + " It couldn't be moved aside, so it was left as it is: " + e);
            }
            warnings.add(foreignMessage + " It was moved to " + old.getName() + " and a fresh one written.");
            in = new YamlConfiguration();
        }
        // A file without config-version counts as version 1, and so does a fresh or moved-aside
        // one.
        int from = in.getInt("config-version", 1);
        for (var migration : migrations) {
            // With version 3 and a file at 1, the steps with from 1 and 2 run, in the order added,
            // each seeing what the one before changed. A file already at 3 runs none.
            if (migration.from() >= from && migration.from() < version) migration.step().accept(in);
        }
        if (!formerDefaults.isEmpty()) {
            // Walks the defaults over an empty section only to fill today.out with today's text at
            // each path; its warnings are dropped.
            var today = new Walk(new YamlConfiguration(), new ArrayList<>());
            today.value(type, "", defaults, null);
            for (var former : formerDefaults.entrySet()) {
                // Only an exact match is replaced, so an edited text stays. If today's defaults
                // have nothing at the path, the key is set to null and removed.
                if (former.getValue().equals(in.getString(former.getKey()))) {
                    in.set(former.getKey(), today.out.get(former.getKey()));
                }
            }
        }
        // out starts empty and only gets the keys the record names, so any other key in the file
        // is dropped on save.
        var walk = new Walk(in, warnings);
        walk.out.options().setHeader(header);
        walk.out.set("config-version", version);
        // The empty path stands for the root: the whole file is the record's section.
        C config = type.cast(walk.value(type, "", defaults, null));
        try {
            // Saved after every successful read, so new keys, comments and the version reach the
            // file.
            walk.out.save(file);
        } catch (IOException e) {
            // A failed save still returns what was read, with read true.
            warnings.add("couldn't be saved: " + e);
        }
        return new Loaded<>(config, List.copyOf(warnings), true);
    }

    /**
     * Each case that leaves the file untouched ends here, with its reason as the only warning.
     */
    private static <C> Loaded<C> unread(C fallback, String warning) {
        return new Loaded<>(fallback, List.of(warning), false);
    }

    /** One pass over the record type: reads values from in and writes what is kept to out. */
    private final class Walk {
        final ConfigurationSection in;
        final YamlConfiguration out = new YamlConfiguration();
        final List<String> warnings;

        Walk(ConfigurationSection in, List<String> warnings) {
            this.in = in;
            this.warnings = warnings;
        }

        Object value(Type type, String path, Object def, Range range) {
            // A type such as Map<String, Message> is reduced to Map for the checks below; its type
            // arguments are used only for maps.
            var raw = (Class<?>) (type instanceof ParameterizedType p ? p.getRawType() : type);
            Object found = path.isEmpty() ? null : in.get(path);
            // Message and SoundEffect are records too, but the file holds each as one string.
            boolean record = raw.isRecord() && raw != Message.class && raw != SoundEffect.class;
            if (record || raw == Map.class) {
                // A plain value where a section belongs is kept in the file as written and the
                // whole default is used. For example, update-checker: 5 warns "update-checker: 5
                // isn't a section".
                if (found != null && !(found instanceof ConfigurationSection)) {
                    out.set(path, found);
                    warnings.add(path + ": " + show(found) + " isn't a section, so the defaults for " + path
                        + " are used.");
                    return def;
                }
                // Created first, so an empty record or map still appears in the file as a section.
                if (!path.isEmpty()) out.createSection(path);
                return record ? record(raw, path, def)
                    : map(((ParameterizedType) type).getActualTypeArguments()[1], path, (Map<?, ?>) def);
            }
            // A missing key is written with its default. A null default leaves the key out and
            // returns null.
            if (found == null) {
                if (def != null) out.set(path, write(def));
                return def;
            }
            try {
                // read throws IllegalArgumentException for a wrong kind or range, and its message
                // forms the middle of the warning.
                Object value = read(raw, found, range);
                // Goes through write, so an enum typed as WARNING is saved as warning.
                out.set(path, write(value));
                return value;
            } catch (IllegalArgumentException e) {
                // Kept as written, so the owner can find and mend it.
                out.set(path, found);
                // An enum default is shown bare, while a text default is quoted and 5.0 shows as
                // 5. For example, an int key holding "lots" warns: "lots" isn't a whole number, so
                // the default 5 is used.
                var shownDefault = def instanceof Enum<?> ? write(def) : show(write(def));
                warnings.add(path + ": " + show(found) + " " + e.getMessage() + ", so the default " + shownDefault
                    + " is used.");
                return def;
            }
        }

        /**
         * Builds the record from its components in declaration order, each read under its own key
         * below path.
         */
        Object record(Class<?> type, String path, Object def) {
            var components = type.getRecordComponents();
            var values = new Object[components.length];
            try {
                for (int i = 0; i < components.length; i++) {
                    var component = components[i];
                    // antiRepeat is written anti-repeat.
                    var key = (path.isEmpty() ? "" : path + ".")
                        + component.getName().replaceAll("([A-Z])", "-$1").toLowerCase(Locale.ROOT);
                    // When there is no default record, no component has a default either.
                    var componentDefault = def == null ? null : component.getAccessor().invoke(def);
                    // The Range annotation is only checked for int and double values.
                    values[i] = value(component.getGenericType(), key, componentDefault,
                        component.getAnnotation(Range.class));
                    var comment = component.getAnnotation(Comment.class);
                    // Only keys that reached out get comments, so a missing key with a null
                    // default gets none.
                    if (comment != null && out.contains(key)) out.setComments(key, List.of(comment.value()));
                }
                // The canonical constructor, as a record may have others (Settings.Filter does).
                var parameters = Arrays.stream(components).map(RecordComponent::getType).toArray(Class<?>[]::new);
                // If the constructor throws, the cause's message becomes the warning and the whole
                // default record replaces every value read for it.
                return type.getDeclaredConstructor(parameters).newInstance(values);
            } catch (InvocationTargetException e) {
                warnings.add(path + ": " + e.getCause().getMessage() + ", so the defaults for " + path
                    + " are used.");
                return def;
            } catch (ReflectiveOperationException e) {
                // Any other reflective failure means the type can't be built at all, so it is
                // thrown rather than turned into a warning.
                throw new IllegalStateException(e);
            }
        }

        /** Entries the defaults have default to those; others to the template for the value type. */
        Map<String, Object> map(Type valueType, String path, Map<?, ?> def) {
            // Keys come from the file's section when there is one, otherwise from the defaults. A
            // section in the file replaces the default entries rather than adding to them.
            Collection<?> keys = in.isConfigurationSection(path)
                ? in.getConfigurationSection(path).getKeys(false) : def.keySet();
            var map = new LinkedHashMap<String, Object>();
            for (var key : keys) {
                // An entry the defaults lack takes the template for its value class, or null when
                // none was registered.
                var entryDefault = def.containsKey(key) ? def.get(key) : templates.get(valueType);
                map.put((String) key, value(valueType, path + "." + key, entryDefault, null));
            }
            // Returned read-only, so users of the config can't change its maps.
            return Collections.unmodifiableMap(map);
        }
    }

    /** The value as the given type; IllegalArgumentException says what is wrong with it. */
    private static Object read(Class<?> type, Object found, Range range) {
        // YAML true and false load as Boolean; a quoted "true" is text and is rejected.
        if (type == boolean.class) {
            if (found instanceof Boolean b) return b;
            throw new IllegalArgumentException("isn't true or false");
        }
        if (type == int.class) {
            // YAML loads large whole numbers as Long, so Long is accepted too and checked against
            // the range before narrowing.
            if (!(found instanceof Integer || found instanceof Long)) {
                throw new IllegalArgumentException("isn't a whole number");
            }
            long n = ((Number) found).longValue();
            check(n, range);
            // For example, 3000000000 fits a long but not an int, so it is too large.
            if (n != (int) n) throw new IllegalArgumentException("is too large");
            return (int) n;
        }
        if (type == double.class) {
            // Any number is accepted, so 5 for a double key reads as 5.0.
            if (!(found instanceof Number n)) throw new IllegalArgumentException("isn't a number");
            check(n.doubleValue(), range);
            return n.doubleValue();
        }
        if (type == List.class) {
            // Every element must be a plain value. Numbers and booleans are kept as text, so [1,
            // true] becomes "1" and "true".
            if (!(found instanceof List<?> list) || !list.stream().allMatch(ConfigSpec::scalar)) {
                throw new IllegalArgumentException("isn't a list of text");
            }
            return list.stream().map(String::valueOf).toList();
        }
        // The remaining types take one plain value as text, so 5 for a String key becomes "5".
        if (!scalar(found)) throw new IllegalArgumentException("isn't text");
        var text = String.valueOf(found);
        if (type == String.class) return text;
        if (type == Message.class) return Message.of(text);
        if (type == SoundEffect.class) {
            try {
                return SoundEffect.parse(text);
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException("isn't a sound (" + e.getMessage() + ")");
            }
        }
        if (type.isEnum()) {
            for (var constant : type.getEnumConstants()) {
                // Matched ignoring case, so WARNING, Warning and warning all read the same
                // constant.
                if (((Enum<?>) constant).name().equalsIgnoreCase(text)) return constant;
            }
            throw new IllegalArgumentException("isn't one of " + Arrays.stream(type.getEnumConstants())
                .map(ConfigSpec::write).map(String::valueOf).collect(Collectors.joining(", ")));
        }
        // The IllegalStateException escapes the catch in value, so an unsupported component type
        // fails the load instead of producing a warning.
        throw new IllegalStateException("A config can't hold " + type);
    }

    /**
     * Both bounds are inclusive: with 1 to 10, both 1 and 10 pass and 11 fails.
     */
    private static void check(double n, Range range) {
        // Written so that NaN fails too.
        if (range != null && !(n >= range.min() && n <= range.max())) {
            throw new IllegalArgumentException("is outside " + show(range.min()) + " to " + show(range.max()));
        }
    }

    /**
     * True for every value except null, sections, maps and lists.
     */
    private static boolean scalar(Object value) {
        return value != null
            && !(value instanceof ConfigurationSection || value instanceof Map || value instanceof List);
    }

    /** The value as the file holds it. */
    private static Object write(Object value) {
        // Undoes read for the types read builds from text; any other value is saved unchanged.
        if (value instanceof Message message) return message.template();
        if (value instanceof SoundEffect sound) return sound.toString();
        if (value instanceof Enum<?> constant) return constant.name().toLowerCase(Locale.ROOT);
        return value;
    }

    /** A value for a warning: text quoted, whole numbers without a fraction. */
    private static String show(Object value) {
        if (value instanceof String text) return '"' + text + '"';
        // For example, 5.0 shows as 5 and 2.5 as 2.5. Infinities are excluded because rint leaves
        // them unchanged.
        if (value instanceof Number n && n.doubleValue() == Math.rint(n.doubleValue())
            && !Double.isInfinite(n.doubleValue())) {
            return String.valueOf(n.longValue());
        }
        if (value instanceof ConfigurationSection) return "a section";
        return String.valueOf(value);
    }

    /** Collects the settings of a {@link ConfigSpec}. */
    public static final class Builder<C> {
        private final Class<C> type;
        private final C defaults;
        private final List<String> header = new ArrayList<>();
        /**
         * 1 is also what a file without config-version counts as, so no migration runs until a
         * higher version is set.
         */
        private int version = 1;
        private final List<Migration> migrations = new ArrayList<>();
        /**
         * By default no file counts as foreign.
         */
        private Predicate<ConfigurationSection> foreign = section -> false;
        private String foreignMessage = "";
        private final Map<Class<?>, Object> templates = new HashMap<>();
        private final Map<String, String> formerDefaults = new HashMap<>();

        private Builder(Class<C> type, C defaults) {
            this.type = type;
            this.defaults = defaults;
        }

        /** Lines written as comments at the top of the file. */
        public Builder<C> header(String... lines) {
            // Each call adds to the lines from earlier calls.
            header.addAll(List.of(lines));
            return this;
        }

        /** The current config-version. */
        public Builder<C> version(int version) {
            this.version = version;
            return this;
        }

        /** A step for files of version from or older, run before they are read, in the order added. */
        public Builder<C> migrate(int from, Consumer<ConfigurationSection> step) {
            migrations.add(new Migration(from, step));
            return this;
        }

        /** Files the test matches are moved aside unread, with the message as a warning. */
        public Builder<C> foreign(Predicate<ConfigurationSection> test, String message) {
            foreign = test;
            foreignMessage = message;
            return this;
        }

        /** The defaults for map entries of this type that the defaults don't have. */
        public <T> Builder<C> template(Class<T> type, T template) {
            templates.put(type, template);
            return this;
        }

        /**
         * Lets a shared group of settings join the chain as one step; the chain goes on with
         * whatever builder the edit returns.
         */
        public Builder<C> apply(UnaryOperator<Builder<C>> edit) {
            return edit.apply(this);
        }

        /** A text an earlier version shipped at path, replaced with today's default when found. */
        public Builder<C> formerDefault(String path, String text) {
            // Compared with the file's text by exact equality; a later call for the same path
            // replaces the earlier text.
            formerDefaults.put(path, text);
            return this;
        }

        public ConfigSpec<C> build() {
            // The spec copies the lists and maps, so later calls on this builder don't change it.
            return new ConfigSpec<>(this);
        }
    }
}
