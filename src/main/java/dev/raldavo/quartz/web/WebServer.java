/*
 * Builds and runs the dashboard's embedded Javalin server. start copies the bundled page files
 * into the plugin data folder and serves them as static files. It then attaches the console, file,
 * Modrinth and player APIs, which register their own routes in their constructors, adds the auth
 * and metrics routes, and starts listening. One AuthManager is shared by all of them, so tokens
 * issued at login are checked by the same object everywhere. stop shuts the console API down
 * before the HTTP server and clears both references.
 */
package dev.raldavo.quartz.web;

import com.fasterxml.jackson.databind.ObjectMapper;

import dev.raldavo.quartz.QuartzPlugin;

import io.javalin.Javalin;
import io.javalin.http.staticfiles.Location;

import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;

public class WebServer {

    private final QuartzPlugin plugin;
    private Javalin app;
    private final AuthManager auth;
    /**
     * Kept so stop can shut it down; the other API objects are not kept after construction.
     */
    private ConsoleAPI consoleApi;

    public WebServer(QuartzPlugin plugin) {
        this.plugin = plugin;
        this.auth = new AuthManager(plugin);
    }

    public void start(int port) {
        // Runs on every start with REPLACE_EXISTING, so any changes to these files in the data
        // folder are overwritten each time.
        Path webDir = ensureWebAssets();

        app = Javalin.create(config -> {
            config.staticFiles.add(webDir.toString(), Location.EXTERNAL);
            config.router.apiBuilder(() -> {
            });
        });

        // Catch-all for route handlers that throw, such as a kick that times out: the message is
        // logged and the client gets a plain-text 500.
        app.exception(Exception.class, (e, ctx) -> {
            plugin.getLogger().severe(String.format("Web error: %s", e.getMessage()));
            ctx.status(500).result("Internal Server Error");
        });

        // Every API must be built before app.start so that its routes exist when the server begins
        // serving.
        consoleApi = new ConsoleAPI(plugin, app, auth);
        new FileAPI(plugin, app, auth);
        new ModrinthAPI(plugin, app, auth);
        new PlayerAPI(plugin, app, auth);

        setupRoutes();

        app.start(port);
    }

    private Path ensureWebAssets() {
        Path webDir = plugin.getDataFolder().toPath().resolve("web");
        try {
            Files.createDirectories(webDir);
            copyBundledResource("web/index.html", webDir.resolve("index.html"));
            copyBundledResource("web/style.css", webDir.resolve("style.css"));
            copyBundledResource("web/app.js", webDir.resolve("app.js"));
            return webDir;
        } catch (Exception e) {
            // Any I/O failure or missing resource is rethrown unchecked, which aborts start before
            // the server is created.
            throw new RuntimeException("Failed to prepare web assets", e);
        }
    }

    private void copyBundledResource(String resourcePath, Path target) throws Exception {
        // getResource gives null when the path is not packaged in the plugin; try-with-resources
        // skips closing a null stream, so the explicit check below is what reports the problem.
        try (InputStream input = plugin.getResource(resourcePath)) {
            if (input == null) {
                throw new IllegalStateException("Missing bundled resource: " + resourcePath);
            }
            Files.copy(input, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private void setupRoutes() {
        app.post("/api/auth/login", ctx -> {
            // The password comes from a form field, or from a JSON body when the field is absent;
            // a body that fails to parse leaves it null for verifyAdminPassword.
            String pass = ctx.formParam("password");
            if (pass == null) {
                try {
                    ObjectMapper mapper = new ObjectMapper();
                    Map<String, String> body = mapper.readValue(ctx.body(), Map.class);
                    pass = body.get("password");
                } catch (Exception ignored) {
                }
            }
            if (plugin.verifyAdminPassword(pass)) {
                boolean requiresPasswordChange = plugin.isPasswordChangeRequired();
                String token = auth.generateToken("admin", requiresPasswordChange);
                // The cookie lives 86400 seconds, one day; the token is also returned in the body,
                // and the password-change flag is recorded in it.
                ctx.cookie("SESSIONToken", token, 86400);
                ctx.json(Map.of(
                    "success", true,
                    "token", token,
                    "requiresPasswordChange", requiresPasswordChange
                ));
            } else {
                ctx.status(401).json(Map.of("success", false, "error", "Invalid password"));
            }
        });

        app.post("/api/auth/change-password", ctx -> {
            // Uses the two-argument check, as the verify route does, unlike the feature routes,
            // which call the one-argument form.
            if (!auth.verifyContext(ctx, true)) {
                ctx.status(401).json(Map.of("success", false, "error", "Unauthorized"));
                return;
            }

            String newPassword = ctx.formParam("newPassword");
            if (newPassword == null) {
                try {
                    ObjectMapper mapper = new ObjectMapper();
                    Map<String, String> body = mapper.readValue(ctx.body(), Map.class);
                    newPassword = body.get("newPassword");
                } catch (Exception ignored) {
                }
            }

            if (newPassword == null || newPassword.isBlank()) {
                ctx.status(400).json(Map.of("success", false, "error", "New password is required"));
                return;
            }

            try {
                plugin.updateAdminPassword(newPassword);
            } catch (IllegalArgumentException e) {
                ctx.status(400).json(Map.of("success", false, "error", e.getMessage()));
                return;
            }

            // A new token with the change flag cleared replaces the cookie once the password has
            // been updated.
            String freshToken = auth.generateToken("admin", false);
            ctx.cookie("SESSIONToken", freshToken, 86400);
            ctx.json(Map.of("success", true, "token", freshToken));
        });

        app.post("/api/auth/logout", ctx -> {
            // Only overwrites the cookie with an empty value and a max age of 0.
            ctx.cookie("SESSIONToken", "", 0);
            ctx.json(Map.of("success", true));
        });

        app.get("/api/auth/verify", ctx -> {
            if (auth.verifyContext(ctx, true)) {
                String token = auth.extractToken(ctx);
                // A change is still required if either the token carries the flag or the plugin
                // reports one is pending.
                boolean requiresPasswordChange = auth.isPasswordResetRequired(token) || plugin.isPasswordChangeRequired();
                ctx.json(Map.of("success", true, "requiresPasswordChange", requiresPasswordChange));
            } else {
                ctx.status(401).json(Map.of("success", false));
            }
        });

        app.get("/api/metrics", ctx -> {
            if (!auth.verifyContext(ctx)) {
                // Replies with plain text, unlike the JSON 401 bodies of the other routes.
                ctx.status(401).result("Unauthorized");
                return;
            }

            double[] tps = Bukkit.getServer().getTPS();
            // Heap in use is allocated minus free, in MiB; e.g. 2048 MiB allocated with 512 MiB
            // free gives 1536. ramTotal is the maximum heap, not the currently allocated heap.
            long ramUsed = (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024 / 1024;
            long ramTotal = Runtime.getRuntime().maxMemory() / 1024 / 1024;
            String softwareName = Bukkit.getName();
            String softwareVersion = Bukkit.getBukkitVersion();
            String minecraftVersion = Bukkit.getMinecraftVersion();
            int serverPort = Bukkit.getPort();
            long serverStartEpochMs = ManagementFactory.getRuntimeMXBean().getStartTime();
            long uptimeSeconds = Math.max(0L, (System.currentTimeMillis() - serverStartEpochMs) / 1000L);
            double cpuPercent = 0.0;
            OperatingSystemMXBean baseMxBean = ManagementFactory.getOperatingSystemMXBean();
            if (baseMxBean instanceof com.sun.management.OperatingSystemMXBean sunMxBean) {
                double load = sunMxBean.getProcessCpuLoad();
                // getProcessCpuLoad returns a negative value when no reading is available and
                // otherwise a 0-to-1 fraction, so 0.37 becomes 37.0; with no reading, or on a JVM
                // without this bean, the value stays 0.0.
                if (load >= 0) {
                    cpuPercent = Math.min(100.0, load * 100.0);
                }
            }

            Map<String, Object> payload = new HashMap<>();
            // getTPS gives 1, 5 and 15 minute averages in that order. Each is capped at 20, and
            // both tps and tps1m carry the 1-minute value.
            payload.put("tps", Math.min(20.0, tps[0]));
            payload.put("tps1m", Math.min(20.0, tps[0]));
            payload.put("tps5m", Math.min(20.0, tps[1]));
            payload.put("tps15m", Math.min(20.0, tps[2]));
            payload.put("players", Bukkit.getOnlinePlayers().size());
            payload.put("maxPlayers", Bukkit.getMaxPlayers());
            payload.put("ramUsed", ramUsed);
            payload.put("ramTotal", ramTotal);
            // Guarded so a zero maximum heap yields 0.0 instead of dividing by zero.
            payload.put("ramPercent", ramTotal > 0 ? Math.min(100.0, (ramUsed * 100.0) / ramTotal) : 0.0);
            payload.put("cpuLoad", cpuPercent);
            payload.put("serverStartEpochMs", serverStartEpochMs);
            payload.put("uptimeSeconds", uptimeSeconds);
            payload.put("softwareName", softwareName);
            payload.put("softwareVersion", softwareVersion);
            payload.put("minecraftVersion", minecraftVersion);
            payload.put("serverPort", serverPort);
            ctx.json(payload);
        });
    }

    /**
     * Safe to call before start or twice: each reference is checked and then nulled.
     */
    public void stop() {
        if (consoleApi != null) {
            consoleApi.shutdown();
            consoleApi = null;
        }
        if (app != null) {
            app.stop();
            app = null;
        }
    }
}
