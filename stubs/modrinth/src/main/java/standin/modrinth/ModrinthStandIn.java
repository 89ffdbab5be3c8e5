// Stand-in for the Modrinth API routes the plug-in calls, used because no machine here reaches the
// real API. It serves the projects listed in <catalog folder>/catalog.json and the jars beside it.
package standin.modrinth;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class ModrinthStandIn {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final TypeReference<List<String>> STRING_LIST = new TypeReference<>() {};
    private static final TypeReference<List<List<String>>> FACET_GROUPS = new TypeReference<>() {};

    /** Thrown for a request the stand-in answers with the given status and a JSON error. */
    private static final class HttpError extends RuntimeException {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java -jar modrinth-standin.jar <port> <catalog-folder>");
            System.exit(2);
        }
        HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]));
        InetSocketAddress address = server.getAddress();
        System.out.println("Modrinth stand-in listening on http://" + address.getAddress().getHostAddress()
                + ":" + address.getPort() + " serving " + Path.of(args[1]).toAbsolutePath());
    }

    /** Starts the server on the loopback address; port 0 picks a free port. */
    public static HttpServer start(int port, Path catalogFolder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> handle(exchange, catalogFolder));
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, Path folder) throws IOException {
        try {
            if (!"GET".equals(exchange.getRequestMethod())) {
                throw new HttpError(405, "Only GET is supported");
            }
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String[] parts = path.split("/", -1);
            if (path.equals("/v2/search")) {
                send(exchange, 200, search(readCatalog(folder), query));
            } else if (parts.length == 4 && path.startsWith("/v2/project/") && !parts[3].isEmpty()) {
                send(exchange, 200, projectJson(findProject(readCatalog(folder), parts[3]), "id"));
            } else if (parts.length == 5 && path.startsWith("/v2/project/") && parts[4].equals("version")) {
                JsonNode project = findProject(readCatalog(folder), parts[3]);
                send(exchange, 200, versions(project, query, folder, baseUrl(exchange)));
            } else if (parts.length == 3 && path.startsWith("/files/")) {
                sendFile(exchange, folder, parts[2]);
            } else {
                throw new HttpError(404, "No route for " + path);
            }
        } catch (HttpError e) {
            sendError(exchange, e.status, e.getMessage());
        } catch (IllegalArgumentException | JsonProcessingException e) {
            sendError(exchange, 400, e.getMessage());
        } catch (Exception e) {
            sendError(exchange, 500, e.toString());
        } finally {
            exchange.close();
        }
    }

    private static JsonNode search(JsonNode catalog, Map<String, String> query) throws JsonProcessingException {
        String text = query.getOrDefault("query", "").trim().toLowerCase(Locale.ROOT);
        List<List<String>> facets = query.containsKey("facets")
                ? MAPPER.readValue(query.get("facets"), FACET_GROUPS) : List.of();
        // Any offset parameter is ignored, so every page starts at the first hit and the reply
        // always reports offset 0, unlike Modrinth's search, which pages by offset.
        int limit = Math.max(0, Math.min(100, Integer.parseInt(query.getOrDefault("limit", "10"))));

        List<JsonNode> hits = new ArrayList<>();
        for (JsonNode project : catalog.path("projects")) {
            // Every word of the query must occur in the title, slug or description.
            String haystack = lower(project, "title") + "\n" + lower(project, "slug") + "\n" + lower(project, "description");
            boolean textMatches = text.isEmpty() || Arrays.stream(text.split("\\s+")).allMatch(haystack::contains);
            if (textMatches && facets.stream().allMatch(group -> group.stream().anyMatch(f -> facetMatches(project, f)))) {
                hits.add(project);
            }
        }
        // Only the downloads index is honoured. Modrinth's other indexes, such as newest, updated
        // and follows, fall through to the title-match ordering below, or to catalog order when
        // there is no query text.
        if ("downloads".equals(query.get("index"))) {
            hits.sort(Comparator.comparingLong((JsonNode p) -> p.path("downloads").asLong()).reversed());
        } else if (!text.isEmpty()) {
            // Relevance: exact title or slug matches first, otherwise catalog order (the sort is stable).
            hits.sort(Comparator.comparing((JsonNode p) -> !(lower(p, "title").equals(text) || lower(p, "slug").equals(text))));
        }

        ObjectNode result = MAPPER.createObjectNode();
        ArrayNode out = result.putArray("hits");
        hits.stream().limit(limit).forEach(p -> out.add(projectJson(p, "project_id")));
        result.put("offset", 0);
        result.put("limit", limit);
        result.put("total_hits", hits.size());
        return result;
    }

    private static boolean facetMatches(JsonNode project, String facet) {
        int colon = facet.indexOf(':');
        String key = colon < 0 ? facet : facet.substring(0, colon);
        String value = colon < 0 ? "" : facet.substring(colon + 1);
        if (key.equals("categories")) {
            return texts(project.path("categories")).contains(value);
        } else if (key.equals("versions")) {
            return project.path("versions").findValues("game_versions").stream().anyMatch(g -> texts(g).contains(value));
        }
        throw new IllegalArgumentException("Unsupported facet: " + facet);
    }

    private static JsonNode versions(JsonNode project, Map<String, String> query, Path folder, String baseUrl)
            throws Exception {
        List<String> loaders = query.containsKey("loaders") ? MAPPER.readValue(query.get("loaders"), STRING_LIST) : null;
        List<String> gameVersions = query.containsKey("game_versions")
                ? MAPPER.readValue(query.get("game_versions"), STRING_LIST) : null;

        List<JsonNode> matching = new ArrayList<>();
        for (JsonNode version : project.path("versions")) {
            if ((loaders == null || texts(version.path("loaders")).stream().anyMatch(loaders::contains))
                    && (gameVersions == null || texts(version.path("game_versions")).stream().anyMatch(gameVersions::contains))) {
                matching.add(version);
            }
        }
        matching.sort(Comparator.comparing((JsonNode v) -> OffsetDateTime.parse(v.path("date_published").asText())
                .toInstant()).reversed());

        ArrayNode out = MAPPER.createArrayNode();
        for (JsonNode version : matching) {
            String fileName = version.path("file").asText();
            byte[] bytes = Files.readAllBytes(catalogFile(folder, fileName)); // a missing file answers 500
            ObjectNode row = out.addObject();
            row.put("id", version.path("id").asText());
            row.put("project_id", project.path("id").asText());
            List.of("version_number", "name", "date_published").forEach(f -> row.put(f, version.path(f).asText()));
            row.set("game_versions", version.path("game_versions").deepCopy());
            row.set("loaders", version.path("loaders").deepCopy());
            // Each version gets exactly one primary file, with sha512 and sha1 hashes computed
            // from the jar on every request. Modrinth versions may list several files and carry
            // fields such as version_type and dependencies, which are left out here.
            ObjectNode file = row.putArray("files").addObject();
            file.put("filename", fileName);
            file.put("url", baseUrl + "/files/" + URLEncoder.encode(fileName, StandardCharsets.UTF_8).replace("+", "%20"));
            file.put("primary", true);
            file.put("size", bytes.length);
            ObjectNode hashes = file.putObject("hashes");
            hashes.put("sha512", hex("SHA-512", bytes));
            hashes.put("sha1", hex("SHA-1", bytes));
        }
        return out;
    }

    private static void sendFile(HttpExchange exchange, Path folder, String name) throws IOException {
        Path file = catalogFile(folder, name);
        if (!Files.isRegularFile(file)) {
            throw new HttpError(404, "No such file: " + name);
        }
        byte[] bytes = Files.readAllBytes(file);
        exchange.getResponseHeaders().set("Content-Type", "application/java-archive");
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    /** Resolves a bare file name inside the catalog folder, refusing anything that could leave it. */
    private static Path catalogFile(Path folder, String name) {
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.contains("..")) {
            throw new HttpError(404, "Refused file name: " + name);
        }
        return folder.resolve(name);
    }

    private static JsonNode readCatalog(Path folder) throws IOException {
        try {
            return MAPPER.readTree(folder.resolve("catalog.json").toFile());
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("catalog.json is not valid JSON: " + e.getOriginalMessage());
        }
    }

    private static JsonNode findProject(JsonNode catalog, String idOrSlug) {
        for (JsonNode project : catalog.path("projects")) {
            if (idOrSlug.equals(project.path("id").asText()) || idOrSlug.equals(project.path("slug").asText())) {
                return project;
            }
        }
        throw new HttpError(404, "The requested project was not found");
    }

    private static ObjectNode projectJson(JsonNode project, String idField) {
        ObjectNode node = MAPPER.createObjectNode();
        node.put(idField, project.path("id").asText());
        // Projects and search hits carry only id, slug, title, description, icon_url and
        // downloads, a small part of the fields Modrinth returns.
        List.of("slug", "title", "description", "icon_url").forEach(f -> node.put(f, project.path(f).asText()));
        node.put("downloads", project.path("downloads").asLong());
        return node;
    }

    /** Splits the raw query at & and =, then percent-decodes each part (raw [ ] pass through). */
    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static String baseUrl(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null || host.isBlank()) {
            InetSocketAddress local = exchange.getLocalAddress();
            host = local.getAddress().getHostAddress() + ":" + local.getPort();
        }
        return "http://" + host;
    }

    private static List<String> texts(JsonNode array) {
        List<String> out = new ArrayList<>();
        array.forEach(item -> out.add(item.asText()));
        return out;
    }

    private static String lower(JsonNode node, String field) {
        return node.path(field).asText().toLowerCase(Locale.ROOT);
    }

    private static String hex(String algorithm, byte[] bytes) throws NoSuchAlgorithmException {
        return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(bytes));
    }

    private static void sendError(HttpExchange exchange, int status, String description) throws IOException {
        ObjectNode error = MAPPER.createObjectNode();
        error.put("error", status == 404 ? "not_found" : status == 400 ? "invalid_input" : "error");
        error.put("description", description);
        send(exchange, status, error);
    }

    private static void send(HttpExchange exchange, int status, JsonNode json) throws IOException {
        byte[] body = MAPPER.writeValueAsBytes(json);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }
}
