// Stand-in for Paper's API (no registry here serves it).
package org.bukkit.command;

public interface CommandSender {
}
