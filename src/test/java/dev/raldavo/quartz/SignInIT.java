/*
 * Covers first enable, sign-in, password change, legacy-password migration, logout, metrics and
 * file access, each test on its own Harness and so its own new world and config. Tests read the
 * config file and captured log to check what enable wrote, and assign Harness.token to send one
 * session's token or another. The legacy test restarts on the same world with an altered master
 * key to check that enable stops without rewriting the stored hash.
 */
package dev.raldavo.quartz;

import static dev.raldavo.quartz.Harness.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.ConnectException;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Enable, sign-in, metrics and files, through the plug-in as the stand-in server enables it.
 */
class SignInIT
{
    @Test
    void freshEnableLogsAPasswordThatMustBeChanged() throws Exception
    {
        try (Harness harness = new Harness(""))
        {
            String config = harness.config();
            // Enable leaves no default password in the config and stores the password only as an
            // encrypted hash.
            assertFalse(config.contains("changeme"));
            assertTrue(config.contains("encrypted-hash"));
            // The root path serves the dashboard page without a token.
            assertTrue(harness.get("/").body().contains("<html"));

            assertEquals(401, harness.login("wrong").statusCode());
            HttpResponse<String> login = harness.login(harness.initialPassword());
            assertEquals(200, login.statusCode());
            assertTrue(json(login).get("requiresPasswordChange").asBoolean());
            // The same token is set as a cookie at the start of the header.
            assertTrue(login.headers().firstValue("Set-Cookie").orElseThrow().startsWith("SESSIONToken=" + harness.token));
            // While a change is pending other routes refuse the token, yet verify still answers.
            assertEquals(401, harness.get("/api/metrics").statusCode());
            assertEquals(401, harness.get("/api/files/list").statusCode());
            assertTrue(json(harness.get("/api/auth/verify")).get("requiresPasswordChange").asBoolean());
        }
    }

    @Test
    void changePasswordRefusesBlankAndWeakThenOpensTheRoutes() throws Exception
    {
        try (Harness harness = new Harness(""))
        {
            String initial = harness.initialPassword();
            harness.login(initial);
            String pendingToken = harness.token;
            // Each entry breaks one rule: blank, 10 characters against the minimum of 12, then no
            // upper, no lower, no digit, no symbol.
            for (String weak : List.of(" ", "Sh0rt!pass", "n0upper!password", "N0LOWER!PASSWORD", "NoDigit!Password", "NoSymb0lPassword"))
            {
                // The password is the assertion message, naming any entry that got through.
                assertEquals(400, harness.post("/api/auth/change-password", "{\"newPassword\":\"" + weak + "\"}").statusCode(), weak);
            }
            HttpResponse<String> changed = harness.post("/api/auth/change-password", "{\"newPassword\":\"" + Harness.PASSWORD + "\"}");
            assertEquals(200, changed.statusCode());
            harness.token = json(changed).get("token").asText();
            assertEquals(200, harness.get("/api/metrics").statusCode());
            harness.token = pendingToken;
            // The token issued before the change is refused once a new one exists.
            assertEquals(401, harness.get("/api/metrics").statusCode());

            // The generated password stops working after the change.
            assertEquals(401, harness.login(initial).statusCode());
            assertFalse(json(harness.login(Harness.PASSWORD)).get("requiresPasswordChange").asBoolean());
        }
    }

    @Test
    void legacyPasswordIsMigratedAndAWrongMasterKeyAbortsEnable() throws Exception
    {
        // A plaintext security.password; Legacy-Pass-123 meets the strength rule, so it is kept
        // and needs no change.
        try (Harness harness = new Harness("security:\n  password: Legacy-Pass-123\n"))
        {
            HttpResponse<String> login = harness.login("Legacy-Pass-123");
            assertEquals(200, login.statusCode());
            assertFalse(json(login).get("requiresPasswordChange").asBoolean());
            String migrated = harness.config();
            // Migration removes the plaintext from the config.
            assertFalse(migrated.contains("Legacy-Pass-123"));

            harness.server.stop();
            Path config = harness.world.resolve("plugins/Quartz/config.yml");
            // Another master key means the stored encrypted hash can no longer be decrypted on the
            // next enable.
            Files.writeString(config, migrated.replaceAll("master-key: .*", "master-key: another-key"));
            harness.start();
            assertTrue(harness.log.stream().anyMatch(line -> line.startsWith("Error occurred while enabling")));
            // With enable aborted, nothing listens on the web port.
            assertThrows(ConnectException.class, () -> harness.get("/api/auth/verify"));
            // Apart from the master-key line, the config is exactly what the last successful
            // enable left.
            assertEquals(migrated.replaceAll("master-key: .*", ""), Files.readString(config).replaceAll("master-key: .*", ""));
        }
        // A legacy password failing the strength rule is refused; a generated one needing a change
        // replaces it.
        try (Harness harness = new Harness("security:\n  password: admin\n"))
        {
            assertEquals(401, harness.login("admin").statusCode());
            assertTrue(json(harness.login(harness.initialPassword())).get("requiresPasswordChange").asBoolean());
        }
    }

    @Test
    void verifyAndLogout() throws Exception
    {
        try (Harness harness = new Harness("").openSession())
        {
            JsonNode verify = json(harness.get("/api/auth/verify"));
            assertTrue(verify.get("success").asBoolean());
            assertFalse(verify.get("requiresPasswordChange").asBoolean());

            HttpResponse<String> logout = harness.post("/api/auth/logout", null);
            // Logout clears the cookie with an empty value and Max-Age=0.
            assertTrue(logout.headers().firstValue("Set-Cookie").orElseThrow().matches("SESSIONToken=;.*Max-Age=0.*"));
            // newHttpClient keeps no cookies, so clearing token leaves the request with no
            // credentials.
            harness.token = null;
            assertEquals(401, harness.get("/api/auth/verify").statusCode());
        }
    }

    @Test
    void metricsReportTheServer() throws Exception
    {
        try (Harness harness = new Harness("").openSession())
        {
            JsonNode metrics = json(harness.get("/api/metrics"));
            for (String key : List.of("tps", "tps1m", "tps5m", "tps15m"))
            {
                double tps = metrics.get(key).asDouble();
                // Each TPS figure must lie in (0, 20].
                assertTrue(tps > 0 && tps <= 20, key);
            }
            // No player has joined this new server.
            assertEquals(0, metrics.get("players").asInt());
            assertEquals(20, metrics.get("maxPlayers").asInt());
            assertTrue(metrics.get("ramUsed").asLong() > 0 && metrics.get("ramTotal").asLong() >= metrics.get("ramUsed").asLong());
            assertTrue(metrics.has("cpuLoad") && metrics.has("uptimeSeconds"));
            assertEquals("1.20.4", metrics.get("minecraftVersion").asText());
            assertEquals("1.20.4-R0.1-SNAPSHOT", metrics.get("softwareVersion").asText());
            assertEquals("Stand-in", metrics.get("softwareName").asText());
            assertEquals(25565, metrics.get("serverPort").asInt());
        }
    }

    @Test
    void filesAreListedReadAndSavedOnlyInsideTheWorld() throws Exception
    {
        try (Harness harness = new Harness("").openSession())
        {
            Files.writeString(harness.world.resolve("server.properties"), "motd=old\n");
            assertTrue(harness.get("/api/files/list?path=").body().contains("\"name\":\"server.properties\""));
            assertTrue(harness.get("/api/files/list?path=plugins").body().contains("\"name\":\"quartz.jar\""));
            assertEquals("motd=old\n", harness.get("/api/files/content?path=server.properties").body());
            assertEquals(200, harness.post("/api/files/content?path=server.properties", "motd=new\n").statusCode());
            assertEquals("motd=new\n", Files.readString(harness.world.resolve("server.properties")));

            // A file beside the world folder, reached from inside it through ../.
            Files.writeString(harness.world.resolveSibling(harness.world.getFileName() + "-secret.txt"), "secret");
            String outside = "../" + harness.world.getFileName() + "-secret.txt";
            // Listing above the world, or a folder that does not exist, is a bad request.
            assertEquals(400, harness.get("/api/files/list?path=..").statusCode());
            assertEquals(400, harness.get("/api/files/list?path=missing").statusCode());
            // Reading or writing outside the world answers 404, as for a file that is not there.
            assertEquals(404, harness.get("/api/files/content?path=" + outside).statusCode());
            assertEquals(404, harness.post("/api/files/content?path=" + outside, "x").statusCode());
            // Saving only overwrites existing files: a new path is refused and nothing is created.
            assertEquals(404, harness.post("/api/files/content?path=new.txt", "x").statusCode());
            assertFalse(Files.exists(harness.world.resolve("new.txt")));
        }
    }
}
