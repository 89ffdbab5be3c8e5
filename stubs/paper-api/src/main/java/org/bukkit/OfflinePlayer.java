// Stand-in for Paper's API (no registry here serves it).
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

public interface OfflinePlayer {
    UUID getUniqueId();

    /** Null for a player known only by UUID. */
    String getName();

    boolean isOnline();

    boolean isOp();

    void setOp(boolean value);

    boolean isBanned();

    boolean isWhitelisted();

    void setWhitelisted(boolean value);

    long getFirstPlayed();

    long getLastPlayed();

    boolean hasPlayedBefore();

    /** The online player, or null. */
    Player getPlayer();
}
