/*
 * Runs the /api/mods routes against ModrinthStandIn serving a catalog folder, with one Harness
 * shared by all tests in the class. start writes catalog.json and one jar per catalog file, each
 * holding a plugin.yml whose name and version the list route later reports, then points
 * modrinth.api-url at the local server. Alpha has two versions for 1.20.4, the server's game
 * version; Beta has only a 1.19.4 version, so it must not appear anywhere.
 * installUpdateListAndUninstall changes the shared plugins folder and ends with no Alpha jar in
 * it.
 */
package dev.raldavo.quartz;

import static dev.raldavo.quartz.Harness.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.modrinth.ModrinthStandIn;

/**
 * The /api/mods routes against the Modrinth stand-in, on a catalog of a project with two versions
 * for the server's game version and one with none.
 */
class ModrinthIT
{
    /**
     * Beta has more downloads than Alpha, so its absence from top shows filtering by game version,
     * not by ranking.
     */
    private static final String CATALOG = """
            {"projects": [
              {"id": "AAAA", "slug": "alpha", "title": "Alpha", "description": "Alpha tools", "icon_url": "",
               "downloads": 10, "categories": ["paper"], "versions": [
                {"id": "a1", "version_number": "1.0", "name": "Alpha 1.0", "date_published": "2024-01-01T00:00:00Z",
                 "game_versions": ["1.20.4"], "loaders": ["paper"], "file": "alpha-1.0.jar"},
                {"id": "a2", "version_number": "1.1", "name": "Alpha 1.1", "date_published": "2024-02-01T00:00:00Z",
                 "game_versions": ["1.20.4"], "loaders": ["paper"], "file": "alpha-1.1.jar"}]},
              {"id": "BBBB", "slug": "beta", "title": "Beta", "description": "Old beta", "icon_url": "",
               "downloads": 99, "categories": ["paper"], "versions": [
                {"id": "b1", "version_number": "2.0", "name": "Beta 2.0", "date_published": "2023-01-01T00:00:00Z",
                 "game_versions": ["1.19.4"], "loaders": ["paper"], "file": "beta-2.0.jar"}]}]}
            """;
    private static HttpServer modrinth;
    private static Harness harness;

    @BeforeAll
    static void start() throws Exception
    {
        Path catalog = Files.createTempDirectory("modrinth-catalog");
        Files.writeString(catalog.resolve("catalog.json"), CATALOG);
        // Each triple is file name, plugin name and plugin version, matching the catalog's file
        // fields.
        for (String[] jar : new String[][] {{"alpha-1.0.jar", "Alpha", "1.0"}, {"alpha-1.1.jar", "Alpha", "1.1"}, {"beta-2.0.jar", "Beta", "2.0"}})
        {
            try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(catalog.resolve(jar[0]))))
            {
                out.putNextEntry(new JarEntry("plugin.yml"));
                out.write(("name: " + jar[1] + "\nversion: " + jar[2] + "\nmain: x.Main\n").getBytes());
            }
        }
        // Port 0 lets the server pick a free port, read back through getAddress for the api-url.
        modrinth = ModrinthStandIn.start(0, catalog);
        // openSession so every route is reached with a token that needs no password change.
        harness = new Harness("modrinth:\n  api-url: http://localhost:" + modrinth.getAddress().getPort() + "\n").openSession();
    }

    @AfterAll
    static void stop() throws Exception
    {
        harness.close();
        modrinth.stop(0);
    }

    @Test
    void searchAndTopFindOnlyProjectsForTheServerVersion() throws Exception
    {
        // An empty query lists each compatible project; tools matches Alpha's description; beta
        // matches only Beta, which the game-version filter removes.
        assertEquals(List.of("AAAA"), json(harness.get("/api/mods/search?q=")).findValuesAsText("project_id"));
        assertEquals(List.of("AAAA"), json(harness.get("/api/mods/search?q=tools")).findValuesAsText("project_id"));
        assertEquals(List.of(), json(harness.get("/api/mods/search?q=beta")).findValuesAsText("project_id"));
        assertEquals(List.of("AAAA"), json(harness.get("/api/mods/top")).findValuesAsText("project_id"));
    }

    @Test
    void projectAndItsCompatibleVersions() throws Exception
    {
        assertEquals("Alpha", json(harness.get("/api/mods/project/alpha")).get("title").asText());
        JsonNode versions = json(harness.get("/api/mods/project/AAAA/versions")).get("items");
        // Newest first by date_published: a2 (February) before a1 (January).
        assertEquals(List.of("a2", "a1"), versions.findValuesAsText("id"));
        // fileName comes from the version's file field.
        assertEquals("alpha-1.1.jar", versions.get(0).get("fileName").asText());
        // A project with no compatible version gives an empty items array, not an error.
        assertEquals(0, json(harness.get("/api/mods/project/BBBB/versions")).get("items").size());
    }

    @Test
    void installUpdateListAndUninstall() throws Exception
    {
        Path plugins = harness.world.resolve("plugins");
        assertEquals("installed", install("AAAA", "a1").get("status").asText());
        assertTrue(Files.exists(plugins.resolve("alpha-1.0.jar")));
        // The install index in the plug-in's data folder records the jar by file name.
        assertTrue(Files.readString(plugins.resolve("Quartz/modrinth-install-index.json")).contains("\"alpha-1.0.jar\""));
        // Installing a version whose jar is present is reported, not repeated.
        assertEquals("already-installed", install("AAAA", "a1").get("status").asText());

        JsonNode row = json(harness.get("/api/mods/list?q=alpha")).get(0);
        assertEquals("Alpha", row.get("pluginName").asText());
        assertEquals("1.0", row.get("pluginVersion").asText());
        assertEquals("AAAA", row.get("modrinth").get("projectId").asText());
        // latestVersion is a2's version_number, the newest compatible one, so the installed 1.0
        // shows an update.
        assertEquals("1.1", row.get("modrinth").get("latestVersion").asText());
        assertTrue(row.get("modrinth").get("updateAvailable").asBoolean());

        // Installing another version of an installed project reports updated and swaps the jar.
        assertEquals("updated", install("AAAA", "a2").get("status").asText());
        assertFalse(Files.exists(plugins.resolve("alpha-1.0.jar")));
        assertTrue(Files.exists(plugins.resolve("alpha-1.1.jar")));
        assertFalse(json(harness.get("/api/mods/list?q=alpha")).get(0).get("modrinth").get("updateAvailable").asBoolean());
        // A download that fails leaves the installed jar and its record in place.
        modrinth.createContext("/files/alpha-1.0.jar", exchange ->
        {
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        // Installing a1 replaces the current a2 jar, so this takes the replace path with a failing
        // download.
        assertEquals(400, harness.post("/api/mods/install", "{\"projectId\":\"AAAA\",\"versionId\":\"a1\"}").statusCode());
        modrinth.removeContext("/files/alpha-1.0.jar");
        assertTrue(Files.exists(plugins.resolve("alpha-1.1.jar")));
        assertTrue(Files.readString(plugins.resolve("Quartz/modrinth-install-index.json")).contains("\"alpha-1.1.jar\""));
        // No versionId and no compatible Beta version, so nothing can be picked.
        assertEquals(400, harness.post("/api/mods/install", "{\"projectId\":\"BBBB\"}").statusCode());

        // A name with a path and a name not ending in .jar both get 400, while a well-formed name
        // that is absent gets 404.
        for (String bad : List.of("../quartz.jar", "alpha.zip"))
        {
            assertEquals(400, harness.post("/api/mods/uninstall", "{\"name\":\"" + bad + "\"}").statusCode());
        }
        assertEquals(404, harness.post("/api/mods/uninstall", "{\"name\":\"missing.jar\"}").statusCode());
        assertEquals(200, harness.post("/api/mods/uninstall", "{\"name\":\"alpha-1.1.jar\"}").statusCode());
        assertFalse(Files.exists(plugins.resolve("alpha-1.1.jar")));
        // Uninstalling also drops the jar's entry from the install index.
        assertFalse(Files.readString(plugins.resolve("Quartz/modrinth-install-index.json")).contains("alpha-1.1.jar"));
    }

    private static JsonNode install(String projectId, String versionId) throws Exception
    {
        return json(harness.post("/api/mods/install", "{\"projectId\":\"" + projectId + "\",\"versionId\":\"" + versionId + "\"}"));
    }
}
