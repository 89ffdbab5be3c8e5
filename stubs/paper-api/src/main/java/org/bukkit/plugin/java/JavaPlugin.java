// Stand-in for Paper's API (no registry here serves it): the base class of a plug-in's main class.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;

public abstract class JavaPlugin {
    private Server server;
    private File file;
    private File dataFolder;
    private Logger logger;
    private YamlConfiguration config;

    /** Called by the server that loads the plug-in, before onEnable. */
    public final void init(Server server, File file, String name) {
        this.server = server;
        this.file = file;
        this.dataFolder = new File(file.getParentFile(), name);
        this.logger = Logger.getLogger(name);
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public Server getServer() {
        return server;
    }

    /** plugins/<name> */
    public File getDataFolder() {
        return dataFolder;
    }

    public Logger getLogger() {
        return logger;
    }

    /** A file inside the plug-in's own jar, or null. */
    public InputStream getResource(String filename) {
        try {
            URLConnection connection = new URL("jar:" + file.toURI() + "!/" + filename).openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (FileNotFoundException e) {
            return null;
        } catch (IOException e) {
            // Other I/O failures throw here, where Bukkit's getResource returns null for any
            // IOException.
            throw new UncheckedIOException(e);
        }
    }

    /** Copies the jar's config.yml to the data folder unless one is there. */
    public void saveDefaultConfig() {
        File target = new File(dataFolder, "config.yml");
        if (target.exists()) {
            return;
        }
        // When the jar holds no config.yml, Files.copy gets a null stream, where Bukkit throws an
        // IllegalArgumentException naming the missing embedded resource.
        try (InputStream input = getResource("config.yml")) {
            Files.createDirectories(dataFolder.toPath());
            Files.copy(input, target.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The data folder's config.yml, with the jar's config.yml as its defaults. */
    public YamlConfiguration getConfig() {
        if (config == null) {
            File source = new File(dataFolder, "config.yml");
            config = source.exists() ? load(source) : new YamlConfiguration();
            try (InputStream input = getResource("config.yml")) {
                if (input != null) {
                    config.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(input, StandardCharsets.UTF_8)));
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return config;
    }

    public void saveConfig() {
        try {
            getConfig().save(new File(dataFolder, "config.yml"));
        } catch (IOException e) {
            logger.severe("Could not save config.yml: " + e.getMessage());
        }
    }

    private static YamlConfiguration load(File source) {
        try (Reader reader = Files.newBufferedReader(source.toPath())) {
            return YamlConfiguration.loadConfiguration(reader);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
