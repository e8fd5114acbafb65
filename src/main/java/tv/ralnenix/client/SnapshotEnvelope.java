/*
 * Seals bytes as a 12-byte nonce followed by AES-GCM ciphertext and its 16-byte tag, bound to a
 * fixed associated-data label. open splits the nonce back off and decrypts, so any altered byte, a
 * different key or a different label makes doFinal throw.
 */
package tv.ralnenix.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** Authenticated AES-GCM container for cached catalogue metadata. */
final class SnapshotEnvelope {
    static final int MAX = 2_097_152;
    private static final byte[] AAD = "RivalTV catalogue snapshot v1"
            .getBytes(StandardCharsets.UTF_8);

    static byte[] seal(SecretKey key, byte[] plaintext)
            throws GeneralSecurityException, IOException {
        // The plaintext limit leaves room for the 28 bytes of nonce and tag, so a sealed envelope
        // is at most MAX − 36 bytes and always passes open's size check.
        if (plaintext.length > MAX - 64) throw new IOException("Cache metadata limit");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        cipher.updateAAD(AAD);
        byte[] iv = cipher.getIV();
        // The cipher chooses the nonce at init, and open reads exactly 12 bytes back, so any other
        // length is refused.
        if (iv.length != 12) throw new IOException("Cache nonce unavailable");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(iv);
        out.write(cipher.doFinal(plaintext));
        return out.toByteArray();
    }

    static byte[] open(SecretKey key, byte[] envelope)
            throws GeneralSecurityException, IOException {
        // 28 bytes is a 12-byte nonce plus a 16-byte tag, the size of a sealed empty plaintext.
        if (envelope.length < 28 || envelope.length > MAX)
            throw new IOException("Invalid cache envelope");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key,
                new GCMParameterSpec(128, Arrays.copyOf(envelope, 12)));
        cipher.updateAAD(AAD);
        return cipher.doFinal(envelope, 12, envelope.length - 12);
    }
}
