/*
 * Issues and checks HMAC-SHA256 signed JWTs keyed by the plugin's JWT secret. Each token carries
 * the issuer "quartz", the username as subject, a pwd_reset_required claim and a one-day expiry.
 * Handlers take the token from a cookie or a Bearer header, and verifyContext decides access, also
 * consulting the plugin's current must-change flag.
 */
package dev.raldavo.quartz.web;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.auth0.jwt.interfaces.JWTVerifier;

import dev.raldavo.quartz.QuartzPlugin;

import io.javalin.http.Context;

import java.time.Duration;
import java.util.Date;

public class AuthManager
{
    private final QuartzPlugin plugin;
    private final Algorithm algorithm;

    public AuthManager(QuartzPlugin plugin)
    {
        this.plugin = plugin;
        this.algorithm = Algorithm.HMAC256(plugin.getJwtSecret());
    }

    public String generateToken(String username)
    {
        return this.generateToken(username, false);
    }

    public String generateToken(String username, boolean passwordResetRequired)
    {
        return JWT.create()
                .withIssuer("quartz")
                .withSubject(username)
                .withClaim("pwd_reset_required", passwordResetRequired)
                .withExpiresAt(new Date(System.currentTimeMillis() + Duration.ofDays(1).toMillis()))
                .sign(algorithm);
    }

    /**
     * Checks only the signature, the issuer and the expiry, and ignores the reset claim, so
     * callers that care about it must also call isPasswordResetRequired.
     */
    public boolean verifyToken(String token)
    {
        if (token == null || token.isEmpty()) return false;
        try
        {
            JWTVerifier verifier = JWT.require(algorithm)
                    .withIssuer("quartz")
                    .build();
            verifier.verify(token);
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    public boolean verifyContext(Context ctx)
    {
        return this.verifyContext(ctx, false);
    }

    public boolean verifyContext(Context ctx, boolean allowResetPending)
    {
        String token = this.extractToken(ctx);
        DecodedJWT jwt = this.verifyAndDecode(token);
        if (jwt == null)
        {
            return false;
        }
        // A missing or non-boolean claim reads as false, because it is compared with TRUE.
        boolean tokenRequiresReset = Boolean.TRUE.equals(jwt.getClaim("pwd_reset_required").asBoolean());
        // Unless the caller allows it, access is refused while this token was issued for a pending
        // reset or while the plugin still requires a change; this means a token issued without the
        // claim is still refused while the plugin flag is set.
        if (!allowResetPending && (tokenRequiresReset || this.plugin.isPasswordChangeRequired()))
        {
            return false;
        }
        return true;
    }

    public String extractToken(Context ctx)
    {
        // The SESSIONToken cookie wins over the Authorization header when both are present.
        String token = ctx.cookie("SESSIONToken");
        if (token != null && !token.isEmpty())
        {
            return token;
        }
        String authHeader = ctx.header("Authorization");
        if (authHeader != null && authHeader.startsWith("Bearer "))
        {
            // Strips the 7-character "Bearer " prefix, so "Bearer abc" yields "abc".
            return authHeader.substring(7);
        }
        return null;
    }

    /**
     * Also returns false for an invalid token, so it must be paired with a validity check.
     */
    public boolean isPasswordResetRequired(String token)
    {
        DecodedJWT jwt = this.verifyAndDecode(token);
        if (jwt == null)
        {
            return false;
        }
        return Boolean.TRUE.equals(jwt.getClaim("pwd_reset_required").asBoolean());
    }

    private DecodedJWT verifyAndDecode(String token)
    {
        if (token == null || token.isEmpty())
        {
            return null;
        }
        try
        {
            JWTVerifier verifier = JWT.require(algorithm)
                    .withIssuer("quartz")
                    .build();
            return verifier.verify(token);
        }
        catch (Exception e)
        {
            return null;
        }
    }
}
