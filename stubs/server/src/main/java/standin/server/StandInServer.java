// Stand-in server (no Paper server can be had here): does the host's part for the plug-in and no
// more. Run in a folder, its world container; it loads the jars in plugins/, ticks 20 times a
// second, runs console commands from standard input and simulates players with join and quit.
package standin.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.locks.LockSupport;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.jul.Log4jBridgeHandler;
import org.bukkit.BanEntry;
import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Imitates a Paper server, its scheduler, its plug-in manager and its console in one object. start
 * loads and enables the plug-ins, then the main thread runs queued tasks each 50 ms tick. join and
 * quit fire events to registered listeners. Unlike Paper, nothing is read from server.properties
 * or from player data.
 */
public class StandInServer implements Server, BukkitScheduler, PluginManager, CommandSender {
    private static final Logger LOG = LogManager.getLogger("StandIn");
    private static final long TICK_NANOS = 50_000_000L;
    private static final int[] TPS_MINUTES = {1, 5, 15};

    private final File worldContainer;
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final List<Object[]> handlers = new CopyOnWriteArrayList<>();
    private final Map<UUID, StandInPlayer> players = new ConcurrentHashMap<>();
    private final Map<BanList.Type, BanList> banLists = Map.of(BanList.Type.NAME, new Bans() {
        /** A name ban looks the player up, as Paper's does, so the name is known afterwards. */
        @Override
        public BanEntry addBan(String target, String reason, Date expires, String source) {
            getOfflinePlayer(target);
            return super.addBan(target, reason, expires, source);
        }
    }, BanList.Type.IP, new Bans());
    private final double[] tps = {20, 20, 20};
    private volatile boolean running;
    private Thread mainThread;

    public StandInServer(File worldContainer) {
        this.worldContainer = worldContainer.getAbsoluteFile();
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File(""));
        server.start();
        Thread console = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    String command = line;
                    server.runTask(null, () -> server.dispatchCommand(server, command));
                }
            } catch (Exception e) {
                LOG.warn("Console input closed: {}", e.toString());
            }
        }, "Console");
        console.setDaemon(true);
        console.start();
        server.mainThread.join();
        System.exit(0);
    }

    /** Loads and enables every jar in plugins/, then starts the main thread. */
    public void start() {
        Log4jBridgeHandler.install(true, null, true);
        Bukkit.setServer(this);
        LOG.info("Starting stand-in server {} in {}", getBukkitVersion(), worldContainer);
        File[] jars = new File(worldContainer, "plugins").listFiles(file -> file.getName().endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            try {
                URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
                YamlConfiguration description;
                try (Reader reader = new InputStreamReader(loader.findResource("plugin.yml").openStream(), StandardCharsets.UTF_8)) {
                    description = YamlConfiguration.loadConfiguration(reader);
                }
                JavaPlugin plugin = (JavaPlugin) Class.forName(description.getString("main"), true, loader).getDeclaredConstructor().newInstance();
                plugin.init(this, jar, description.getString("name"));
                plugins.add(plugin);
            } catch (Exception e) {
                LOG.error("Could not load {}", jar.getName(), e);
            }
        }
        // Plug-ins are enabled in the order their jars are listed, and onLoad is never called.
        // Bukkit instead sorts plug-ins by depend and softdepend and calls onLoad on each one
        // before enabling any.
        for (JavaPlugin plugin : List.copyOf(plugins)) {
            LOG.info("Enabling {}", plugin.getLogger().getName());
            try {
                plugin.onEnable();
            } catch (Throwable e) {
                LOG.error("Error occurred while enabling {}", plugin.getLogger().getName(), e);
                plugin.onDisable();
                plugins.remove(plugin);
            }
        }
        running = true;
        mainThread = new Thread(this::tickLoop, "Server thread");
        mainThread.start();
        LOG.info("Done. Type join <name> [ip], quit <name>, whitelist add|remove <name> or stop.");
    }

    /** Stops the main thread, which disables the plug-ins, and waits for it. */
    public void stop() throws InterruptedException {
        running = false;
        if (Thread.currentThread() != mainThread) {
            mainThread.join();
        }
    }

    private void tickLoop() {
        long next = System.nanoTime();
        long second = next;
        int ticks = 0;
        while (running) {
            for (Runnable task; (task = tasks.poll()) != null; ) {
                try {
                    task.run();
                } catch (Exception e) {
                    LOG.error("Task failed", e);
                }
            }
            if (++ticks == 20) {
                long now = System.nanoTime();
                double current = 20 * 1e9 / (now - second);
                for (int i = 0; i < tps.length; i++) {
                    double keep = Math.exp(-1.0 / (60 * TPS_MINUTES[i]));
                    tps[i] = tps[i] * keep + current * (1 - keep);
                }
                second = now;
                ticks = 0;
            }
            next += TICK_NANOS;
            LockSupport.parkNanos(next - System.nanoTime());
        }
        LOG.info("Stopping the server");
        for (JavaPlugin plugin : plugins) {
            LOG.info("Disabling {}", plugin.getLogger().getName());
            plugin.onDisable();
        }
        plugins.clear();
    }

    /** join, quit, whitelist add|remove and stop; anything else is unknown. */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        // Only these built-in commands run here. Plug-in commands never reach their executors,
        // unlike Bukkit's command map.
        String[] args = commandLine.trim().split("\\s+");
        try {
            switch (args[0].toLowerCase()) {
                case "join" -> {
                    join(args[1], args.length > 2 ? args[2] : "127.0.0.1");
                    return true;
                }
                case "quit" -> {
                    StandInPlayer player = (StandInPlayer) getPlayerExact(args[1]);
                    if (player == null) {
                        LOG.info("No player was found");
                        return false;
                    }
                    quit(player, null);
                    return true;
                }
                case "whitelist" -> {
                    if (args.length == 3 && (args[1].equals("add") || args[1].equals("remove"))) {
                        boolean add = args[1].equals("add");
                        getOfflinePlayer(args[2]).setWhitelisted(add);
                        LOG.info(add ? "Added {} to the whitelist" : "Removed {} from the whitelist", args[2]);
                        return true;
                    }
                }
                case "stop" -> {
                    running = false;
                    return true;
                }
                default -> {
                }
            }
        } catch (Exception e) {
            LOG.info("Cannot run {}: {}", commandLine, e.toString());
            return false;
        }
        LOG.info("Unknown or incomplete command: {}", commandLine);
        return false;
    }

    private void join(String name, String ip) throws Exception {
        StandInPlayer player = (StandInPlayer) getOfflinePlayer(name);
        if (player.online) {
            LOG.info("{} is already online", name);
            return;
        }
        player.address = new InetSocketAddress(InetAddress.getByName(ip), 0);
        player.lastPlayed = System.currentTimeMillis();
        if (player.firstPlayed == 0) {
            player.firstPlayed = player.lastPlayed;
        }
        player.online = true;
        LOG.info("{}[/{}] joined the game", name, ip);
        callEvent(new PlayerJoinEvent(player));
    }

    void quit(StandInPlayer player, String reason) {
        player.online = false;
        player.lastPlayed = System.currentTimeMillis();
        LOG.info(reason == null ? "{} left the game" : "{} was kicked: {}", player.getName(), reason);
        callEvent(new PlayerQuitEvent(player));
    }

    private void callEvent(Object event) {
        // Handlers run in registration order, with no priorities and no ignoreCancelled, and they
        // stay after their plug-in is disabled, unlike Bukkit.
        for (Object[] handler : handlers) {
            Method method = (Method) handler[1];
            if (method.getParameterTypes()[0].isInstance(event)) {
                try {
                    method.invoke(handler[0], event);
                } catch (Exception e) {
                    LOG.error("Could not pass {} to {}", event.getClass().getSimpleName(), handler[0], e);
                }
            }
        }
    }

    @Override
    public void registerEvents(Listener listener, JavaPlugin plugin) {
        // Only public methods are found here. Bukkit also registers non-public handler methods
        // declared by the listener class.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                handlers.add(new Object[] {listener, method});
            }
        }
    }

    @Override
    public void runTask(JavaPlugin plugin, Runnable task) {
        // The plug-in argument is ignored here, so null is accepted. Bukkit rejects a null or
        // disabled plug-in.
        tasks.add(task);
    }

    @Override
    public <T> Future<T> callSyncMethod(JavaPlugin plugin, Callable<T> task) {
        FutureTask<T> future = new FutureTask<>(task);
        tasks.add(future);
        return future;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return players.values().stream().filter(player -> player.online).collect(Collectors.toList());
    }

    @Override
    public OfflinePlayer[] getOfflinePlayers() {
        return players.values().stream().filter(OfflinePlayer::hasPlayedBefore).toArray(OfflinePlayer[]::new);
    }

    @Override
    public Set<OfflinePlayer> getWhitelistedPlayers() {
        return players.values().stream().filter(OfflinePlayer::isWhitelisted).collect(Collectors.toSet());
    }

    @Override
    public Player getPlayerExact(String name) {
        return players.values().stream().filter(player -> player.online && name.equalsIgnoreCase(player.getName())).findFirst().orElse(null);
    }

    /** A name never seen gives a player who has not played before, with the offline-mode UUID. */
    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        OfflinePlayer known = getOfflinePlayerIfCached(name);
        return known != null ? known : players.computeIfAbsent(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)),
                id -> new StandInPlayer(this, id, name));
    }

    /** Players who joined or were looked up by name before are known. */
    @Override
    public OfflinePlayer getOfflinePlayerIfCached(String name) {
        return players.values().stream().filter(player -> name.equalsIgnoreCase(player.getName())).findFirst().orElse(null);
    }

    /** An unknown UUID gives a player with no name. */
    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        return players.computeIfAbsent(id, key -> new StandInPlayer(this, key, null));
    }

    @Override
    public BanList getBanList(BanList.Type type) {
        return banLists.get(type);
    }

    @Override
    public double[] getTPS() {
        return tps.clone();
    }

    @Override
    public File getWorldContainer() {
        return worldContainer;
    }

    @Override
    public String getName() {
        return "Stand-in";
    }

    @Override
    public String getBukkitVersion() {
        return "1.20.4-R0.1-SNAPSHOT";
    }

    @Override
    public String getMinecraftVersion() {
        return "1.20.4";
    }

    @Override
    public int getPort() {
        // The port and the player limit are fixed here, unlike Paper, which reads them from
        // server.properties.
        return 25565;
    }

    @Override
    public int getMaxPlayers() {
        return 20;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public CommandSender getConsoleSender() {
        return this;
    }

    /** Name bans match case-insensitively. */
    private static class Bans implements BanList {
        private final Map<String, BanEntry> entries = new ConcurrentHashMap<>();

        @Override
        public BanEntry addBan(String target, String reason, Date expires, String source) {
            // The expiry date is dropped, so bans here never lapse, unlike Paper.
            BanEntry entry = new BanEntry(target, reason, source, new Date());
            entries.put(target.toLowerCase(), entry);
            return entry;
        }

        @Override
        public Set<BanEntry> getBanEntries() {
            return new HashSet<>(entries.values());
        }

        @Override
        public boolean isBanned(String target) {
            return entries.containsKey(target.toLowerCase());
        }

        @Override
        public void pardon(String target) {
            entries.remove(target.toLowerCase());
        }
    }
}
