// Stand-in for Paper's API (no registry here serves it).
package org.bukkit.entity;

import java.net.InetSocketAddress;

import net.kyori.adventure.text.Component;
import org.bukkit.OfflinePlayer;

public interface Player extends OfflinePlayer {
    InetSocketAddress getAddress();

    int getPing();

    void kick(Component reason);
}
