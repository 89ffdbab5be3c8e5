/*
 * Starts the web dashboard when the server enables the plugin. It loads the config, fills in
 * missing signing and encryption secrets, settles the admin password and saves the config, then
 * starts the web server on web.port, or 8080 if that is unset. The admin password is kept only as
 * a hash encrypted with the master key, both in a field and in the config; each check decrypts it,
 * and an update replaces it. The password methods synchronize on the plugin, so request threads
 * read the hash and the must-change flag together.
 */
package dev.raldavo.quartz;

import dev.raldavo.quartz.security.PasswordSecurity;
import dev.raldavo.quartz.web.WebServer;

import java.security.SecureRandom;
import java.util.Base64;

import org.bukkit.plugin.java.JavaPlugin;

public class QuartzPlugin extends JavaPlugin
{
    private static final int GENERATED_PASSWORD_LENGTH = 24;
    private WebServer webServer;
    private String jwtSecret;
    private String passwordMasterKey;
    private String encryptedAdminPasswordHash;
    /**
     * True while the admin must replace a generated password; it is persisted as
     * security.password.must-change, and AuthManager and ConsoleAPI consult it before granting
     * full access.
     */
    private boolean passwordChangeRequired;

    @Override
    public void onEnable()
    {
        this.saveDefaultConfig();
        this.loadConfig();

        this.webServer = new WebServer(this);
        int port = this.getConfig().getInt("web.port", 8080);
        this.webServer.start(port);

        this.getLogger().info(String.format("Quartz dashboard started on port %d", port));
    }

    @Override
    public void onDisable()
    {
        if (this.webServer != null)
        {
            // Null when onEnable threw before the server was built, for example when the stored
            // hash could not be decrypted.
            this.webServer.stop();
        }
    }

    private void loadConfig()
    {
        this.getConfig().options().copyDefaults(true);

        this.jwtSecret = this.readOrGenerateSecret("security.jwt-secret");
        this.passwordMasterKey = this.readOrGenerateSecret("security.master-key");

        // Runs after both secrets are set, because encrypting or decrypting the hash needs
        // passwordMasterKey.
        this.loadOrInitializePasswordHash();
        this.saveConfig();
    }

    private String readOrGenerateSecret(String path)
    {
        String secret = this.getConfig().getString(path, "");
        // A missing, blank or "changeme" value (in any case) is replaced with 32 random bytes,
        // which Base64 turns into a 44-character string that is written back to the config.
        if (secret == null || secret.isBlank() || "changeme".equalsIgnoreCase(secret))
        {
            byte[] random = new byte[32];
            new SecureRandom().nextBytes(random);
            secret = Base64.getEncoder().encodeToString(random);
            this.getConfig().set(path, secret);
        }
        return secret;
    }

    private void loadOrInitializePasswordHash()
    {
        String encryptedHash = this.getConfig().getString("security.password.encrypted-hash", "");
        boolean mustChange = this.getConfig().getBoolean("security.password.must-change", false);

        // The cases are tried in order: an existing encrypted hash is kept; otherwise a legacy
        // plaintext password other than "admin" is migrated without forcing a change; otherwise a
        // random password is generated and a change is forced.
        if (encryptedHash != null && !encryptedHash.isBlank())
        {
            // Validate master key can decrypt persisted hashes.
            PasswordSecurity.decrypt(encryptedHash, passwordMasterKey);
            // Any exception from the decrypt call above propagates out of onEnable, so the web
            // server is never started with a master key that cannot read the hash.
            this.encryptedAdminPasswordHash = encryptedHash;
            this.passwordChangeRequired = mustChange;
            return;
        }

        // The value is read only when it is a plain string, because security.password is also the
        // parent section of encrypted-hash and must-change.
        String legacyPlaintextPassword = this.getConfig().isString("security.password")
                ? this.getConfig().getString("security.password", "")
                : "";

        if (legacyPlaintextPassword != null && !legacyPlaintextPassword.isBlank()
                && !"admin".equals(legacyPlaintextPassword))
        {
            this.setAdminPasswordInternal(legacyPlaintextPassword, false);
            this.getLogger().warning("Migrated legacy plaintext admin password to encrypted hash storage.");
            this.clearLegacyPlaintextPasswordField();
            return;
        }

        String generatedPassword = PasswordSecurity.generateStrongPassword(GENERATED_PASSWORD_LENGTH);
        this.setAdminPasswordInternal(generatedPassword, true);
        this.clearLegacyPlaintextPasswordField();
        this.getLogger().warning("Generated an initial admin password for Quartz web login.");
        this.getLogger().warning("Initial password: " + generatedPassword);
        this.getLogger().warning("You must change this password on first login.");
    }

    private void clearLegacyPlaintextPasswordField()
    {
        // Only a string value is removed, so the section that holds encrypted-hash and must-change
        // is left in place.
        if (this.getConfig().isString("security.password"))
        {
            this.getConfig().set("security.password", null);
        }
    }

    /**
     * Hashes the password, encrypts the hash with the master key, and writes the result and the
     * flag to the in-memory config only; callers must call saveConfig to persist them.
     */
    private void setAdminPasswordInternal(String rawPassword, boolean requirePasswordChange)
    {
        String hashed = PasswordSecurity.hashPassword(rawPassword);
        this.encryptedAdminPasswordHash = PasswordSecurity.encrypt(hashed, this.passwordMasterKey);
        this.passwordChangeRequired = requirePasswordChange;

        this.getConfig().set("security.password.encrypted-hash", this.encryptedAdminPasswordHash);
        this.getConfig().set("security.password.must-change", this.passwordChangeRequired);
    }

    public synchronized boolean verifyAdminPassword(String candidate)
    {
        if (candidate == null || candidate.isBlank()
                || this.encryptedAdminPasswordHash == null || this.encryptedAdminPasswordHash.isBlank())
        {
            return false;
        }
        try
        {
            String storedHash = PasswordSecurity.decrypt(this.encryptedAdminPasswordHash, this.passwordMasterKey);
            return PasswordSecurity.verifyPassword(candidate, storedHash);
        }
        catch (Exception e)
        {
            this.getLogger().severe("Unable to verify admin password hash. Check security.master-key and security.password.encrypted-hash.");
            return false;
        }
    }

    public synchronized void updateAdminPassword(String newPassword)
    {
        // Weak passwords are rejected before the stored hash is touched, so a failed update leaves
        // the old password and flag unchanged.
        if (!PasswordSecurity.isStrongPassword(newPassword))
        {
            throw new IllegalArgumentException("Password must be at least 12 characters with upper, lower, digit, and symbol.");
        }
        this.setAdminPasswordInternal(newPassword, false);
        this.saveConfig();
    }

    public synchronized boolean isPasswordChangeRequired()
    {
        return this.passwordChangeRequired;
    }

    public String getJwtSecret()
    {
        return this.jwtSecret;
    }

    public String getPasswordMasterKey()
    {
        return this.passwordMasterKey;
    }
}
