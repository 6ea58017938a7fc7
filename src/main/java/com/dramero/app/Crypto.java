/*
 * P-256 helpers for end-to-end message encryption. They cover key generation, JWK and PKCS#8
 * import and export, ECDH key agreement, AES-GCM with associated data, and a SHA-256 key
 * fingerprint. A typical flow: generate a pair, publish publicJwk, and keep the private key as
 * PKCS#8. Then import the peer's x/y, call deriveAesKey, and encrypt and decrypt with the same
 * conversation and message ids on both sides. The decryptor must use exactly the ids used to
 * encrypt.
 */
package com.dramero.app;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Crypto {
    /**
     * ciphertext is standard Base64 of the GCM output, with the tag appended. iv is standard
     * Base64 of the 12-byte nonce.
     */
    public static class Encrypted {
        public final String ciphertext;
        public final String iv;
        public Encrypted(String ciphertext, String iv) { this.ciphertext = ciphertext; this.iv = iv; }
    }

    /**
     * This is filled on the first ecSpec() call and reused afterwards.
     */
    private static ECParameterSpec ecSpec;
    private static final int GCM_TAG_BITS = 128;

    private Crypto() {
    }

    public static KeyPair generateKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        // secp256r1 is the curve that the JWKs label as "P-256".
        generator.initialize(new ECGenParameterSpec("secp256r1"), new SecureRandom());
        return generator.generateKeyPair();
    }

    public static ECParameterSpec ecSpec() throws Exception {
        if (ecSpec == null) {
            AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
            parameters.init(new ECGenParameterSpec("secp256r1"));
            ecSpec = parameters.getParameterSpec(ECParameterSpec.class);
        }
        return ecSpec;
    }

    /**
     * Each coordinate is forced to 32 bytes, then Base64url-encoded without padding.
     * BigInteger.toByteArray can give 33 bytes (an extra sign byte) or fewer (leading zeros
     * dropped).
     */
    public static String publicJwk(PublicKey key) throws Exception {
        ECPublicKey publicKey = (ECPublicKey) key;
        String x = b64url(toFixed(publicKey.getW().getAffineX(), 32));
        String y = b64url(toFixed(publicKey.getW().getAffineY(), 32));
        return "{\"kty\":\"EC\",\"crv\":\"P-256\",\"x\":\"" + x + "\",\"y\":\"" + y + "\",\"ext\":true,\"key_ops\":[]}";
    }

    /**
     * Builds the same JSON from already-encoded x and y, which are inserted verbatim.
     */
    public static String publicJwk(String x, String y) {
        return "{\"kty\":\"EC\",\"crv\":\"P-256\",\"x\":\"" + x + "\",\"y\":\"" + y + "\",\"ext\":true,\"key_ops\":[]}";
    }

    /**
     * The result uses the standard Base64 alphabet with padding, unlike the JWK fields.
     */
    public static String exportPkcs8(PrivateKey key) {
        return Base64.getEncoder().encodeToString(key.getEncoded());
    }

    public static PrivateKey importPkcs8(String encoded) throws Exception {
        byte[] bytes = Base64.getDecoder().decode(encoded);
        return KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(bytes));
    }

    public static PrivateKey importPrivateJwk(String dParam) throws Exception {
        // The signum of 1 reads the bytes as an unsigned big-endian number, so a high first bit
        // cannot make d negative.
        BigInteger d = new BigInteger(1, b64urlDecode(dParam));
        return KeyFactory.getInstance("EC").generatePrivate(new ECPrivateKeySpec(d, ecSpec()));
    }

    public static PublicKey importPublicJwk(String xParam, String yParam) throws Exception {
        BigInteger x = new BigInteger(1, b64urlDecode(xParam));
        BigInteger y = new BigInteger(1, b64urlDecode(yParam));
        return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(new ECPoint(x, y), ecSpec()));
    }

    /**
     * The raw 32-byte P-256 shared secret is used directly as the key, which makes it an AES-256
     * key. Both sides get the same key from their own private key and the other's public key.
     */
    public static SecretKey deriveAesKey(PrivateKey privateKey, PublicKey publicKey) throws Exception {
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(privateKey);
        agreement.doPhase(publicKey, true);
        return new SecretKeySpec(agreement.generateSecret(), "AES");
    }

    public static Encrypted encrypt(String plaintext, SecretKey key, String conversationId, String messageId) throws Exception {
        byte[] iv = new byte[12];
        // A fresh random 12-byte IV is drawn on every call, so equal plaintexts give different
        // ciphertexts.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(GCM_TAG_BITS, iv));
        // The ids are bound in as associated data. If decrypt is given different ids, doFinal
        // throws AEADBadTagException instead of returning text.
        cipher.updateAAD(aad(conversationId, messageId));
        byte[] ciphertext = cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
        return new Encrypted(Base64.getEncoder().encodeToString(ciphertext), Base64.getEncoder().encodeToString(iv));
    }

    public static String decrypt(String ciphertext, String iv, String conversationId, String messageId, SecretKey key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // decodeAny accepts the IV and ciphertext in either Base64 alphabet.
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(GCM_TAG_BITS, decodeAny(iv)));
        cipher.updateAAD(aad(conversationId, messageId));
        byte[] plain = cipher.doFinal(decodeAny(ciphertext));
        return new String(plain, StandardCharsets.UTF_8);
    }

    public static String fingerprint(String xParam, String yParam) throws Exception {
        // The key order crv, kty, x, y is fixed, so the same key always hashes the same way. x and
        // y must be the Base64url strings from the JWK.
        String jwk = "{\"crv\":\"P-256\",\"kty\":\"EC\",\"x\":\"" + xParam + "\",\"y\":\"" + yParam + "\"}";
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(jwk.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder(hash.length * 2);
        for (byte value : hash) hex.append(String.format(Locale.US, "%02X", value));
        // Group the hex digits in blocks of four
        StringBuilder grouped = new StringBuilder();
        // The 32-byte hash gives 64 hex digits, which become 16 groups such as "0A1B 2C3D …".
        for (int i = 0; i < hex.length(); i += 4) {
            if (i > 0) grouped.append(' ');
            grouped.append(hex, i, Math.min(i + 4, hex.length()));
        }
        return grouped.toString();
    }

    public static byte[] aad(String conversationId, String messageId) {
        // For example, conversation "c1" and message "m9" give the bytes of "dramero:v1:c1:m9".
        return ("dramero:v1:" + conversationId + ":" + messageId).getBytes(StandardCharsets.UTF_8);
    }

    public static String b64url(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    public static byte[] b64urlDecode(String value) {
        return Base64.getUrlDecoder().decode(value);
    }

    /**
     * The standard alphabet is tried first. If that throws, for example on '-' or '_', the
     * URL-safe decoder is used.
     */
    private static byte[] decodeAny(String value) {
        try {
            return Base64.getDecoder().decode(value);
        } catch (IllegalArgumentException ignored) {
            return Base64.getUrlDecoder().decode(value);
        }
    }

    /**
     * Left-pads or trims to exactly length bytes. A 33-byte input with a leading 0x00 loses its
     * first byte. A 31-byte input gets one zero byte in front.
     */
    private static byte[] toFixed(BigInteger value, int length) {
        byte[] raw = value.toByteArray();
        if (raw.length == length) return raw;
        byte[] fixed = new byte[length];
        if (raw.length > length) System.arraycopy(raw, raw.length - length, fixed, 0, length);
        else System.arraycopy(raw, 0, fixed, length - raw.length, raw.length);
        return fixed;
    }
}
