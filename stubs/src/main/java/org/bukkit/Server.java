// Stand-in for Paper's API: only what zChat and bStats call.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

/** The running server; {@link Bukkit} forwards to it. */
public interface Server {

    /** bStats finds this one by reflection and requires it to return a Collection. */
    Collection<? extends Player> getOnlinePlayers();

    /** @return the online player with that id, or null */
    Player getPlayer(UUID id);

    ConsoleCommandSender getConsoleSender();

    PluginManager getPluginManager();

    ServicesManager getServicesManager();

    BukkitScheduler getScheduler();

    boolean isPrimaryThread();

    /** @throws IllegalArgumentException if the selector is not one the server understands */
    List<Entity> selectEntities(CommandSender sender, String selector);

    CommandMap getCommandMap();

    boolean getOnlineMode();

    String getVersion();

    String getName();

    Logger getLogger();
}
