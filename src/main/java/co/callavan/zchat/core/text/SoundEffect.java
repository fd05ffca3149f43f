package co.callavan.zchat.core.text;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.sound.Sound;

import org.bukkit.entity.Player;

/**
 * A sound, written in config.yml as one string: {@code "entity.experience_orb.pickup 0.5 1.2"}
 * is key, volume and pitch. Volume and pitch may be left out; blank is no sound.
 */
public record SoundEffect(String key, float volume, float pitch) {

    private static final SoundEffect NONE = new SoundEffect("", 1, 1);

    /** Reads the config string; a bad one throws IllegalArgumentException with the reason. */
    public static SoundEffect parse(String text) {
        if (text.isBlank()) {
            return NONE;
        }
        String[] parts = text.trim().split("\\s+");
        if (parts.length > 3) {
            throw new IllegalArgumentException("more than key, volume and pitch");
        }
        if (!Key.parseable(parts[0])) {
            throw new IllegalArgumentException("bad key: " + parts[0]);
        }
        return new SoundEffect(parts[0],
            parts.length > 1 ? number(parts[1]) : 1,
            parts.length > 2 ? number(parts[2]) : 1);
    }

    private static float number(String text) {
        try {
            return Float.parseFloat(text);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("bad number: " + text);
        }
    }

    public boolean isNone() {
        return key.isEmpty();
    }

    public void play(Player player, Sound.Source source) {
        if (!isNone()) {
            player.playSound(Sound.sound(Key.key(key), source, volume, pitch));
        }
    }

    /** The config string, which {@link #parse} reads back. */
    @Override
    public String toString() {
        return isNone() ? "" : key + " " + volume + " " + pitch;
    }
}
