/*
 * Builds a temporary world folder with the plug-in jar and a config, starts a StandInServer on it
 * and drives the plug-in over HTTP. The constructor writes the config with a free port, hooks a
 * root-logger appender that copies each formatted message into log, then starts the server;
 * initialPassword reads that log. login and openSession keep the last issued token, which send
 * adds as a Bearer header. start may be called again after server.stop to reboot on the same world
 * and port.
 */
package dev.raldavo.quartz;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;

import standin.server.StandInServer;

/**
 * Starts the stand-in server on a new world folder holding the packaged plug-in, as the host
 * does, and calls the plug-in's routes with the token of the last login.
 */
final class Harness implements AutoCloseable
{
    static final String PASSWORD = "Str0ng!Passw0rd";
    static final ObjectMapper JSON = new ObjectMapper();
    final Path world;
    final int port;
    /**
     * Written from server and logging threads while tests read it, hence a copy-on-write list.
     */
    final List<String> log = new CopyOnWriteArrayList<>();
    final HttpClient http = HttpClient.newHttpClient();
    StandInServer server;
    /**
     * Null means requests carry no Authorization header; tests assign it directly to switch
     * sessions.
     */
    String token;
    private final AbstractAppender capture = new AbstractAppender("TestCapture", null, null, false, null)
    {
        @Override
        public void append(LogEvent event)
        {
            Harness.this.log.add(event.getMessage().getFormattedMessage());
        }
    };

    /**
     * The config lines are written to plugins/Quartz/config.yml after web.port.
     */
    Harness(String configLines) throws Exception
    {
        this.world = Files.createTempDirectory("quartz-world");
        Path dataFolder = Files.createDirectories(this.world.resolve("plugins/Quartz"));
        // The jar path comes from the quartz.jar system property.
        Files.copy(Path.of(System.getProperty("quartz.jar")), this.world.resolve("plugins/quartz.jar"));
        // Binding port 0 picks a free port; the socket closes right away so the plug-in can bind
        // it.
        try (ServerSocket socket = new ServerSocket(0))
        {
            this.port = socket.getLocalPort();
        }
        // configLines are appended verbatim after web.port, so they must be whole YAML lines
        // ending in a newline.
        Files.writeString(dataFolder.resolve("config.yml"), "web:\n  port: " + this.port + "\n" + configLines);
        // Attached before start so lines logged during enable, such as the initial password, are
        // captured.
        this.capture.start();
        ((Logger) LogManager.getRootLogger()).addAppender(this.capture);
        this.start();
    }

    void start()
    {
        this.server = new StandInServer(this.world.toFile());
        this.server.start();
    }

    /**
     * Runs a console command on the server thread, as the server's terminal does.
     */
    boolean command(String line) throws Exception
    {
        // callSyncMethod returns a Future; get blocks until the command has run and yields
        // dispatchCommand's result.
        return this.server.callSyncMethod(null, () -> this.server.dispatchCommand(this.server, line)).get();
    }

    String config() throws Exception
    {
        return Files.readString(this.world.resolve("plugins/Quartz/config.yml"));
    }

    String initialPassword()
    {
        String prefix = "Initial password: ";
        // Takes the last matching line, so after a restart the newest password wins; throws
        // NoSuchElementException if none was logged.
        return this.log.stream().filter(line -> line.startsWith(prefix)).map(line -> line.substring(prefix.length()))
                .reduce((first, last) -> last).orElseThrow();
    }

    HttpResponse<String> login(String password) throws Exception
    {
        HttpResponse<String> response = this.send("POST", "/api/auth/login", JSON.writeValueAsString(Map.of("password", password)));
        // Only a 200 replaces the token, so a failed login keeps the previous session.
        if (response.statusCode() == 200)
        {
            this.token = json(response).get("token").asText();
        }
        return response;
    }

    /**
     * Logs in with the generated password and sets PASSWORD, which opens every route.
     */
    Harness openSession() throws Exception
    {
        this.login(this.initialPassword());
        // The change-password response issues a new token that replaces the pending one.
        this.token = json(this.post("/api/auth/change-password", "{\"newPassword\":\"" + PASSWORD + "\"}")).get("token").asText();
        return this;
    }

    HttpResponse<String> get(String path) throws Exception
    {
        return this.send("GET", path, null);
    }

    HttpResponse<String> post(String path, String body) throws Exception
    {
        return this.send("POST", path, body);
    }

    HttpResponse<String> send(String method, String path, String body) throws Exception
    {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + this.port + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (this.token != null)
        {
            request.header("Authorization", "Bearer " + this.token);
        }
        return this.http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    static JsonNode json(HttpResponse<String> response) throws Exception
    {
        return JSON.readTree(response.body());
    }

    @Override
    public void close() throws Exception
    {
        // Stops the server before detaching the appender so shutdown lines are still captured.
        this.server.stop();
        ((Logger) LogManager.getRootLogger()).removeAppender(this.capture);
    }
}
