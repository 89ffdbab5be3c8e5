/*
 * Provides authenticated HTTP routes to list a directory and to read or overwrite an existing
 * file, all confined to the server's world container. Each handler first checks the session with
 * verifyContext and resolves the path query parameter against the world container. It then rejects
 * the target unless it exists, is the right kind of entry, and has a canonical path that lies
 * under the container's canonical path.
 */
package dev.raldavo.quartz.web;

import dev.raldavo.quartz.QuartzPlugin;

import io.javalin.Javalin;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class FileAPI
{
    private final QuartzPlugin plugin;
    private final Javalin app;
    private final AuthManager auth;

    public FileAPI(QuartzPlugin plugin, Javalin app, AuthManager auth)
    {
        this.plugin = plugin;
        this.app = app;
        this.auth = auth;
        this.setupRoutes();
    }

    private void setupRoutes()
    {
        this.app.get("/api/files/list", ctx ->
        {
            if (!this.auth.verifyContext(ctx))
            {
                ctx.status(401).json(Map.of("error", "Unauthorized"));
                return;
            }

            String path = ctx.queryParam("path");
            // A missing path lists the world container itself.
            if (path == null) path = "";

            File baseDir = this.plugin.getServer().getWorldContainer();
            // A ".." path still produces a File here; the canonical check below is what confines
            // it, so "../" resolves to the container's parent and is refused.
            File targetDir = new File(baseDir, path);

            // Compare path elements so sibling directories sharing a name prefix are rejected.
            if (!targetDir.exists() || !targetDir.isDirectory() || !targetDir.getCanonicalFile().toPath().startsWith(baseDir.getCanonicalFile().toPath()))
            {
                // The list route answers 400 for a rejected path, while the content routes answer
                // 404 for the same checks.
                ctx.status(400).json(Map.of("error", "Invalid path"));
                return;
            }

            // Each entry copies the immutable Map.of into a HashMap; size is File.length in bytes,
            // and lastModified is in epoch milliseconds.
            List<Map<String, Object>> files = Arrays.stream(targetDir.listFiles())
                    .<Map<String, Object>>map(f -> new HashMap<>(Map.of(
                            "name", f.getName(),
                            "isDirectory", f.isDirectory(),
                            "size", f.length(),
                            "lastModified", f.lastModified()
                    )))
                    .collect(Collectors.toList());

            ctx.json(files);
        });

        this.app.get("/api/files/content", ctx ->
        {
            if (!this.auth.verifyContext(ctx))
            {
                ctx.status(401).json(Map.of("error", "Unauthorized"));
                return;
            }

            String path = ctx.queryParam("path");
            // Unlike the list route, a missing path is an error here rather than meaning the
            // container itself.
            if (path == null)
            {
                ctx.status(400).json(Map.of("error", "Missing path"));
                return;
            }

            File baseDir = this.plugin.getServer().getWorldContainer();
            File targetFile = new File(baseDir, path);

            if (!targetFile.exists() || !targetFile.isFile() || !targetFile.getCanonicalFile().toPath().startsWith(baseDir.getCanonicalFile().toPath()))
            {
                ctx.status(404).json(Map.of("error", "Not found"));
                return;
            }

            try
            {
                // Files.readString decodes as UTF-8 and throws on malformed input, so a binary
                // file answers 500 instead of returning garbled text.
                ctx.result(Files.readString(targetFile.toPath()));
            }
            catch (Exception e)
            {
                ctx.status(500).json(Map.of("error", "Failed to read file"));
            }
        });

        this.app.post("/api/files/content", ctx ->
        {
            if (!this.auth.verifyContext(ctx))
            {
                ctx.status(401).json(Map.of("error", "Unauthorized"));
                return;
            }

            String path = ctx.queryParam("path");
            if (path == null)
            {
                ctx.status(400).json(Map.of("error", "Missing path"));
                return;
            }

            File baseDir = this.plugin.getServer().getWorldContainer();
            File targetFile = new File(baseDir, path);

            // Only existing regular files pass this check, so this route can overwrite a file but
            // never create one.
            if (!targetFile.exists() || !targetFile.isFile() || !targetFile.getCanonicalFile().toPath().startsWith(baseDir.getCanonicalFile().toPath()))
            {
                ctx.status(404).json(Map.of("error", "Not found"));
                return;
            }

            try
            {
                // The request body replaces the whole file and is written as UTF-8 by
                // Files.writeString.
                Files.writeString(targetFile.toPath(), ctx.body());
                ctx.json(Map.of("success", true));
            }
            catch (Exception e)
            {
                ctx.status(500).json(Map.of("error", "Failed to write file"));
            }
        });
    }
}
