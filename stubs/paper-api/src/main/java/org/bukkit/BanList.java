// Stand-in for Paper's API (no registry here serves it).
package org.bukkit;

import java.util.Date;
import java.util.Set;

public interface BanList {
    enum Type {
        NAME,
        IP
    }

    BanEntry addBan(String target, String reason, Date expires, String source);

    Set<BanEntry> getBanEntries();

    boolean isBanned(String target);

    void pardon(String target);
}
