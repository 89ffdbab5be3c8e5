/*
 * Drives the console WebSocket and the /api/players routes on one shared Harness. State is changed
 * through Harness.command, which runs the StandInServer's join, quit and whitelist commands, and
 * through Bukkit's static API; assertions read it back through the routes and through Bukkit. The
 * tests share one server, so players joined in one test stay known to the others.
 */
package dev.raldavo.quartz;

import static dev.raldavo.quartz.Harness.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.URI;
import java.net.http.WebSocket;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The live console and the player routes against the stand-in server's state.
 */
class PlayersAndConsoleIT
{
    private static Harness harness;

    @BeforeAll
    static void start() throws Exception
    {
        harness = new Harness("").openSession();
    }

    @AfterAll
    static void stop() throws Exception
    {
        harness.close();
    }

    @Test
    void consoleStreamsLinesAndRunsCommands() throws Exception
    {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        CompletableFuture<Integer> closed = new CompletableFuture<>();
        // One listener serves both sockets: lines collects text from either, and closed completes
        // only on the first close.
        WebSocket.Listener listener = new WebSocket.Listener()
        {
            @Override
            public CompletionStage<?> onText(WebSocket socket, CharSequence data, boolean last)
            {
                lines.add(data.toString());
                // Asks for the next message; without it the socket delivers nothing more.
                socket.request(1);
                // Null tells the WebSocket the data may be released at once.
                return null;
            }

            @Override
            public CompletionStage<?> onClose(WebSocket socket, int statusCode, String reason)
            {
                closed.complete(statusCode);
                return null;
            }
        };
        String stream = "ws://localhost:" + harness.port + "/api/console/stream?token=";
        // A bad token is refused by closing with 1008, the WebSocket policy-violation code, after
        // the handshake has succeeded.
        harness.http.newWebSocketBuilder().buildAsync(URI.create(stream + "bad"), listener).join();
        assertEquals(1008, closed.get(5, TimeUnit.SECONDS));

        // history=1 also sends past lines, so the enable message logged before connecting is
        // expected.
        WebSocket socket = harness.http.newWebSocketBuilder().buildAsync(URI.create(stream + harness.token + "&history=1"), listener).join();
        assertTrue(next(lines, "Quartz dashboard started on port " + harness.port));
        // Logged after connecting, so it can only arrive as live output.
        LogManager.getLogger("Test").info("a line after connecting");
        assertTrue(next(lines, "a line after connecting"));
        // Text sent on the socket runs as a console command, and its reply streams back like any
        // log line.
        socket.sendText("whitelist add Steve", true).join();
        assertTrue(next(lines, "Added Steve to the whitelist"));
        assertTrue(Bukkit.getOfflinePlayer("Steve").isWhitelisted());
        socket.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
    }

    /**
     * Discards lines until one ends with text, or returns false once 5 seconds pass with no line;
     * matching the end ignores any prefix on a streamed line.
     */
    private static boolean next(BlockingQueue<String> lines, String text) throws InterruptedException
    {
        for (String line; (line = lines.poll(5, TimeUnit.SECONDS)) != null; )
        {
            if (line.endsWith(text))
            {
                return true;
            }
        }
        return false;
    }

    @Test
    void playersAreListedFilteredAndPaged() throws Exception
    {
        harness.command("join Alex 10.0.0.5");
        // Waits just over a second so sessionSeconds is at least 1.
        Thread.sleep(1100);
        JsonNode online = json(harness.get("/api/players/list"));
        assertEquals("Alex", online.get(0).get("name").asText());
        assertEquals("10.0.0.5", online.get(0).get("ip").asText());
        assertTrue(online.get(0).get("sessionSeconds").asLong() >= 1);

        harness.command("whitelist add Steve");
        Bukkit.getOfflinePlayer("Alex").setOp(true);
        harness.command("join Bob");
        harness.command("quit Bob");
        // Bob is banned by name after quitting, so he is offline and banned.
        Bukkit.getBanList(BanList.Type.NAME).addBan("Bob", "test", null, "test");
        // Eleven names, Player0 to Player10, are one more than a 10-item page.
        for (int i = 0; i < 11; i++)
        {
            harness.command("join Player" + i);
        }
        assertEquals(List.of("Steve"), names("filter=whitelist"));
        assertEquals(List.of("Alex"), names("filter=operators"));
        assertEquals(List.of("Bob"), names("filter=banned"));
        // Matching ignores case and takes substrings: YER3 hits Player3 only, since Player10 has
        // no 3.
        assertEquals(List.of("Player3"), names("q=YER3"));

        assertTrue(json(harness.get("/api/players/all")).get("items").get(0).get("online").asBoolean());
        JsonNode first = json(harness.get("/api/players/all?q=player&limit=10"));
        // 11 names at 10 per page: page 1 holds 10 with hasNext, page 2 the last one with hasPrev.
        assertEquals(11, first.get("total").asInt());
        assertEquals(10, first.get("items").size());
        assertTrue(first.get("hasNext").asBoolean());
        JsonNode second = json(harness.get("/api/players/all?q=player&page=2&limit=10"));
        assertEquals(1, second.get("items").size());
        assertFalse(second.get("hasNext").asBoolean());
        assertTrue(second.get("hasPrev").asBoolean());
    }

    private static List<String> names(String query) throws Exception
    {
        return json(harness.get("/api/players/all?" + query)).get("items").findValuesAsText("name");
    }

    @Test
    void playerDetailsByNameOrUuid() throws Exception
    {
        harness.command("join Dave");
        String uuid = Bukkit.getOfflinePlayer("Dave").getUniqueId().toString();
        assertEquals(uuid, json(harness.get("/api/players/details/Dave")).get("uuid").asText());
        JsonNode byUuid = json(harness.get("/api/players/details/" + uuid));
        assertEquals("Dave", byUuid.get("name").asText());
        assertTrue(byUuid.get("online").asBoolean());
        // A well-formed UUID that no joined player has.
        assertEquals(404, harness.get("/api/players/details/00000000-0000-0000-0000-000000000001").statusCode());
    }

    @Test
    void actionsChangeTheServerState() throws Exception
    {
        // Joins with an address so the IP ban below has one to record.
        harness.command("join Eve 10.0.0.9");
        OfflinePlayer eve = Bukkit.getOfflinePlayer("Eve");
        assertEquals(200, action("op").statusCode());
        assertTrue(eve.isOp());
        action("deop");
        assertFalse(eve.isOp());
        action("whitelist");
        assertTrue(eve.isWhitelisted());
        action("unwhitelist");
        assertFalse(eve.isWhitelisted());
        action("kick");
        assertFalse(eve.isOnline());
        // Eve is offline after the kick, so a second kick is refused.
        assertEquals(400, action("kick").statusCode());
        action("ban");
        assertTrue(eve.isBanned());
        action("unban");
        assertFalse(eve.isBanned());
        harness.command("join Eve 10.0.0.9");
        action("ipban");
        assertFalse(eve.isOnline());
        JsonNode bans = json(harness.get("/api/players/ip-bans"));
        assertEquals("10.0.0.9", bans.get(0).get("ip").asText());
        // action always sends this reason.
        assertEquals("because", bans.get(0).get("reason").asText());
        assertEquals(400, action("explode").statusCode());
        // A name the server has never seen is not looked up on the server thread.
        assertEquals(400, harness.post("/api/players/action", "{\"player\":\"Zed\",\"action\":\"op\"}").statusCode());

        // For a known but offline player the kick route answers 404, unlike the action route's
        // 400.
        assertEquals(404, harness.post("/api/players/kick", "{\"player\":\"Eve\"}").statusCode());
        harness.command("join Eve");
        assertEquals(200, harness.post("/api/players/kick", "{\"player\":\"Eve\"}").statusCode());
        assertFalse(eve.isOnline());
    }

    private static java.net.http.HttpResponse<String> action(String action) throws Exception
    {
        return harness.post("/api/players/action", "{\"player\":\"Eve\",\"action\":\"" + action + "\",\"reason\":\"because\"}");
    }
}
