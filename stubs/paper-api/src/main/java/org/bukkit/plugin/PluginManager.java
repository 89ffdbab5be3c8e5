// Stand-in for Paper's API (no registry here serves it).
package org.bukkit.plugin;

import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public interface PluginManager {
    /** Records the listener's @EventHandler methods. */
    void registerEvents(Listener listener, JavaPlugin plugin);
}
