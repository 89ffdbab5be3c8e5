// Stand-in for Paper's API (no registry here serves it).
package org.bukkit;

import java.util.Date;

/**
 * Unlike Bukkit's BanEntry, this stub keeps no expiry date and has no setters.
 */
public class BanEntry {
    private final String target;
    private final String reason;
    private final String source;
    private final Date created;

    public BanEntry(String target, String reason, String source, Date created) {
        this.target = target;
        this.reason = reason;
        this.source = source;
        this.created = created;
    }

    public String getTarget() {
        return target;
    }

    public String getReason() {
        return reason;
    }

    public String getSource() {
        return source;
    }

    public Date getCreated() {
        return created;
    }
}
