/*
 * Stores a remembered login as an authenticated AES-GCM envelope under a caller-supplied key. The
 * login's fields are written with writeUTF and writeBoolean, encrypted with version-specific
 * associated data, and framed as version byte, nonce and ciphertext. Decrypt reverses this. It
 * accepts version 1 envelopes, which have no media flag, and version 2 envelopes, which encrypt
 * always writes. Both directions zero their plaintext buffer in a finally block, whether they
 * succeed or throw.
 */
package tv.ralnenix.client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class AccountCipher {
    /**
     * The 65536-byte cap is checked on the whole envelope in decrypt. Encrypt caps the plaintext
     * at MAX - 64 so the framed result stays under it.
     */
    static final int MAX = 1024 * 64;
    /**
     * Associated data binds each envelope to its version, so a version byte that has been changed
     * makes the tag check in decrypt fail.
     */
    private static final byte[] AAD_V2 = "RivalTV remembered account v2".getBytes(StandardCharsets.UTF_8);
    static final byte[] AAD = "RivalTV remembered account v1".getBytes(StandardCharsets.UTF_8);

    static final class Login {
        final String server;
        final String user;
        final String password;
        final boolean http;
        final boolean mediaHttp;
        /**
         * Four-argument form leaves mediaHttp false.
         */
        Login(String server, String user, String password, boolean http) {
            this(server, user, password, http, false);
        }
        Login(String server, String user, String password, boolean http, boolean mediaHttp) {
            this.server = server;
            this.user = user;
            this.password = password;
            this.http = http;
            this.mediaHttp = mediaHttp;
        }
    }

    // Envelope layout: version byte, 12-byte GCM nonce, ciphertext with tag.
    static byte[] encrypt(SecretKey key, Login login)
            throws IOException, GeneralSecurityException {
        byte[] plain = null;
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bo);
            out.writeUTF(login.server);
            out.writeUTF(login.user);
            out.writeUTF(login.password);
            out.writeBoolean(login.http);
            out.writeBoolean(login.mediaHttp);
            out.close();
            plain = bo.toByteArray();
            // Plaintext limit is 65472 bytes. Version byte, 12-byte nonce and 16-byte tag add 29,
            // so the envelope stays within MAX.
            if (plain.length > MAX - 64) throw new IOException("Account too large");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No parameters are given, so the provider generates a fresh nonce for each call. It
            // is read back with getIV.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            cipher.updateAAD(AAD_V2);
            byte[] ciphertext = cipher.doFinal(plain);
            byte[] nonce = cipher.getIV();
            // Decrypt always slices exactly bytes 1 to 12 as the nonce, so any other length would
            // be unreadable.
            if (nonce.length != 12) throw new GeneralSecurityException("Unsupported nonce");
            ByteArrayOutputStream envelope = new ByteArrayOutputStream();
            envelope.write(2);
            envelope.write(nonce);
            envelope.write(ciphertext);
            return envelope.toByteArray();
        } finally {
            if (plain != null) Arrays.fill(plain, (byte) 0);
        }
    }

    static Login decrypt(SecretKey key, byte[] encoded)
            throws IOException, GeneralSecurityException {
        // 1 version + 12 nonce + 16 tag = 29 bytes with empty ciphertext, so at least 30 bytes
        // means at least one plaintext byte.
        if (encoded == null || encoded.length < 30 || encoded.length > MAX
                || (encoded[0] != 1 && encoded[0] != 2)) {
            throw new IOException("Invalid account envelope");
        }
        byte[] plain = null;
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key,
                    new GCMParameterSpec(128, Arrays.copyOfRange(encoded, 1, 13)));
            cipher.updateAAD(encoded[0] == 1 ? AAD : AAD_V2);
            // A wrong key, changed bytes or mismatched version AAD make doFinal throw before any
            // field is parsed.
            plain = cipher.doFinal(encoded, 13, encoded.length - 13);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(plain));
            String server = in.readUTF();
            String user = in.readUTF();
            String password = in.readUTF();
            // The && short-circuits, so a version 1 envelope reads one boolean and gets mediaHttp
            // false. A version 2 envelope reads both.
            Login login = new Login(server, user, password, in.readBoolean(), encoded[0] == 2 && in.readBoolean());
            // Leftover bytes after the last field, or an empty server, user or password, reject
            // the envelope. A truncated payload already throws from readUTF or readBoolean.
            if (in.read() != -1 || login.server.isEmpty()
                    || login.user.isEmpty() || login.password.isEmpty()) {
                throw new IOException("Invalid account");
            }
            return login;
        } finally {
            if (plain != null) Arrays.fill(plain, (byte) 0);
        }
    }
}
