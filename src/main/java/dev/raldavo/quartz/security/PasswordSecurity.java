/*
 * Hashes dashboard passwords with salted PBKDF2-HMAC-SHA256 into a self-describing string, and
 * seals strings with AES-GCM under a key digested from the master key. hashPassword and
 * verifyPassword share the dollar-separated four-field format and the private pbkdf2 routine.
 * encrypt and decrypt share the IV-then-ciphertext layout and the private cipher factory. Every
 * generated password passes isStrongPassword, since it has at least 12 characters and one from
 * each class.
 */
package dev.raldavo.quartz.security;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Password hashing (PBKDF2) and encryption of the stored hash (AES-GCM under the master key).
 */
public final class PasswordSecurity
{
    private static final String HASH_PREFIX = "pbkdf2-sha256";
    /**
     * Written into each hash, so changing it affects only new hashes; verifyPassword reads the
     * count back from the stored string.
     */
    private static final int ITERATIONS = 210_000;
    private static final int SALT_BYTES = 16;
    /**
     * PBKDF2 output length: 256 bits is a 32-byte hash, 44 Base64 characters.
     */
    private static final int HASH_BITS = 256;
    /**
     * decrypt takes exactly this many leading bytes as the IV.
     */
    private static final int IV_BYTES = 12;
    /**
     * A 128-bit tag makes doFinal's output 16 bytes longer than the plaintext.
     */
    private static final int TAG_BITS = 128;
    private static final String UPPER = "ABCDEFGHJKLMNPQRSTUVWXYZ";
    private static final String LOWER = "abcdefghijkmnopqrstuvwxyz";
    private static final String DIGITS = "23456789";
    private static final String SYMBOLS = "!@#$%^&*-_=+?";
    /**
     * One SecureRandom shared by salts, IVs and generated passwords.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private PasswordSecurity()
    {
    }

    /**
     * Returns "pbkdf2-sha256$iterations$salt$hash", salt and hash in Base64.
     */
    public static String hashPassword(String password)
    {
        // A new 16-byte salt per call, so hashing the same password twice gives different strings.
        byte[] salt = new byte[SALT_BYTES];
        RANDOM.nextBytes(salt);
        Base64.Encoder base64 = Base64.getEncoder();
        // Standard Base64 never emits '$', so verifyPassword's split recovers exactly four fields,
        // e.g. pbkdf2-sha256$210000$<24 chars>$<44 chars>.
        return String.join("$", HASH_PREFIX, String.valueOf(ITERATIONS),
                base64.encodeToString(salt), base64.encodeToString(pbkdf2(password, salt, ITERATIONS)));
    }

    /**
     * Compares in constant time. A malformed stored hash verifies nothing.
     */
    public static boolean verifyPassword(String candidate, String storedHash)
    {
        // A null stored hash becomes zero parts and fails the length check below.
        String[] parts = storedHash == null ? new String[0] : storedHash.split("\\$");
        if (candidate == null || parts.length != 4 || !HASH_PREFIX.equals(parts[0]))
        {
            return false;
        }
        Base64.Decoder base64 = Base64.getDecoder();
        byte[] expected = base64.decode(parts[3]);
        // Rehashes the candidate with the stored salt and iteration count, exactly as the stored
        // hash was made.
        byte[] actual = pbkdf2(candidate, base64.decode(parts[2]), Integer.parseInt(parts[1]));
        return MessageDigest.isEqual(expected, actual);
    }

    /**
     * Returns Base64 of IV and ciphertext with its tag.
     */
    public static String encrypt(String plaintext, String masterKey)
    {
        try
        {
            // A new random IV per call; GCM must not reuse an IV under one key, and equal
            // plaintexts then encrypt differently.
            byte[] iv = new byte[IV_BYTES];
            RANDOM.nextBytes(iv);
            Cipher cipher = cipher(Cipher.ENCRYPT_MODE, masterKey, iv);
            byte[] sealed = cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
            // An n-byte UTF-8 plaintext gives 12 + n + 16 bytes before Base64.
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(IV_BYTES + sealed.length).put(iv).put(sealed).array());
        }
        catch (GeneralSecurityException e)
        {
            throw new IllegalStateException("Encryption failed", e);
        }
    }

    /**
     * Throws IllegalStateException under a wrong key or for tampered data.
     */
    public static String decrypt(String encrypted, String masterKey)
    {
        try
        {
            // Bad Base64 throws IllegalArgumentException, caught below with the cipher failures.
            byte[] data = Base64.getDecoder().decode(encrypted);
            // The first 12 bytes are the IV written by encrypt; doFinal checks the tag on the rest
            // before returning plaintext.
            Cipher cipher = cipher(Cipher.DECRYPT_MODE, masterKey, Arrays.copyOf(data, IV_BYTES));
            return new String(cipher.doFinal(data, IV_BYTES, data.length - IV_BYTES), StandardCharsets.UTF_8);
        }
        catch (GeneralSecurityException | IllegalArgumentException e)
        {
            throw new IllegalStateException("Decryption failed; check security.master-key", e);
        }
    }

    /**
     * At least 12 characters with an upper, a lower, a digit and a symbol.
     */
    public static boolean isStrongPassword(String password)
    {
        // Class checks use Unicode Character methods, so non-ASCII letters count; a symbol is any
        // character neither letter, digit nor whitespace. Legacy-Pass-123 passes: 15 characters
        // with L, e, 1 and -.
        return password != null && password.length() >= 12
                && password.chars().anyMatch(Character::isUpperCase)
                && password.chars().anyMatch(Character::isLowerCase)
                && password.chars().anyMatch(Character::isDigit)
                && password.chars().anyMatch(c -> !Character.isLetterOrDigit(c) && !Character.isWhitespace(c));
    }

    /**
     * One character of each class, the rest from all of them, shuffled.
     */
    public static String generateStrongPassword(int length)
    {
        String all = UPPER + LOWER + DIGITS + SYMBOLS;
        List<Character> chars = new ArrayList<>();
        for (String set : new String[] {UPPER, LOWER, DIGITS, SYMBOLS})
        {
            // One character from each class comes first so every result meets isStrongPassword.
            chars.add(set.charAt(RANDOM.nextInt(set.length())));
        }
        // Lengths below 12 become 12, and the four seeded characters count toward it: length 16
        // adds 12 more, length 5 still gives 12.
        while (chars.size() < Math.max(length, 12))
        {
            chars.add(all.charAt(RANDOM.nextInt(all.length())));
        }
        // Shuffling moves the seeded characters off the first four positions, where their classes
        // would otherwise be known.
        Collections.shuffle(chars, RANDOM);
        StringBuilder password = new StringBuilder();
        chars.forEach(password::append);
        return password.toString();
    }

    private static byte[] pbkdf2(String password, byte[] salt, int iterations)
    {
        try
        {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, HASH_BITS);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        }
        catch (GeneralSecurityException e)
        {
            throw new IllegalStateException("Hashing failed", e);
        }
    }

    /**
     * The AES-256 key is the SHA-256 digest of the master key.
     */
    private static Cipher cipher(int mode, String masterKey, byte[] iv) throws GeneralSecurityException
    {
        // SHA-256 always gives 32 bytes, so any master key string yields an AES-256 key; another
        // string gives another key and decrypt then fails the tag check.
        byte[] key = MessageDigest.getInstance("SHA-256").digest(masterKey.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, iv));
        return cipher;
    }
}
