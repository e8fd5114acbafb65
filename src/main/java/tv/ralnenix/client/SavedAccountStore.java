/*
 * Persists one remembered login in a no-backup AtomicFile, encrypted by AccountCipher with an
 * AES-256-GCM key held in the Android Keystore under a fixed alias. A separate empty marker file
 * withdraws plain-HTTP media permission: save writes it before the encrypted file when withdrawing
 * and deletes it only after a successful write when granting, so a failure part way leaves the
 * stricter state. read applies the marker by rebuilding the login with false as its last value,
 * and forget removes file, key and marker before clearing two caches.
 */
package tv.ralnenix.client;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.Arrays;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

final class SavedAccountStore {
    private static final String ALIAS = "rival.remembered.account.v1";
    private final AtomicFile file;
    // Its presence withdraws plain-HTTP media permission from the saved login.
    private final File mediaRevocation;

    SavedAccountStore(Context context) {
        // The no-backup directory keeps the file out of Android's automatic backups, where it
        // could not be decrypted anyway since the key stays in this device's keystore.
        file = new AtomicFile(new File(context.getNoBackupFilesDir(), "remembered-account.gcm"));
        mediaRevocation = new File(context.getNoBackupFilesDir(), "media-http-revoked");
    }

    /**
     * Checks only the base file, not any backup AtomicFile may leave from an interrupted write.
     */
    synchronized boolean exists() { return file.getBaseFile().exists(); }

    /**
     * Loads the keystore on every call; with create false a missing alias throws instead of
     * generating a fresh key that could never decrypt the existing file.
     */
    SecretKey key(boolean create) throws GeneralSecurityException, IOException {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (store.containsAlias(ALIAS)) {
            return (SecretKey) store.getKey(ALIAS, null);
        }
        if (!create) throw new KeyStoreException("Remembered account key unavailable");
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .setRandomizedEncryptionRequired(true).build());
        return generator.generateKey();
    }

    synchronized void save(AccountCipher.Login login) throws IOException, GeneralSecurityException {
        if (!login.mediaHttp) {
            // Creating and syncing the empty marker makes the withdrawal durable before the new
            // login is written.
            try (FileOutputStream out = new FileOutputStream(mediaRevocation)) {
                out.getFD().sync();
            }
        }
        byte[] sealed = AccountCipher.encrypt(key(true), login);
        FileOutputStream out = null;
        try {
            out = file.startWrite();
            out.write(sealed);
            file.finishWrite(out);
        } catch (Throwable error) {
            if (out != null) file.failWrite(out);
            throw error;
        } finally {
            // The sealed bytes are zeroed whether or not the write succeeded.
            Arrays.fill(sealed, (byte) 0);
        }
        // The marker is removed only after the new file is committed; if deletion fails the caller
        // sees an error while the marker keeps HTTP media withdrawn.
        if (login.mediaHttp && mediaRevocation.exists() && !mediaRevocation.delete()) {
            throw new IOException("Cannot update media permission");
        }
    }

    synchronized AccountCipher.Login read() throws IOException, GeneralSecurityException {
        if (exists()) {
            try (InputStream input = file.openRead()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[2048];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Caps the file at 65536 bytes: 32 full 2048-byte chunks fit exactly, and one
                    // byte more throws.
                    if (bytes.size() + read > 65536) {
                        throw new IOException("Saved account too large");
                    }
                    bytes.write(buffer, 0, read);
                }
                // key(false) makes a missing keystore entry an error rather than creating a new
                // key.
                AccountCipher.Login stored = AccountCipher.decrypt(key(false), bytes.toByteArray());
                return mediaRevocation.exists()
                        ? new AccountCipher.Login(stored.server, stored.user,
                        stored.password, stored.http, false)
                        : stored;
            }
        }
        return null;
    }

    void forget() throws GeneralSecurityException, IOException {
        synchronized (this) {
            file.delete();
            // The file is verified gone before the key is deleted, so a failed delete leaves file
            // and key still paired.
            if (exists()) throw new IOException("Cannot delete saved account");
            KeyStore store = KeyStore.getInstance("AndroidKeyStore");
            store.load(null);
            if (store.containsAlias(ALIAS)) store.deleteEntry(ALIAS);
            if (mediaRevocation.exists() && !mediaRevocation.delete()) {
                throw new IOException("Cannot clear media permission marker");
            }
        }
        // Caches are cleared outside the lock and only when every step above succeeded.
        GuideCache168.clear();
        TvFeatures176.clear();
    }
}
