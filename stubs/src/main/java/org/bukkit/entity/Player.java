// Stand-in for Paper's API: only what zChat and bStats call.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.persistence.PersistentDataContainer;

/** A player; messages and sounds reach them through {@link net.kyori.adventure.audience.Audience}. */
public interface Player extends Entity, CommandSender {

    Component displayName();

    /** @return false if this player has hidden {@code player} */
    boolean canSee(Player player);

    PersistentDataContainer getPersistentDataContainer();

    boolean isOnline();
}
