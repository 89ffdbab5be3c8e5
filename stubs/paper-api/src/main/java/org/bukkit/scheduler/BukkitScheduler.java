// Stand-in for Paper's API (no registry here serves it).
package org.bukkit.scheduler;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.bukkit.plugin.java.JavaPlugin;

public interface BukkitScheduler {
    /** Runs the task on the main thread at the next tick. */
    void runTask(JavaPlugin plugin, Runnable task);

    /** Calls the task on the main thread; the future holds its value or its exception. */
    <T> Future<T> callSyncMethod(JavaPlugin plugin, Callable<T> task);
}
