/*
 * Serves authenticated HTTP endpoints for listing, inspecting and acting on server players, and
 * listens to join and quit events to measure how long each player has been connected. The
 * constructor seeds the join-time map with players already online, registers the object as a
 * Bukkit listener, then binds the routes on the given Javalin app. Every route first runs the
 * request through AuthManager and answers 401 on failure. Read routes build per-player maps
 * through the summary and detail helpers. Action routes hand executeAction to the main server
 * thread through the scheduler and block up to five seconds for its boolean result.
 */
package dev.raldavo.quartz.web;

import com.fasterxml.jackson.databind.ObjectMapper;

import dev.raldavo.quartz.QuartzPlugin;

import io.javalin.Javalin;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class PlayerAPI implements Listener {

    private final QuartzPlugin plugin;
    private final AuthManager auth;
    /**
     * Join time in epoch millis per connected player's UUID; written by the constructor and join
     * events, removed on quit, and read from web request threads, so a concurrent map is used. A
     * missing entry makes sessionSeconds report 0.
     */
    private final Map<UUID, Long> sessionJoinMillis = new ConcurrentHashMap<>();

    public PlayerAPI(QuartzPlugin plugin, Javalin app, AuthManager auth) {
        this.plugin = plugin;
        this.auth = auth;
        // Players connected before this object exists would otherwise have no entry; they are
        // stamped with the current time, so their session length counts from here.
        Bukkit.getOnlinePlayers().forEach(player -> sessionJoinMillis.put(player.getUniqueId(), System.currentTimeMillis()));
        Bukkit.getPluginManager().registerEvents(this, plugin);
        setupRoutes(app);
    }

    private void setupRoutes(Javalin app) {
        // Returns every online player with no paging or filtering, each row built by
        // onlinePlayerSummary.
        app.get("/api/players/list", ctx -> {
            if (!auth.verifyContext(ctx)) {
                ctx.status(401).json(Map.of("error", "Unauthorized"));
                return;
            }
            List<Map<String, Object>> players = Bukkit.getOnlinePlayers().stream()
                .map(this::onlinePlayerSummary)
                .collect(Collectors.toList());
            ctx.json(players);
        });

        app.get("/api/players/all", ctx -> {
            if (!auth.verifyContext(ctx)) {
                ctx.status(401).json(Map.of("error", "Unauthorized"));
                return;
            }

            // Missing, blank or non-numeric values fall back to page 1 and limit 50.
            int page = parseIntOrDefault(ctx.queryParam("page"), 1);
            int limit = parseIntOrDefault(ctx.queryParam("limit"), 50);
            String filter = ctx.queryParam("filter");
            String q = ctx.queryParam("q");

            // Clamps the paging inputs, e.g. page=0 becomes 1, limit=5 becomes 10 and limit=500
            // becomes 200.
            if (page < 1) page = 1;
            if (limit < 10) limit = 10;
            if (limit > 200) limit = 200;
            if (filter == null || filter.isBlank()) filter = "all";
            // Both values are lowercased so filter names and the search text match
            // case-insensitively; an unrecognised filter falls to the switch's default and keeps
            // every row.
            final String filterValue = filter.toLowerCase();
            final String query = q == null ? "" : q.trim().toLowerCase();

            List<Map<String, Object>> all = new ArrayList<>();
            // Indexes rows by UUID so the whitelist pass below can flag an existing row instead of
            // adding a second row for the same player.
            Map<UUID, Map<String, Object>> allByUuid = new HashMap<>();
            for (OfflinePlayer player : Bukkit.getOfflinePlayers()) {
                Map<String, Object> row = offlinePlayerSummary(player);
                all.add(row);
                allByUuid.put(player.getUniqueId(), row);
            }
            // Whitelisted players who never joined have no offline row yet, so they are added here
            // with whitelisted forced to true.
            for (OfflinePlayer whitelisted : Bukkit.getWhitelistedPlayers()) {
                Map<String, Object> existing = allByUuid.get(whitelisted.getUniqueId());
                if (existing != null) {
                    existing.put("whitelisted", true);
                } else {
                    Map<String, Object> row = offlinePlayerSummary(whitelisted);
                    row.put("whitelisted", true);
                    all.add(row);
                    allByUuid.put(whitelisted.getUniqueId(), row);
                }
            }

            List<Map<String, Object>> filtered = all.stream().filter(row -> {
                boolean include = true;
                switch (filterValue) {
                    case "whitelist" -> include = Boolean.TRUE.equals(row.get("whitelisted"));
                    case "operators" -> include = Boolean.TRUE.equals(row.get("op"));
                    case "banned" -> include = Boolean.TRUE.equals(row.get("banned"));
                    default -> {
                    }
                }
                if (!include) return false;
                // With no search text, every row that passed the category filter is kept.
                if (query.isBlank()) return true;

                String name = String.valueOf(row.getOrDefault("name", "")).toLowerCase();
                String uuid = String.valueOf(row.getOrDefault("uuid", "")).toLowerCase();
                // Substring match on either field, e.g. q="ste" matches the name "Steve", and part
                // of a UUID also matches.
                return name.contains(query) || uuid.contains(query);
            }).collect(Collectors.toList());

            // Online rows sort first: the negated flag is false for them, and false orders before
            // true. Ties are broken by lastSeenEpoch, newest first. The casts rely on every row
            // coming from offlinePlayerSummary, which always sets both keys.
            filtered.sort(
                Comparator
                    .comparing((Map<String, Object> row) -> !((Boolean) row.get("online")))
                    .thenComparing(row -> (Long) row.get("lastSeenEpoch"), Comparator.reverseOrder())
            );

            int total = filtered.size();
            // The product is computed as a long so a huge page number cannot overflow, then capped
            // at total. For example, page=3, limit=50 and total=120 give start 100, end 120 and
            // hasNext false. page=10 gives start 120, which is an empty page.
            int start = (int) Math.min((long) (page - 1) * limit, total);
            int end = Math.min(start + limit, total);

            // subList is a view over the filtered list, which is not touched again before
            // serialisation.
            List<Map<String, Object>> items = filtered.subList(start, end);
            ctx.json(Map.of(
                "items", items,
                "total", total,
                "page", page,
                "limit", limit,
                "hasNext", end < total,
                "hasPrev", page > 1
            ));
        });

        app.get("/api/players/ip-bans", ctx -> {
            if (!auth.verifyContext(ctx)) {
                ctx.status(401).json(Map.of("error", "Unauthorized"));
                return;
            }

            // Missing reason, source or creation date are replaced with placeholders; a missing
            // date becomes 0, so such entries sort last under the newest-first order below.
            List<Map<String, Object>> rows = Bukkit.getBanList(BanList.Type.IP).getBanEntries().stream().map(entry -> {
                Map<String, Object> row = new HashMap<>();
                row.put("ip", entry.getTarget());
                row.put("reason", entry.getReason() != null ? entry.getReason() : "No reason");
                row.put("source", entry.getSource() != null ? entry.getSource() : "Unknown");
                row.put("created", entry.getCreated() != null ? entry.getCreated().getTime() : 0L);
                return row;
            }).collect(Collectors.toList());

            rows.sort(Comparator.comparing(row -> (Long) row.get("created"), Comparator.reverseOrder()));
            ctx.json(rows);
        });

        app.get("/api/players/details/{id}", ctx -> {
            if (!auth.verifyContext(ctx)) {
                ctx.status(401).json(Map.of("error", "Unauthorized"));
                return;
            }
            String id = ctx.pathParam("id");
            // A UUID lookup returns a player object even for a UUID the server has never seen.
            // Such an object, with no name, no play history and not online, is treated as not
            // found, just like a null result.
            OfflinePlayer target = resolvePlayer(id);
            if (target == null || (target.getName() == null && !target.hasPlayedBefore() && !target.isOnline())) {
                ctx.status(404).json(Map.of("error", "Player not found"));
                return;
            }
            ctx.json(playerDetails(target));
        });

        app.post("/api/players/action", ctx -> {
            if (!auth.verifyContext(ctx)) {
                ctx.status(401).json(Map.of("error", "Unauthorized"));
                return;
            }

            // Form fields are read first; if either required one is missing, the JSON body is
            // tried. getOrDefault keeps a form value when the body lacks that key. A body that
            // fails to parse is ignored and ends in the 400 below.
            String victim = ctx.formParam("player");
            String action = ctx.formParam("action");
            String reason = ctx.formParam("reason");
            if (victim == null || action == null) {
                try {
                    Map<String, String> body = new ObjectMapper().readValue(ctx.body(), Map.class);
                    victim = body.getOrDefault("player", victim);
                    action = body.getOrDefault("action", action);
                    reason = body.getOrDefault("reason", reason);
                } catch (Exception ignored) {
                }
            }

            if (victim == null || action == null) {
                ctx.status(400).json(Map.of("error", "Missing player or action"));
                return;
            }

            final String targetValue = victim;
            // Lowercasing makes the action name case-insensitive for the switch in executeAction.
            // A blank reason gets a default text.
            final String actionValue = action.toLowerCase();
            final String actionReason = (reason == null || reason.isBlank()) ? "Action executed from Quartz dashboard" : reason;
            boolean success;
            try {
                // callSyncMethod runs executeAction on the main server thread, and get blocks this
                // request thread for at most five seconds. A timeout, an interruption or an
                // exception thrown inside executeAction is caught and reported as 500.
                success = Bukkit.getScheduler().callSyncMethod(plugin, () -> executeAction(targetValue, actionValue, actionReason)).get(5, TimeUnit.SECONDS);
            } catch (Exception ex) {
                ctx.status(500).json(Map.of("error", ex.getMessage() != null ? ex.getMessage() : "Action execution failed"));
                return;
            }
            if (success) {
                ctx.json(Map.of("success", true));
            } else {
                // false means the action name was unknown or the target could not be resolved or
                // was not in the state the action needs.
                ctx.status(400).json(Map.of("error", "Action could not be completed"));
            }
        });

        app.post("/api/players/kick", ctx -> {
            if (!auth.verifyContext(ctx)) {
                ctx.status(401).json(Map.of("error", "Unauthorized"));
                return;
            }

            // Same form-then-JSON lookup as the action route, but only for the player field.
            String victim = ctx.formParam("player");
            if (victim == null) {
                try {
                    Map<String, String> body = new ObjectMapper().readValue(ctx.body(), Map.class);
                    victim = body.get("player");
                } catch (Exception ignored) {
                }
            }

            if (victim == null) {
                ctx.status(400).json(Map.of("error", "Missing player"));
                return;
            }
            // Kicking must happen on the main server thread
            final String targetValue = victim;
            // Unlike the action route, there is no catch here. A timeout or a failure propagates
            // out of the handler and reaches the app-wide exception handler that WebServer
            // registers, which answers 500.
            boolean ok = Bukkit.getScheduler().callSyncMethod(plugin, () -> executeAction(targetValue, "kick", "Kicked by console.")).get(5, TimeUnit.SECONDS);
            if (ok) {
                ctx.json(Map.of("success", true));
            } else {
                // The kick branch returns false only when the target is not online, hence 404.
                ctx.status(404).json(Map.of("error", "Player not found"));
            }
        });
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        sessionJoinMillis.put(event.getPlayer().getUniqueId(), System.currentTimeMillis());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        sessionJoinMillis.remove(event.getPlayer().getUniqueId());
    }

    /**
     * Used only by the online list. lastSeenEpoch is the current time because the player is
     * connected now, and the IP is taken from the live socket address.
     */
    private Map<String, Object> onlinePlayerSummary(Player player) {
        Map<String, Object> row = new HashMap<>();
        row.put("name", player.getName());
        row.put("uuid", player.getUniqueId().toString());
        row.put("ip", player.getAddress() != null ? player.getAddress().getAddress().getHostAddress() : "Unknown");
        row.put("ping", player.getPing());
        row.put("online", true);
        row.put("op", player.isOp());
        row.put("banned", player.isBanned());
        row.put("whitelisted", player.isWhitelisted());
        row.put("firstPlayed", player.getFirstPlayed());
        row.put("lastPlayed", player.getLastPlayed());
        row.put("sessionSeconds", sessionSeconds(player.getUniqueId()));
        row.put("lastSeenEpoch", System.currentTimeMillis());
        return row;
    }

    /**
     * Used for the paged listing. ip "-", ping -1 and sessionSeconds 0 are placeholders even when
     * the player is online. lastSeenEpoch is the last-played time, which drives the listing's
     * secondary sort.
     */
    private Map<String, Object> offlinePlayerSummary(OfflinePlayer player) {
        Map<String, Object> row = new HashMap<>();
        row.put("name", player.getName() != null ? player.getName() : "Unknown");
        row.put("uuid", player.getUniqueId().toString());
        row.put("ip", "-");
        row.put("ping", -1);
        row.put("online", player.isOnline());
        row.put("op", player.isOp());
        row.put("banned", player.isBanned());
        row.put("whitelisted", player.isWhitelisted());
        row.put("firstPlayed", player.getFirstPlayed());
        row.put("lastPlayed", player.getLastPlayed());
        row.put("sessionSeconds", 0L);
        row.put("lastSeenEpoch", player.getLastPlayed());
        return row;
    }

    /**
     * Live fields (IP, ping, session length) are filled only when the player is connected;
     * otherwise "Unknown", -1 and 0 are used. Unlike the summaries, the map carries no
     * lastSeenEpoch.
     */
    private Map<String, Object> playerDetails(OfflinePlayer player) {
        Map<String, Object> data = new HashMap<>();
        Player online = player.getPlayer();
        String ip = "Unknown";
        if (online != null && online.getAddress() != null) {
            InetAddress address = online.getAddress().getAddress();
            ip = address != null ? address.getHostAddress() : "Unknown";
        }
        data.put("name", player.getName() != null ? player.getName() : "Unknown");
        data.put("uuid", player.getUniqueId().toString());
        data.put("online", player.isOnline());
        data.put("ip", ip);
        data.put("ping", online != null ? online.getPing() : -1);
        data.put("op", player.isOp());
        data.put("banned", player.isBanned());
        data.put("whitelisted", player.isWhitelisted());
        data.put("firstPlayed", player.getFirstPlayed());
        data.put("lastPlayed", player.getLastPlayed());
        data.put("sessionSeconds", online != null ? sessionSeconds(online.getUniqueId()) : 0L);
        return data;
    }

    /**
     * Tries an exact online name first, then a UUID string, then a cached player by name, which
     * never makes a web request; null when the name is not cached.
     */
    private OfflinePlayer resolvePlayer(String id) {
        Player onlineByName = Bukkit.getPlayerExact(id);
        if (onlineByName != null) return onlineByName;
        try {
            // A string that is not a UUID makes fromString throw IllegalArgumentException, which
            // moves the lookup on to the cached-name step.
            UUID uuid = UUID.fromString(id);
            return Bukkit.getOfflinePlayer(uuid);
        } catch (IllegalArgumentException ignored) {
        }
        return Bukkit.getOfflinePlayerIfCached(id);
    }

    /**
     * Whole seconds since the stored join time; integer division floors, e.g. 2500 ms gives 2.
     * Math.max keeps the result at 0 or above if the clock moves backwards.
     */
    private long sessionSeconds(UUID uuid) {
        Long joinedAt = sessionJoinMillis.get(uuid);
        if (joinedAt == null) return 0L;
        return Math.max(0L, (System.currentTimeMillis() - joinedAt) / 1000L);
    }

    /**
     * Runs on the main server thread through callSyncMethod in both action routes. online is the
     * connected player behind the resolved target, or an exact-name lookup when resolution failed.
     * The boolean result drives the caller's success or error response.
     */
    private boolean executeAction(String victim, String action, String reason) {
        OfflinePlayer offline = resolvePlayer(victim);
        Player online = offline != null ? offline.getPlayer() : Bukkit.getPlayerExact(victim);

        switch (action) {
            case "kick" -> {
                if (online == null) return false;
                online.kick(Component.text(reason));
                return true;
            }
            // A name ban is added even when the target is unresolved, using the raw input as the
            // name; a null expiry makes it permanent, and "Quartz" is recorded as the source. A
            // connected target is kicked with the same reason, and the branch always reports
            // success.
            case "ban" -> {
                String name = offline != null && offline.getName() != null ? offline.getName() : victim;
                Bukkit.getBanList(BanList.Type.NAME).addBan(name, reason, null, "Quartz");
                if (online != null) {
                    online.kick(Component.text(reason));
                }
                return true;
            }
            case "ipban" -> {
                // The IP is read from the live connection, so an offline player cannot be
                // IP-banned here.
                if (online == null || online.getAddress() == null || online.getAddress().getAddress() == null) return false;
                String ip = online.getAddress().getAddress().getHostAddress();
                Bukkit.getBanList(BanList.Type.IP).addBan(ip, reason, null, "Quartz");
                online.kick(Component.text(reason));
                return true;
            }
            case "op" -> {
                // op and deop need a resolved player, since they set the flag on the player object
                // directly.
                if (offline == null) return false;
                offline.setOp(true);
                return true;
            }
            case "deop" -> {
                if (offline == null) return false;
                offline.setOp(false);
                return true;
            }
            case "whitelist" -> {
                // Runs the console whitelist command and also sets the flag directly when a player
                // object exists. Success means the command was dispatched or the flag now reads
                // true.
                String targetName = extractPlayerName(victim, offline);
                if (targetName == null) return false;
                boolean commandOk = Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "whitelist add " + targetName);
                if (offline != null) {
                    offline.setWhitelisted(true);
                }
                return commandOk || (offline != null && offline.isWhitelisted());
            }
            case "unwhitelist" -> {
                String targetName = extractPlayerName(victim, offline);
                if (targetName == null) return false;
                boolean commandOk = Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "whitelist remove " + targetName);
                if (offline != null) {
                    offline.setWhitelisted(false);
                }
                return commandOk || (offline != null && !offline.isWhitelisted());
            }
            case "unban" -> {
                // Pardons the name; an IP ban is lifted too when the player is connected and their
                // address is known.
                if (offline == null) return false;
                String name = offline.getName() != null ? offline.getName() : victim;
                Bukkit.getBanList(BanList.Type.NAME).pardon(name);
                if (online != null && online.getAddress() != null && online.getAddress().getAddress() != null) {
                    String ip = online.getAddress().getAddress().getHostAddress();
                    Bukkit.getBanList(BanList.Type.IP).pardon(ip);
                }
                return true;
            }
            default -> {
                // Unknown action names report failure, which the action route turns into 400.
                return false;
            }
        }
    }

    /**
     * Null, blank, non-numeric or out-of-range text returns the fallback; Integer.parseInt also
     * rejects surrounding spaces, so " 5" gives the fallback rather than 5.
     */
    private int parseIntOrDefault(String raw, int fallback) {
        if (raw == null || raw.isBlank()) return fallback;
        try {
            return Integer.parseInt(raw);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Prefers the stored name. Otherwise the raw input is accepted only if it is 1 to 16 letters,
     * digits or underscores, e.g. "Steve_1" passes while "a b" gives null. This keeps other text
     * out of the console command built from the result.
     */
    private String extractPlayerName(String rawInput, OfflinePlayer offline) {
        if (offline != null && offline.getName() != null && !offline.getName().isBlank()) {
            return offline.getName();
        }
        if (rawInput != null && rawInput.matches("^[A-Za-z0-9_]{1,16}$")) {
            return rawInput;
        }
        return null;
    }
}
