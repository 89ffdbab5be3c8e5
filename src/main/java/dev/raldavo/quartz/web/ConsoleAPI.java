/*
 * Mirrors the server's log output to dashboard clients over a WebSocket and runs the commands they
 * send. A Log4j appender on the root logger formats each event and hands it to broadcast, which
 * adds it to a bounded history and sends it to every open session. Clients that connect with
 * history=1 first receive that backlog. Construction registers /api/console/stream and installs
 * the appender; shutdown closes the sessions and removes the appender by name.
 */
package dev.raldavo.quartz.web;

import dev.raldavo.quartz.QuartzPlugin;

import io.javalin.Javalin;
import io.javalin.websocket.WsContext;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.bukkit.Bukkit;

public class ConsoleAPI
{
    private static final String APPENDER_NAME = "QuartzConsole";
    private final QuartzPlugin plugin;
    private final Javalin app;
    private final AuthManager auth;
    /**
     * Concurrent because the WebSocket callbacks and any thread that logs add to it, remove from
     * it and iterate it.
     */
    private final ConcurrentLinkedQueue<WsContext> sessions = new ConcurrentLinkedQueue<>();
    /**
     * Recent formatted log lines, oldest first; iterating it needs its monitor held, as onConnect
     * does, because the synchronized wrapper guards only single calls.
     */
    private final List<String> history = Collections.synchronizedList(new ArrayList<>());
    private LogAppender appender;

    public ConsoleAPI(QuartzPlugin plugin, Javalin app, AuthManager auth)
    {
        this.plugin = plugin;
        this.app = app;
        this.auth = auth;
        this.setupWebSocket();
        this.setupAppender();
    }

    private void setupWebSocket()
    {
        this.app.ws("/api/console/stream", ws ->
        {
            ws.onConnect(ctx ->
            {
                String token = ctx.queryParam("token");
                // Rejects a token that is invalid or issued for a pending reset, and any
                // connection while the plugin still requires a password change; close code 1008 is
                // the WebSocket policy-violation code.
                if (!this.auth.verifyToken(token)
                        || this.auth.isPasswordResetRequired(token)
                        || this.plugin.isPasswordChangeRequired())
                {
                    ctx.closeSession(1008, "Unauthorized");
                    return;
                }

                this.sessions.add(ctx);
                boolean includeHistory = "1".equals(ctx.queryParam("history"));
                if (includeHistory)
                {
                    synchronized (this.history)
                    {
                        for (String msg : this.history)
                        {
                            ctx.send(msg);
                        }
                    }
                }
            });

            ws.onClose(ctx -> this.sessions.remove(ctx));
            ws.onError(ctx -> this.sessions.remove(ctx));

            ws.onMessage(ctx ->
            {
                String cmd = ctx.message();
                // Dispatches each command as the console sender on the main server thread through
                // the scheduler, not on the WebSocket thread.
                Bukkit.getScheduler().runTask(this.plugin, () -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd));
            });
        });
    }

    private void setupAppender()
    {
        Logger rootLogger = (Logger) LogManager.getRootLogger();
        // Removing any earlier appender registered under this name keeps each log line from being
        // broadcast by two appenders.
        Appender existingAppender = rootLogger.getAppenders().get(APPENDER_NAME);
        if (existingAppender != null)
        {
            rootLogger.removeAppender(existingAppender);
            existingAppender.stop();
        }

        this.appender = new LogAppender();
        this.appender.start();
        rootLogger.addAppender(this.appender);
    }

    public void shutdown()
    {
        for (WsContext ctx : this.sessions)
        {
            try
            {
                if (ctx.session != null && ctx.session.isOpen())
                {
                    // 1001 is the WebSocket going-away close code.
                    ctx.closeSession(1001, "Shutting down");
                }
            }
            catch (Exception ignored)
            {
                // Ignore close errors during shutdown.
            }
        }
        this.sessions.clear();

        Logger rootLogger = (Logger) LogManager.getRootLogger();
        Appender existingAppender = rootLogger.getAppenders().get(APPENDER_NAME);
        if (existingAppender != null)
        {
            rootLogger.removeAppender(existingAppender);
            existingAppender.stop();
        }
    }

    public void broadcast(String message)
    {
        // The size check runs before the add, so the list peaks at 201 entries: at 200 nothing is
        // removed and the add makes 201, and at 201 the oldest entry is dropped first.
        if (this.history.size() > 200)
        {
            this.history.remove(0);
        }
        this.history.add(message);
        for (WsContext ctx : this.sessions)
        {
            try
            {
                if (ctx.session != null && ctx.session.isOpen())
                {
                    ctx.send(message);
                }
            }
            catch (Exception ignored)
            {
                // A failed send, such as to a client that just disconnected, must not fail the
                // logging call that got here; onClose and onError drop that session.
            }
        }
    }

    private class LogAppender extends AbstractAppender
    {
        public LogAppender()
        {
            // Registered with no filter and no layout, since append builds its own text;
            // ignoreExceptions false lets exceptions thrown by append reach the logging call.
            super(APPENDER_NAME, null, null, false, null);
        }

        @Override
        public void append(LogEvent event)
        {
            // A new SimpleDateFormat per event avoids sharing that non-thread-safe class across
            // logging threads; for example, an INFO event at 14:05:09 becomes "[14:05:09 INFO]:
            // message".
            String timestamp = new SimpleDateFormat("HH:mm:ss").format(new Date(event.getTimeMillis()));
            String level = event.getLevel().name();
            String message = event.getMessage().getFormattedMessage();
            String formatted = String.format("[%s %s]: %s", timestamp, level, message);
            if (event.getThrown() != null)
            {
                // Only the throwable's toString, meaning its class and message, is added, not the
                // stack trace.
                formatted = String.format("%s\n%s", formatted, event.getThrown().toString());
            }
            ConsoleAPI.this.broadcast(formatted);
        }
    }
}
