// Stand-in for Paper's API (no registry here serves it): what the plug-in asks of the server.
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.Set;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    String getName();

    String getBukkitVersion();

    String getMinecraftVersion();

    int getPort();

    int getMaxPlayers();

    /** Ticks per second averaged over 1, 5 and 15 minutes. */
    double[] getTPS();

    File getWorldContainer();

    Collection<? extends Player> getOnlinePlayers();

    OfflinePlayer[] getOfflinePlayers();

    Set<OfflinePlayer> getWhitelistedPlayers();

    Player getPlayerExact(String name);

    OfflinePlayer getOfflinePlayer(String name);

    /** The player known by that name, with no web request, or null. */
    OfflinePlayer getOfflinePlayerIfCached(String name);

    OfflinePlayer getOfflinePlayer(UUID id);

    BanList getBanList(BanList.Type type);

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    CommandSender getConsoleSender();

    boolean dispatchCommand(CommandSender sender, String commandLine);
}
