/*
 * Serves an authenticated plugin-management HTTP API on a Javalin app: it lists jars in the
 * server's plugins folder, relays Modrinth search and project queries, and installs, updates or
 * removes plugin jars. Every route first checks the request with AuthManager and answers 401 when
 * that fails. Listing reads each jar's plugin.yml and matches it to a Modrinth project, either by
 * a remembered project id or by a scored name search. It then compares the jar's version with the
 * newest compatible release. Installing fetches versions filtered to the server's game version and
 * Bukkit-family loaders, hashes the chosen file while streaming it to a temp file, then moves it
 * into the plugins folder. A JSON install index in the data folder maps jar names to project and
 * version ids, and remote lookups are cached for ten minutes.
 */
package dev.raldavo.quartz.web;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import dev.raldavo.quartz.QuartzPlugin;

import io.javalin.Javalin;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;

public class ModrinthAPI {

    /**
     * Sent as the User-Agent header on every outbound request, including the relayed searches and
     * the jar downloads.
     */
    private static final String USER_AGENT = "raldavo/Quartz";
    /**
     * Ten minutes in milliseconds: 10 × 60 × 1000 = 600000. Both lookup caches use it, and a
     * cached null from an empty or rejected lookup lasts just as long as a real hit.
     */
    private static final long CACHE_TTL_MS = 10 * 60 * 1000;
    /**
     * Jackson type tokens that keep generic parameters at runtime; they read request bodies,
     * single API objects and API arrays respectively.
     */
    private static final TypeReference<Map<String, String>> STRING_MAP_TYPE = new TypeReference<>() {};
    private static final TypeReference<Map<String, Object>> OBJECT_MAP_TYPE = new TypeReference<>() {};
    private static final TypeReference<List<Map<String, Object>>> LIST_OBJECT_MAP_TYPE = new TypeReference<>() {};

    private final QuartzPlugin plugin;
    private final Javalin app;
    private final AuthManager auth;
    private final HttpClient client;
    private final ObjectMapper mapper;
    /**
     * modrinth-install-index.json inside the plugin data folder, fixed once by the constructor.
     */
    private final Path installIndexPath;
    /**
     * Base of every API request, from modrinth.api-url. Download URLs come from the version data.
     */
    private final String apiUrl;
    /**
     * Guards loading, replacing and writing the install index; edits to the returned index's files
     * map happen outside this lock.
     */
    private final Object installIndexLock = new Object();

    /**
     * Lazily loaded by getInstallIndex and replaced on every successful save; null until first
     * use. Callers receive this same instance, so changes they make are visible to later callers
     * even before a save.
     */
    private InstallIndex installIndexCache;
    /**
     * Holds two kinds of keys: the normalizeKey form of a plugin name for search matches, and
     * "id:" plus a project id for direct fetches. Normalized names contain only a-z and 0-9, so
     * they can never begin with "id:" and the two kinds never collide.
     */
    private final ConcurrentMap<String, CachedValue<ModrinthProjectSummary>> projectLookupCache = new ConcurrentHashMap<>();
    /**
     * Keyed by projectId@gameVersion, so the same project checked under a different server version
     * gets its own entry.
     */
    private final ConcurrentMap<String, CachedValue<ModrinthVersionInfo>> latestVersionCache = new ConcurrentHashMap<>();

    /**
     * Routes are registered last, after the HTTP client, mapper, index path and API base are set,
     * because the handlers read all of them.
     */
    public ModrinthAPI(QuartzPlugin plugin, Javalin app, AuthManager auth) {
        this.plugin = plugin;
        this.app = app;
        this.auth = auth;
        this.client = HttpClient.newHttpClient();
        this.mapper = new ObjectMapper();
        this.installIndexPath = plugin.getDataFolder().toPath().resolve("modrinth-install-index.json");
        this.apiUrl = plugin.getConfig().getString("modrinth.api-url", "https://api.modrinth.com");
        setupRoutes();
    }

    /**
     * Registers seven routes. Each handler answers 401 and stops before any work when AuthManager
     * rejects the context. Outbound calls use the blocking HttpClient.send, so the handling thread
     * waits for the upstream reply.
     */
    private void setupRoutes() {
        app.get("/api/mods/list", ctx -> {
            if (!auth.verifyContext(ctx)) {
                ctx.status(401).json(Map.of("error", "Unauthorized"));
                return;
            }

            // q is optional; a null or blank value lists every jar.
            String query = ctx.queryParam("q");
            List<Map<String, Object>> installed = collectInstalledPlugins(query, true);
            ctx.json(installed);
        });

        app.get("/api/mods/search", ctx -> {
            if (!auth.verifyContext(ctx)) {
                ctx.status(401).json(Map.of("error", "Unauthorized"));
                return;
            }
            String query = ctx.queryParam("q");
            String version = currentServerVersion();
            // A non-blank query is ranked by relevance; an empty one falls back to most-downloaded
            // order.
            String index = (query != null && !query.isBlank()) ? "relevance" : "downloads";
            // The facets value is a JSON array of arrays with brackets and quotes percent-encoded
            // as %5B and %22, each % doubled for String.format. The first inner array lists the
            // four loader categories, the second the current game version. A null query is sent as
            // an empty string.
            String url = String.format(
                    apiUrl + "/v2/search?query=%s&index=%s&limit=36&facets=[%%5B%%22categories:paper%%22,%%22categories:spigot%%22,%%22categories:bukkit%%22,%%22categories:purpur%%22%%5D,%%5B%%22versions:%s%%22%%5D]",
                    URLEncoder.encode(query != null ? query : "", StandardCharsets.UTF_8),
                    index,
                    version);

            try {
                HttpRequest req = HttpRequest.newBuilder().uri(URI.create(url)).header("User-Agent", USER_AGENT).build();
                HttpResponse<String> res = client.send(req, HttpResponse.BodyHandlers.ofString());
                // The upstream JSON body is relayed unchanged; only a thrown exception, such as a
                // network failure or an invalid URI, turns into the 500 reply.
                ctx.result(res.body()).contentType("application/json");
            } catch (Exception e) {
                ctx.status(500).json(Map.of("error", "Search failed"));
            }
        });

        app.get("/api/mods/top", ctx -> {
            if (!auth.verifyContext(ctx)) {
                ctx.status(401).json(Map.of("error", "Unauthorized"));
                return;
            }
            // Equivalent to /search without text: fixed downloads order with the same loader and
            // version facets.
            String version = currentServerVersion();
            String url = String.format(
                    apiUrl + "/v2/search?index=downloads&limit=36&facets=[%%5B%%22categories:paper%%22,%%22categories:spigot%%22,%%22categories:bukkit%%22,%%22categories:purpur%%22%%5D,%%5B%%22versions:%s%%22%%5D]",
                    version);

            try {
                HttpRequest req = HttpRequest.newBuilder().uri(URI.create(url)).header("User-Agent", USER_AGENT).build();
                HttpResponse<String> res = client.send(req, HttpResponse.BodyHandlers.ofString());
                ctx.result(res.body()).contentType("application/json");
            } catch (Exception e) {
                ctx.status(500).json(Map.of("error", "Top plugins fetch failed"));
            }
        });

        app.get("/api/mods/project/{id}", ctx -> {
            if (!auth.verifyContext(ctx)) {
                ctx.status(401).json(Map.of("error", "Unauthorized"));
                return;
            }

            String id = ctx.pathParam("id");
            try {
                // The id is placed into the path as received, and the project JSON is relayed
                // unchanged.
                String url = String.format(apiUrl + "/v2/project/%s", id);
                HttpRequest req = HttpRequest.newBuilder().uri(URI.create(url)).header("User-Agent", USER_AGENT).build();
                HttpResponse<String> res = client.send(req, HttpResponse.BodyHandlers.ofString());
                ctx.result(res.body()).contentType("application/json");
            } catch (Exception e) {
                ctx.status(500).json(Map.of("error", "Failed to fetch project"));
            }
        });

        app.get("/api/mods/project/{id}/versions", ctx -> {
            if (!auth.verifyContext(ctx)) {
                ctx.status(401).json(Map.of("error", "Unauthorized"));
                return;
            }

            String id = ctx.pathParam("id");
            try {
                // fetchProjectVersions catches its own failures and returns an empty list, so an
                // upstream error here usually yields {"items": []} rather than reaching the 500
                // branch.
                List<ModrinthVersionInfo> versions = fetchProjectVersions(id);
                // Only display fields go to the client; download URL and hashes stay server-side
                // and are looked up again by version id at install time.
                List<Map<String, Object>> payload = versions.stream().map(version -> {
                    Map<String, Object> row = new HashMap<>();
                    row.put("id", version.versionId);
                    row.put("versionNumber", version.versionNumber);
                    row.put("name", version.name);
                    row.put("published", version.published);
                    row.put("fileName", version.fileName);
                    return row;
                }).collect(Collectors.toList());
                ctx.json(Map.of("items", payload));
            } catch (Exception e) {
                ctx.status(500).json(Map.of("error", "Failed to fetch versions"));
            }
        });

        app.post("/api/mods/install", ctx -> {
            if (!auth.verifyContext(ctx)) {
                ctx.status(401).json(Map.of("error", "Unauthorized"));
                return;
            }

            try {
                // Body is a flat JSON object of strings. projectId is required, and versionId
                // picks a specific release, with blank meaning the first compatible one.
                // replaceFileName names a jar to replace when no installed jar is already linked
                // to the project. A body that does not parse this way makes Jackson throw, which
                // lands in the 500 branch.
                Map<String, String> body = mapper.readValue(ctx.body(), STRING_MAP_TYPE);
                String projectId = body.get("projectId");
                String versionId = body.get("versionId");
                String replaceFileName = body.get("replaceFileName");

                if (projectId == null || projectId.isBlank()) {
                    ctx.status(400).json(Map.of("error", "Missing projectId"));
                    return;
                }

                // restartRequired is true for every outcome, including already-installed.
                InstallOutcome outcome = installProjectVersion(projectId, versionId, replaceFileName);
                ctx.json(Map.of(
                        "success", true,
                        "status", outcome.status,
                        "fileName", outcome.fileName,
                        "message", outcome.message,
                        "restartRequired", true
                ));
            } catch (IllegalArgumentException e) {
                // IllegalArgumentException carries the reasons raised by installProjectVersion and
                // maps to 400. These reasons are: no compatible version, unknown versionId, bad
                // target path, a failing download status, or a hash mismatch. Anything else, such
                // as an I/O error while writing, maps to 500.
                ctx.status(400).json(Map.of("error", e.getMessage()));
            } catch (Exception e) {
                ctx.status(500).json(Map.of("error", e.getMessage()));
            }
        });

        app.post("/api/mods/uninstall", ctx -> {
            if (!auth.verifyContext(ctx)) {
                ctx.status(401).json(Map.of("error", "Unauthorized"));
                return;
            }

            // The name may come as a form field or, failing that, as name in a JSON body; a body
            // that does not parse is ignored and leaves the name null, which the next check
            // rejects with 400.
            String filename = ctx.formParam("name");
            if (filename == null) {
                try {
                    Map<String, String> body = mapper.readValue(ctx.body(), STRING_MAP_TYPE);
                    filename = body.get("name");
                } catch (Exception e) {
                }
            }

            // Rejects blank names, any path separator, and names not ending in the lowercase
            // suffix .jar.
            if (filename == null || filename.isBlank() || filename.contains("/") || filename.contains("\\") || !filename.endsWith(".jar")) {
                ctx.status(400).json(Map.of("error", "Invalid plugin file name"));
                return;
            }

            File pluginsFolder = new File(plugin.getServer().getWorldContainer(), "plugins");
            // Normalizing resolves segments such as ..; the startsWith test then confirms the
            // result still lies inside the plugins folder, a second guard after the separator
            // check.
            Path pluginPath = new File(pluginsFolder, filename).toPath().normalize();
            if (!pluginPath.startsWith(pluginsFolder.toPath().normalize())) {
                ctx.status(400).json(Map.of("error", "Invalid plugin path"));
                return;
            }

            try {
                if (!Files.exists(pluginPath)) {
                    ctx.status(404).json(Map.of("error", "Plugin file not found"));
                    return;
                }

                // The file is deleted before its record is removed, so a failed delete goes to the
                // 500 branch and keeps the record.
                Files.delete(pluginPath);
                removeInstallRecord(filename);
                ctx.json(Map.of("success", true, "restartRequired", true));
            } catch (Exception e) {
                ctx.status(500).json(Map.of("error", "Unable to remove plugin file: " + e.getMessage()));
            }
        });
    }

    /**
     * Builds one row per .jar file in the plugins folder, sorted by plugin name ignoring case.
     * With includeRemote set, each jar is matched to a project and compared with its newest
     * compatible version. On a cold cache that can mean several network calls per jar. New project
     * links are written into the install index, which is saved once after the loop even when
     * nothing changed.
     */
    private List<Map<String, Object>> collectInstalledPlugins(String query, boolean includeRemote) {
        File pluginsFolder = new File(plugin.getServer().getWorldContainer(), "plugins");
        // Creating the folder lets a fresh server list nothing instead of failing; listFiles can
        // still return null on an I/O error, handled below.
        if (!pluginsFolder.exists()) pluginsFolder.mkdirs();

        File[] files = pluginsFolder.listFiles(file -> file.isFile()
                && file.getName().toLowerCase(Locale.ROOT).endsWith(".jar"));

        // Returns an immutable empty list early; the index is neither pruned nor saved in this
        // case.
        if (files == null || files.length == 0) {
            return List.of();
        }

        InstallIndex index = getInstallIndex();
        // Drops records for jars removed outside this API before rows are built, so records for
        // removed files do not linger.
        pruneInstallIndex(index, pluginsFolder.toPath());

        List<Map<String, Object>> rows = new ArrayList<>();
        for (File file : files) {
            PluginJarMeta meta = readPluginJarMeta(file);
            Map<String, Object> row = new HashMap<>();
            row.put("fileName", file.getName());
            row.put("size", file.length());
            row.put("lastModified", file.lastModified());
            row.put("pluginName", meta.pluginName);
            row.put("pluginVersion", meta.pluginVersion);
            row.put("description", meta.description);

            InstallRecord record = index.files.get(file.getName());
            if (includeRemote) {
                // Prefers the project id stored in the index and falls back to name search only
                // when there is none or its fetch fails.
                ModrinthProjectSummary project = resolveProject(meta.pluginName, record);
                if (project != null) {
                    ModrinthVersionInfo latest = fetchLatestCompatibleVersion(project.projectId);
                    // Update detection compares plugin.yml's version text with the release's
                    // version number after normalizeVersion, not the version ids. Example:
                    // installed v1.2.3 and latest 1.2.3+build.7 both normalize to 1.2.3, so no
                    // update is flagged.
                    boolean updateAvailable = latest != null && !equalsVersion(meta.pluginVersion, latest.versionNumber);

                    Map<String, Object> modrinth = new HashMap<>();
                    modrinth.put("projectId", project.projectId);
                    modrinth.put("title", project.title);
                    // Falls back to the plugin.yml description when the project's description is
                    // blank.
                    modrinth.put("description", defaultIfBlank(project.description, meta.description));
                    modrinth.put("iconUrl", project.iconUrl);
                    modrinth.put("latestVersion", latest != null ? latest.versionNumber : null);
                    modrinth.put("latestVersionId", latest != null ? latest.versionId : null);
                    modrinth.put("installedVersionId", record != null ? record.versionId : null);
                    modrinth.put("updateAvailable", updateAvailable);
                    row.put("modrinth", modrinth);

                    // Links a jar to the project found for it only when no record exists or the
                    // stored project differs. The previous versionId is kept because name matching
                    // cannot tell which release the jar came from, and versionNumber is taken from
                    // plugin.yml.
                    if (record == null || !Objects.equals(record.projectId, project.projectId)) {
                        InstallRecord linked = new InstallRecord();
                        linked.projectId = project.projectId;
                        linked.versionId = record != null ? record.versionId : null;
                        linked.versionNumber = meta.pluginVersion;
                        index.files.put(file.getName(), linked);
                    }
                }
            }

            rows.add(row);
        }

        saveInstallIndex(index);

        // Filtering runs after all rows, remote lookups included, are built. It is a
        // case-insensitive substring test on file name, plugin name or description; for example
        // q=Edit matches WorldEdit.jar.
        if (query != null && !query.isBlank()) {
            String needle = query.trim().toLowerCase(Locale.ROOT);
            rows = rows.stream().filter(row -> {
                String fileName = asString(row.get("fileName")).toLowerCase(Locale.ROOT);
                String pluginName = asString(row.get("pluginName")).toLowerCase(Locale.ROOT);
                String description = asString(row.get("description")).toLowerCase(Locale.ROOT);
                return fileName.contains(needle) || pluginName.contains(needle) || description.contains(needle);
            }).collect(Collectors.toList());
        }

        rows.sort(Comparator.comparing(row -> asString(row.get("pluginName")), String.CASE_INSENSITIVE_ORDER));
        return rows;
    }

    /**
     * Installs or updates one project in a fixed order. It picks the release, finds any existing
     * jar for the same project, and stops if that jar's version already matches. Otherwise it
     * downloads and verifies into a temp file, moves it into place, then removes the old jar and
     * writes the new index record. A failure before the move leaves the installed jars as they
     * were.
     */
    private InstallOutcome installProjectVersion(String projectId, String versionId, String replaceFileName) throws Exception {
        List<ModrinthVersionInfo> versions = fetchProjectVersions(projectId);
        // fetchProjectVersions also returns an empty list on network or parse errors, so those
        // failures produce this same message.
        if (versions.isEmpty()) {
            throw new IllegalArgumentException("No compatible version found for this server version");
        }

        ModrinthVersionInfo selected;
        if (versionId != null && !versionId.isBlank()) {
            selected = versions.stream()
                    .filter(version -> version.versionId.equals(versionId))
                    .findFirst()
                    .orElse(null);
            if (selected == null) {
                throw new IllegalArgumentException("Selected version is not available for this server");
            }
        } else {
            // With no versionId, the first entry of the returned list is used, the same choice
            // fetchLatestCompatibleVersion makes.
            selected = versions.get(0);
        }

        // A full listing with remote lookups is built here. An install can therefore trigger
        // project searches for every other jar, and when any jars exist it also saves links found
        // along the way.
        List<Map<String, Object>> installed = collectInstalledPlugins(null, true);
        // A jar already linked to this project wins; only when none is found does replaceFileName
        // name the jar to replace.
        Map<String, Object> installedMatch = installed.stream()
                .filter(row -> {
                    Object modrinthObj = row.get("modrinth");
                    if (modrinthObj instanceof Map<?, ?> modrinth) {
                        return projectId.equals(asString(modrinth.get("projectId")));
                    }
                    return false;
                })
                .findFirst()
                .orElse(null);

        if (installedMatch == null && replaceFileName != null && !replaceFileName.isBlank()) {
            installedMatch = installed.stream()
                    .filter(row -> replaceFileName.equals(asString(row.get("fileName"))))
                    .findFirst()
                    .orElse(null);
        }

        if (installedMatch != null) {
            String installedVersion = asString(installedMatch.get("pluginVersion"));
            // Uses the same normalization as the listing; a blank installed version never counts
            // as equal, so the install proceeds to download.
            if (equalsVersion(installedVersion, selected.versionNumber)) {
                String fileName = asString(installedMatch.get("fileName"));
                return new InstallOutcome("already-installed", fileName, "Plugin is already installed at this version");
            }
        }

        File pluginsFolder = new File(plugin.getServer().getWorldContainer(), "plugins");
        if (!pluginsFolder.exists()) pluginsFolder.mkdirs();
        // selected.fileName comes from the version data; normalizing and checking startsWith keeps
        // a name containing .. or separators from resolving outside the plugins folder.
        Path targetPath = pluginsFolder.toPath().resolve(selected.fileName).normalize();
        if (!targetPath.startsWith(pluginsFolder.toPath().normalize())) {
            throw new IllegalArgumentException("Invalid target file path");
        }

        // The temp file sits in the data folder, so a partial or rejected download never appears
        // as a .jar in the plugins folder.
        Path tempFile = Files.createTempFile(plugin.getDataFolder().toPath(), "modrinth-download-", ".jar");
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(selected.downloadUrl))
                    .header("User-Agent", USER_AGENT)
                    .build();
            HttpResponse<InputStream> response = client.send(request, HttpResponse.BodyHandlers.ofInputStream());
            // Error statuses become IllegalArgumentException, reported by the install route as
            // 400; the body stream is closed first because ofInputStream leaves it open.
            if (response.statusCode() >= 400) {
                response.body().close();
                throw new IllegalArgumentException("Modrinth download failed with status " + response.statusCode());
            }
            // SHA-512 is used whenever present, otherwise SHA-1. If both are blank the digest is
            // still computed but the comparison below is skipped.
            boolean useSha512 = !selected.sha512.isBlank();
            String expectedHash = useSha512 ? selected.sha512 : selected.sha1;
            MessageDigest digest = MessageDigest.getInstance(useSha512 ? "SHA-512" : "SHA-1");
            // DigestInputStream updates the digest as Files.copy reads, so the hash covers exactly
            // the bytes written without a second pass over the file.
            try (InputStream stream = new DigestInputStream(response.body(), digest)) {
                Files.copy(stream, tempFile, StandardCopyOption.REPLACE_EXISTING);
            }
            if (!expectedHash.isBlank()
                    && !HexFormat.of().formatHex(digest.digest()).equalsIgnoreCase(expectedHash.trim())) {
                throw new IllegalArgumentException("Downloaded file does not match the hash published by Modrinth");
            }

            // REPLACE_EXISTING overwrites a jar of the same name, which is how an update with an
            // unchanged file name replaces the old file.
            Files.move(tempFile, targetPath, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move the temp path no longer exists and this does nothing; on any
            // failure it removes the partial download.
            Files.deleteIfExists(tempFile);
        }

        // The previously installed jar is deleted and its index record dropped only once the new
        // jar is in place, so a failed download or hash check leaves it installed.
        if (installedMatch != null) {
            String previousFileName = asString(installedMatch.get("fileName"));
            // Skipped when the new file has the same name, because the move already overwrote it
            // and deleting here would remove the new jar.
            if (!previousFileName.isBlank() && !previousFileName.equals(selected.fileName)) {
                Path previousPath = pluginsFolder.toPath().resolve(previousFileName).normalize();
                if (Files.exists(previousPath) && previousPath.startsWith(pluginsFolder.toPath().normalize())) {
                    Files.delete(previousPath);
                }
                removeInstallRecord(previousFileName);
            }
        }

        // Fetched again after removeInstallRecord, which may have saved, so the new record goes
        // into the current shared index.
        InstallIndex index = getInstallIndex();
        InstallRecord record = new InstallRecord();
        record.projectId = projectId;
        record.versionId = selected.versionId;
        record.versionNumber = selected.versionNumber;
        index.files.put(selected.fileName, record);
        saveInstallIndex(index);

        // A non-null installedMatch means an existing jar was found by project or by
        // replaceFileName, which decides between installed and updated.
        String status = installedMatch == null ? "installed" : "updated";
        String message = installedMatch == null ? "Plugin installed successfully" : "Plugin updated successfully";
        return new InstallOutcome(status, selected.fileName, message);
    }

    /**
     * Returns null when neither the stored id nor the name search yields a project.
     */
    private ModrinthProjectSummary resolveProject(String pluginName, InstallRecord record) {
        if (record != null && record.projectId != null && !record.projectId.isBlank()) {
            ModrinthProjectSummary byId = fetchProjectSummaryById(record.projectId);
            if (byId != null) return byId;
        }

        return lookupProjectByName(pluginName);
    }

    /**
     * Matches a plugin.yml name to a project by searching up to eight hits filtered by loader
     * category and current game version, then scoring each hit. Hits and misses are both cached
     * under the normalized name for ten minutes. Exceptions are logged and not cached, so the next
     * listing retries.
     */
    private ModrinthProjectSummary lookupProjectByName(String pluginName) {
        String key = normalizeKey(pluginName);
        CachedValue<ModrinthProjectSummary> cached = projectLookupCache.get(key);
        if (cached != null && !cached.expired()) {
            return cached.value;
        }

        try {
            String version = currentServerVersion();
            String url = String.format(
                    apiUrl + "/v2/search?query=%s&index=relevance&limit=8&facets=[%%5B%%22categories:paper%%22,%%22categories:spigot%%22,%%22categories:bukkit%%22,%%22categories:purpur%%22%%5D,%%5B%%22versions:%s%%22%%5D]",
                    URLEncoder.encode(pluginName, StandardCharsets.UTF_8),
                    version);
            Map<String, Object> payload = fetchMap(url);

            List<Map<String, Object>> hits = asMapList(payload.get("hits"));
            if (hits.isEmpty()) {
                projectLookupCache.put(key, new CachedValue<>(null));
                return null;
            }

            String normalizedName = normalizeKey(pluginName);
            Map<String, Object> best = null;
            int bestScore = Integer.MIN_VALUE;

            for (Map<String, Object> hit : hits) {
                String title = asString(hit.get("title"));
                String slug = asString(hit.get("slug"));
                String normalizedTitle = normalizeKey(title);
                String normalizedSlug = normalizeKey(slug);

                // Scoring: exact normalized title +120, exact slug +100, title contained either
                // way +40, slug contained either way +30, plus one point per 100000 downloads
                // capped at 30. Example: WorldEdit against a hit titled WorldEdit, slug worldedit,
                // 5000000 downloads scores 120 + 100 + 40 + 30 + min(30, 50) = 320.
                int score = 0;
                if (normalizedTitle.equals(normalizedName)) score += 120;
                if (normalizedSlug.equals(normalizedName)) score += 100;
                if (normalizedTitle.contains(normalizedName) || normalizedName.contains(normalizedTitle)) score += 40;
                if (normalizedSlug.contains(normalizedName) || normalizedName.contains(normalizedSlug)) score += 30;
                score += Math.min(30, asInt(hit.get("downloads")) / 100000);

                // Strict greater-than keeps the earlier hit on ties, so search order breaks them.
                if (score > bestScore) {
                    bestScore = score;
                    best = hit;
                }
            }

            // Downloads alone give at most 30, so reaching 35 needs at least a containment match.
            // Example: slug containment 30 plus 500000 downloads (5 points) scores exactly 35 and
            // is accepted.
            if (best == null || bestScore < 35) {
                projectLookupCache.put(key, new CachedValue<>(null));
                return null;
            }

            ModrinthProjectSummary project = new ModrinthProjectSummary(
                    asString(best.get("project_id")),
                    asString(best.get("title")),
                    asString(best.get("description")),
                    asString(best.get("icon_url")),
                    asString(best.get("slug")));
            projectLookupCache.put(key, new CachedValue<>(project));
            return project;
        } catch (Exception e) {
            plugin.getLogger().warning("Failed Modrinth project lookup for " + pluginName + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Fetches a project directly by id and caches the summary under id: plus the id. Failures,
     * including an error status for a removed project, are logged and return null without caching,
     * so resolveProject falls back to name search.
     */
    private ModrinthProjectSummary fetchProjectSummaryById(String projectId) {
        if (projectId == null || projectId.isBlank()) return null;

        String key = "id:" + projectId;
        CachedValue<ModrinthProjectSummary> cached = projectLookupCache.get(key);
        if (cached != null && !cached.expired()) {
            return cached.value;
        }

        try {
            Map<String, Object> payload = fetchMap(apiUrl + "/v2/project/" + projectId);
            ModrinthProjectSummary project = new ModrinthProjectSummary(
                    asString(payload.get("id")),
                    asString(payload.get("title")),
                    asString(payload.get("description")),
                    asString(payload.get("icon_url")),
                    asString(payload.get("slug")));
            projectLookupCache.put(key, new CachedValue<>(project));
            return project;
        } catch (Exception e) {
            plugin.getLogger().warning("Failed Modrinth project fetch for " + projectId + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Cached per project and server version. An empty result is cached as null, so a project with
     * no compatible release is not queried again for ten minutes; since fetchProjectVersions
     * returns empty on errors too, a failure is cached the same way.
     */
    private ModrinthVersionInfo fetchLatestCompatibleVersion(String projectId) {
        String cacheKey = projectId + "@" + currentServerVersion();
        CachedValue<ModrinthVersionInfo> cached = latestVersionCache.get(cacheKey);
        if (cached != null && !cached.expired()) {
            return cached.value;
        }

        List<ModrinthVersionInfo> versions = fetchProjectVersions(projectId);
        ModrinthVersionInfo latest = versions.isEmpty() ? null : versions.get(0);
        latestVersionCache.put(cacheKey, new CachedValue<>(latest));
        return latest;
    }

    /**
     * Requests a project's versions filtered to the four Bukkit-family loaders and the current
     * game version. It keeps only entries whose primary file, or first file, has a non-blank
     * filename and url, and hashes default to empty strings when absent. Any exception is logged
     * and becomes an empty list, so callers cannot tell an error from no results.
     */
    private List<ModrinthVersionInfo> fetchProjectVersions(String projectId) {
        try {
            String version = currentServerVersion();
            // loaders and game_versions are JSON string arrays with quotes percent-encoded as %22;
            // the project id is inserted as given.
            String url = String.format(
                    apiUrl + "/v2/project/%s/version?loaders=[%%22paper%%22,%%22spigot%%22,%%22bukkit%%22,%%22purpur%%22]&game_versions=[%%22%s%%22]",
                    projectId,
                    version);
            List<Map<String, Object>> payload = fetchList(url);

            List<ModrinthVersionInfo> out = new ArrayList<>();
            for (Map<String, Object> item : payload) {
                String versionId = asString(item.get("id"));
                String versionNumber = asString(item.get("version_number"));
                String name = asString(item.get("name"));
                String published = asString(item.get("date_published"));
                Map<String, Object> file = selectPrimaryFile(asMapList(item.get("files")));
                if (file == null) continue;

                String fileName = asString(file.get("filename"));
                String urlValue = asString(file.get("url"));
                if (fileName.isBlank() || urlValue.isBlank()) continue;

                String sha512 = "";
                String sha1 = "";
                if (file.get("hashes") instanceof Map<?, ?> hashes) {
                    sha512 = asString(hashes.get("sha512"));
                    sha1 = asString(hashes.get("sha1"));
                }

                out.add(new ModrinthVersionInfo(versionId, versionNumber, name, published, fileName, urlValue, sha512, sha1));
            }

            return out;
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to fetch Modrinth versions for " + projectId + ": " + e.getMessage());
            return List.of();
        }
    }

    /**
     * Prefers the first file flagged primary (boolean true or the string true); with none flagged,
     * the first file is used. Null or empty input returns null, which makes the caller skip that
     * version.
     */
    private Map<String, Object> selectPrimaryFile(List<Map<String, Object>> files) {
        if (files == null || files.isEmpty()) return null;
        for (Map<String, Object> file : files) {
            if (asBoolean(file.get("primary"))) return file;
        }
        return files.get(0);
    }

    /**
     * Reads name, version and description from plugin.yml at the jar root. A missing plugin.yml,
     * or any failure opening or parsing the jar, gives the file name without .jar as the name,
     * Unknown as the version and a fixed description. One bad jar therefore never breaks the
     * listing.
     */
    private PluginJarMeta readPluginJarMeta(File file) {
        String fallbackName = stripJarExtension(file.getName());
        try (JarFile jar = new JarFile(file)) {
            JarEntry pluginYml = jar.getJarEntry("plugin.yml");
            if (pluginYml == null) {
                return new PluginJarMeta(fallbackName, "Unknown", "No plugin metadata found");
            }

            try (InputStream stream = jar.getInputStream(pluginYml);
                 InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                YamlConfiguration yaml = YamlConfiguration.loadConfiguration(reader);
                String pluginName = defaultIfBlank(yaml.getString("name"), fallbackName);
                String pluginVersion = defaultIfBlank(yaml.getString("version"), "Unknown");
                String description = defaultIfBlank(yaml.getString("description"), "No description provided.");
                return new PluginJarMeta(pluginName, pluginVersion, description);
            }
        } catch (Exception ignored) {
            return new PluginJarMeta(fallbackName, "Unknown", "No plugin metadata found");
        }
    }

    /**
     * Loads the index from disk at most once per instance and returns the cached object after
     * that. A missing, unreadable or malformed file, or one without a files map, yields an empty
     * index, which the next save writes over the old file.
     */
    private InstallIndex getInstallIndex() {
        synchronized (installIndexLock) {
            if (installIndexCache != null) return installIndexCache;
            if (!Files.exists(installIndexPath)) {
                installIndexCache = new InstallIndex();
                return installIndexCache;
            }

            try {
                installIndexCache = mapper.readValue(Files.readString(installIndexPath), InstallIndex.class);
                if (installIndexCache == null || installIndexCache.files == null) {
                    installIndexCache = new InstallIndex();
                }
            } catch (Exception e) {
                installIndexCache = new InstallIndex();
            }

            return installIndexCache;
        }
    }

    /**
     * Writes the whole index as pretty-printed JSON, creating the data folder if needed. On
     * failure only a warning is logged and the cache is left unchanged, so callers never see an
     * exception.
     */
    private void saveInstallIndex(InstallIndex index) {
        synchronized (installIndexLock) {
            try {
                Files.createDirectories(installIndexPath.getParent());
                mapper.writerWithDefaultPrettyPrinter().writeValue(installIndexPath.toFile(), index);
                installIndexCache = index;
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to save Modrinth install index: " + e.getMessage());
            }
        }
    }

    /**
     * Removes records whose file no longer exists in pluginsDir, in memory only; the caller saves.
     * Stale keys are collected first and removed afterwards rather than while streaming over the
     * key set.
     */
    private void pruneInstallIndex(InstallIndex index, Path pluginsDir) {
        if (index.files.isEmpty()) return;
        List<String> stale = index.files.keySet().stream()
                .filter(fileName -> !Files.exists(pluginsDir.resolve(fileName)))
                .collect(Collectors.toList());
        if (!stale.isEmpty()) {
            stale.forEach(index.files::remove);
        }
    }

    /**
     * Writes to disk only when a record was actually removed, so uninstalling an unindexed jar
     * causes no write.
     */
    private void removeInstallRecord(String fileName) {
        InstallIndex index = getInstallIndex();
        if (index.files.remove(fileName) != null) {
            saveInstallIndex(index);
        }
    }

    /**
     * GETs a URL expecting a JSON object. A status of 400 or above throws IllegalArgumentException
     * with the code, and a body that is not an object makes Jackson throw.
     */
    private Map<String, Object> fetchMap(String url) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .header("User-Agent", USER_AGENT)
                .build();
        HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() >= 400) {
            throw new IllegalArgumentException("Modrinth request failed with status " + response.statusCode());
        }
        return mapper.readValue(response.body(), OBJECT_MAP_TYPE);
    }

    /**
     * Same as fetchMap but expects a JSON array of objects.
     */
    private List<Map<String, Object>> fetchList(String url) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .header("User-Agent", USER_AGENT)
                .build();
        HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() >= 400) {
            throw new IllegalArgumentException("Modrinth request failed with status " + response.statusCode());
        }
        return mapper.readValue(response.body(), LIST_OBJECT_MAP_TYPE);
    }

    /**
     * Copies each map element into a new HashMap with keys converted by String.valueOf. Non-list
     * input gives an empty list and non-map elements are dropped, so callers can read results
     * without casts or null checks.
     */
    private static List<Map<String, Object>> asMapList(Object value) {
        if (!(value instanceof List<?> list)) return List.of();
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object item : list) {
            if (item instanceof Map<?, ?> map) {
                Map<String, Object> casted = new HashMap<>();
                map.forEach((k, v) -> casted.put(String.valueOf(k), v));
                out.add(casted);
            }
        }
        return out;
    }

    /**
     * null becomes the empty string, so callers can apply string methods to any map value.
     */
    private static String asString(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * Numbers are truncated with intValue; other values are parsed as decimal ints, and anything
     * unparsable, such as "12x" or null, becomes 0.
     */
    private static int asInt(Object value) {
        if (value instanceof Number number) return number.intValue();
        try {
            return Integer.parseInt(asString(value));
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Only Boolean true, or a string equal to true in any case, counts as true.
     */
    private static boolean asBoolean(Object value) {
        if (value instanceof Boolean bool) return bool;
        return "true".equalsIgnoreCase(asString(value));
    }

    /**
     * Builds a comparison key: lowercase, with plus, hash and ampersand spelled out, then every
     * character outside a-z and 0-9 dropped. Example: "C++ Tools" becomes "c++ tools", then
     * "cplusplus tools", then "cplusplustools"; null gives the empty string.
     */
    private static String normalizeKey(String value) {
        if (value == null) return "";
        // Preserve symbols that are significant for names like C++, C#, C&.
        String normalized = value.toLowerCase(Locale.ROOT);
        normalized = normalized.replace("++", "plusplus");
        normalized = normalized.replace("+", "plus");
        normalized = normalized.replace("#", "sharp");
        normalized = normalized.replace("&", "and");
        return normalized.replaceAll("[^a-z0-9]", "");
    }

    private static String defaultIfBlank(String primary, String fallback) {
        return (primary == null || primary.isBlank()) ? fallback : primary;
    }

    /**
     * True only when both sides normalize to the same non-blank string; two blank versions are not
     * equal.
     */
    private static boolean equalsVersion(String left, String right) {
        String normalizedLeft = normalizeVersion(left);
        String normalizedRight = normalizeVersion(right);
        return !normalizedLeft.isBlank() && normalizedLeft.equals(normalizedRight);
    }

    /**
     * Lowercases and trims, drops one leading v, cuts at the first + and then at the first (, and
     * removes whitespace. Example: "V1.2.3+build.5 (beta)" becomes "1.2.3+build.5 (beta)" after
     * lowercasing and dropping v, then "1.2.3" after the + cut.
     */
    private static String normalizeVersion(String version) {
        String normalized = asString(version).toLowerCase(Locale.ROOT).trim();
        if (normalized.startsWith("v")) normalized = normalized.substring(1);
        int plusIndex = normalized.indexOf('+');
        if (plusIndex >= 0) normalized = normalized.substring(0, plusIndex);
        int parenIndex = normalized.indexOf('(');
        if (parenIndex >= 0) normalized = normalized.substring(0, parenIndex);
        normalized = normalized.replaceAll("\\s+", "");
        return normalized;
    }

    /**
     * Strips a .jar suffix in any case, so Foo.JAR gives Foo; null or blank names become Unknown.
     * A name of exactly .jar yields an empty string, which PluginJarMeta then turns into Unknown.
     */
    private static String stripJarExtension(String fileName) {
        if (fileName == null) return "Unknown";
        if (fileName.toLowerCase(Locale.ROOT).endsWith(".jar")) {
            return fileName.substring(0, fileName.length() - 4);
        }
        return defaultIfBlank(fileName, "Unknown");
    }

    /**
     * Takes the text before the first hyphen of the Bukkit version string, so 1.20.4-R0.1-SNAPSHOT
     * gives 1.20.4; every search, version query and latest-version cache key uses this value.
     */
    private String currentServerVersion() {
        return Bukkit.getBukkitVersion().split("-")[0];
    }

    /**
     * Values read from plugin.yml; the constructor replaces null or blank fields with defaults, so
     * rows never carry a null name, version or description.
     */
    private static class PluginJarMeta {
        private final String pluginName;
        private final String pluginVersion;
        private final String description;

        private PluginJarMeta(String pluginName, String pluginVersion, String description) {
            this.pluginName = defaultIfBlank(pluginName, "Unknown");
            this.pluginVersion = defaultIfBlank(pluginVersion, "Unknown");
            this.description = defaultIfBlank(description, "No description provided.");
        }
    }

    /**
     * Project fields needed for listing rows, built either from a search hit (read from
     * project_id) or from a project fetch (read from id).
     */
    private static class ModrinthProjectSummary {
        private final String projectId;
        private final String title;
        private final String description;
        private final String iconUrl;
        private final String slug;

        private ModrinthProjectSummary(String projectId, String title, String description, String iconUrl, String slug) {
            this.projectId = projectId;
            this.title = title;
            this.description = description;
            this.iconUrl = iconUrl;
            this.slug = slug;
        }
    }

    /**
     * One downloadable release: ids and display fields plus the chosen file's name, URL and
     * hashes. The hash fields are never null, so installProjectVersion can call isBlank on them.
     */
    private static class ModrinthVersionInfo {
        private final String versionId;
        private final String versionNumber;
        private final String name;
        private final String published;
        private final String fileName;
        private final String downloadUrl;
        private final String sha512;
        private final String sha1;

        private ModrinthVersionInfo(String versionId, String versionNumber, String name, String published, String fileName, String downloadUrl, String sha512, String sha1) {
            this.versionId = versionId;
            this.versionNumber = versionNumber;
            this.name = name;
            this.published = published;
            this.fileName = fileName;
            this.downloadUrl = downloadUrl;
            this.sha512 = sha512 == null ? "" : sha512;
            this.sha1 = sha1 == null ? "" : sha1;
        }
    }

    /**
     * Pairs a value, possibly null, with its creation time. expired() becomes true only once more
     * than CACHE_TTL_MS has passed, so an entry exactly ten minutes old is still served.
     */
    private static class CachedValue<T> {
        private final T value;
        private final long timestamp;

        private CachedValue(T value) {
            this.value = value;
            this.timestamp = System.currentTimeMillis();
        }

        private boolean expired() {
            return System.currentTimeMillis() - timestamp > CACHE_TTL_MS;
        }
    }

    /**
     * Serialized form of the install index, mapping jar file name to record; Jackson reads and
     * writes the public field directly.
     */
    public static class InstallIndex {
        public ConcurrentMap<String, InstallRecord> files = new ConcurrentHashMap<>();
    }

    /**
     * versionId may be null when the link came from name matching in a listing rather than an
     * install; versionNumber then holds the plugin.yml version.
     */
    public static class InstallRecord {
        public String projectId;
        public String versionId;
        public String versionNumber;
    }

    /**
     * Result of installProjectVersion: status is installed, updated or already-installed, with the
     * resulting jar name and a message for the client.
     */
    private static class InstallOutcome {
        private final String status;
        private final String fileName;
        private final String message;

        private InstallOutcome(String status, String fileName, String message) {
            this.status = status;
            this.fileName = fileName;
            this.message = message;
        }
    }
}
