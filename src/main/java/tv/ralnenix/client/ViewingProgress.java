/*
 * Keeps one account's playback progress for on-demand movies and episodes, plus up to two list
 * anchors, and seals it all in an AES-GCM envelope. The map keeps entries in order of last update.
 * update records a player snapshot and evicts the oldest entries past the cap; resume and
 * continuing decide which entries can still be resumed. resolve and resolveIndexed turn entries
 * into a row of at most 12 catalogue titles. encrypt and decrypt write and read the same field
 * order, and decrypt re-validates every field and rejects an envelope whose owner is not the
 * expected account.
 */
package tv.ralnenix.client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class ViewingProgress {
    /**
     * LIMIT caps stored items; MAX_BYTES caps the envelope, and encrypt keeps 64 bytes of it free
     * for the version byte, IV and GCM tag.
     */
    static final int LIMIT = 128, MAX_BYTES = 64 * 1024;
    static final long MIN_POSITION = 30_000L, MIN_DURATION = 120_000L;
    static final byte[] AAD = "RivalTV viewing progress v1".getBytes(StandardCharsets.UTF_8);
    final String owner;
    final LinkedHashMap<String, Item> items = new LinkedHashMap<>();
    /**
     * Keyed by whether the anchor belongs to episodes, so there are at most two entries, which
     * decrypt enforces.
     */
    final Map<Boolean, Anchor> anchors = new HashMap<>();
    ViewingProgress(String owner) {
        // Owner must be the literal prefix followed by exactly 64 lowercase hex digits; decrypt
        // relies on this check again for the decoded owner.
        if (owner == null || !owner.matches("xtream:[a-f0-9]{64}"))
            throw new IllegalArgumentException("Invalid progress account");
        this.owner = owner;
    }

    static long completionWindow(long duration) {
        // Five percent of the duration, clamped to 10 s..120 s: one hour gives 180,000 which
        // clamps to 120,000; a two-minute item gives 6,000 which rises to 10,000.
        return Math.min(120_000L, Math.max(10_000L, duration / 20L));
    }

    /** Position to resume from, or 0 when the stored progress does not fit the stream. */
    static long resume(Item item, long realDuration, boolean seekable, boolean live) {
        // The stream must match the stored duration within the larger of 30 s and 5% of it: stored
        // 3,600,000 allows 180,000, so a real 3,700,000 passes.
        if (item == null || !item.resumable() || !seekable || live
                || realDuration < MIN_DURATION
                || Math.abs(realDuration - item.duration)
                        > Math.max(MIN_POSITION, item.duration / 20L))
            return 0;
        // The window is recomputed from the real duration, so a position that fell near the end of
        // the actual stream starts from 0.
        return item.position < realDuration - completionWindow(realDuration)
                ? item.position : 0;
    }

    void update(Item identity, long position, long duration, boolean seekable, boolean live,
            boolean ended, long now) {
        // Invalid snapshots, including durations over one week, are dropped silently and the
        // existing entry stays as it was.
        if (identity == null || live || !seekable || duration < MIN_DURATION
                || position < 0 || position > duration || duration > 7L * 24 * 60 * 60 * 1000)
            return;
        Item value = new Item(identity.episode, identity.titleId, identity.mediaId,
                identity.category, position, duration, now,
                ended || position >= duration - completionWindow(duration));
        // Removing first moves the key to the end of the insertion order, because put alone would
        // keep the old place; the first key is then always the least recently updated.
        items.remove(value.key());
        items.put(value.key(), value);
        // Evicts from the front, which is the oldest update, until LIMIT remains.
        while (items.size() > LIMIT)
            items.remove(items.keySet().iterator().next());
    }

    /**
     * Linear scan that returns the earliest-inserted entry for this mediaId whether it is stored
     * as a movie or as an episode.
     */
    Item get(String mediaId) {
        for (Item value : items.values())
            if (value.mediaId.equals(mediaId)) return value;
        return null;
    }

    List<Item> continuing() {
        List<Item> values = new ArrayList<>();
        for (Item item : items.values()) if (item.resumable()) values.add(item);
        // Newest update first.
        Collections.sort(values, (a, b) -> Long.compare(b.updated, a.updated));
        return values;
    }

    /** Resolve only stored remote identifiers; no server title-search query is needed. */
    static List<OnDemand.Title> resolve(List<Item> progress, OnDemand.Catalogue movies,
            OnDemand.Catalogue series, Set<String> movieHidden, Set<String> seriesHidden)
            throws InterruptedIOException {
        if (progress.isEmpty()) return Collections.emptyList();
        Map<String, Item> wanted = new HashMap<>();
        // Keyed by kind and titleId rather than mediaId, so several episodes of one series
        // collapse to one title; only the key's presence is used later.
        for (Item item : progress)
            wanted.putIfAbsent((item.episode ? "s:" : "m:") + item.titleId, item);
        Map<String, OnDemand.Title> found = new HashMap<>();
        for (OnDemand.Catalogue catalogue : Arrays.asList(movies, series)) {
            if (catalogue == null || wanted.isEmpty()) continue;
            for (OnDemand.Title title : catalogue.titles) {
                // Checked per title so that cancelling during a large catalogue stops promptly.
                if (Thread.currentThread().isInterrupted())
                    throw new InterruptedIOException("Selection cancelled");
                String key = (title.series ? "s:" : "m:") + title.id;
                // A title whose category is hidden for its kind is treated as not found.
                if (wanted.containsKey(key) && !(title.series ? seriesHidden
                        : movieHidden).contains(title.category)) found.put(key, title);
            }
        }
        List<OnDemand.Title> rows = new ArrayList<>();
        Set<String> used = new HashSet<>();
        // Rows follow the order of progress (newest first when it comes from continuing), drop
        // repeated titles and stop adding after 12.
        for (Item item : progress) {
            String key = (item.episode ? "s:" : "m:") + item.titleId;
            OnDemand.Title title = found.get(key);
            if (title != null && used.add(key) && rows.size() < 12) rows.add(title);
        }
        return rows;
    }

    /** Use the already-loaded stable-ID store when available, else keep complete fallback. */
    static List<OnDemand.Title> resolveIndexed(Xtream.Connection connection,
            List<Item> progress, OnDemand.Catalogue movies, OnDemand.Catalogue series,
            Set<String> movieHidden, Set<String> seriesHidden) throws InterruptedIOException {
        if (connection == null) return Collections.emptyList();
        // Falls back to the full scan when any non-null catalogue lacks the indexed store; a null
        // catalogue alone does not force it.
        if ((movies != null && !(movies.titles instanceof CatalogueStore))
                || (series != null && !(series.titles instanceof CatalogueStore)))
            return resolve(progress, movies, series, movieHidden, seriesHidden);
        List<OnDemand.Title> rows = new ArrayList<>();
        Set<String> used = new HashSet<>();
        for (Item item : progress) {
            if (Thread.currentThread().isInterrupted())
                throw new InterruptedIOException("Selection cancelled");
            String id = connection.stable(item.episode ? "series-title" : "movie",
                    item.titleId);
            // The id is marked as used before the catalogue is checked, so later items for the
            // same title are skipped even when this one is not found.
            if (!used.add(id)) continue;
            OnDemand.Catalogue catalogue = item.episode ? series : movies;
            if (catalogue == null) continue;
            OnDemand.Title title = CatalogueStore.find(catalogue.titles, id);
            // The indexed hit must match the stored raw id and the kind exactly and must not be
            // hidden, or it is skipped.
            if (title == null || !title.id.equals(item.titleId)
                    || title.series != item.episode
                    || (item.episode ? seriesHidden : movieHidden).contains(title.category))
                continue;
            rows.add(title);
            if (rows.size() == 12) break;
        }
        return rows;
    }

    static int anchorPosition(List<OnDemand.Title> rows, Anchor anchor) {
        // The anchor is honoured only if its index is in range and still holds the same title id;
        // otherwise the list starts at 0.
        return anchor != null && anchor.position >= 0 && anchor.position < rows.size()
                && rows.get(anchor.position).id.equals(anchor.titleId)
                ? anchor.position : 0;
    }

    static OnDemand.Episode episode(List<OnDemand.Episode> rows, Item item) {
        if (item == null || !item.episode) return null;
        for (OnDemand.Episode row : rows)
            if (row.playable != null && row.playable.id.equals(item.mediaId)) return row;
        return null;
    }

    byte[] encrypt(SecretKey key) throws IOException, GeneralSecurityException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Field order here must match decrypt exactly; writeUTF fails on strings over 65,535
        // encoded bytes.
        out.writeUTF(owner);
        out.writeInt(items.size());
        for (Item item : items.values()) {
            out.writeBoolean(item.episode);
            out.writeUTF(item.titleId);
            out.writeUTF(item.mediaId);
            out.writeUTF(item.category);
            out.writeLong(item.position);
            out.writeLong(item.duration);
            out.writeLong(item.updated);
            out.writeBoolean(item.completed);
        }
        out.writeInt(anchors.size());
        for (Map.Entry<Boolean, Anchor> entry : anchors.entrySet()) {
            out.writeBoolean(entry.getKey());
            out.writeUTF(entry.getValue().category);
            out.writeUTF(entry.getValue().titleId);
            out.writeInt(entry.getValue().position);
        }
        // Closing flushes the data stream into the byte buffer before it is read.
        out.close();
        byte[] plain = bytes.toByteArray();
        try {
            // Checked on the plaintext before encryption so that the version byte, IV and tag
            // still fit under MAX_BYTES.
            if (plain.length > MAX_BYTES - 64) throw new IOException("Progress budget exceeded");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Initialising without parameters lets the provider pick a fresh IV, which is read
            // back with getIV; decrypt assumes it is 12 bytes long.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            cipher.updateAAD(AAD);
            ByteArrayOutputStream envelope = new ByteArrayOutputStream();
            envelope.write(1);
            envelope.write(cipher.getIV());
            envelope.write(cipher.doFinal(plain));
            return envelope.toByteArray();
        } finally {
            // The plaintext copy is zeroed on success and on failure.
            Arrays.fill(plain, (byte) 0);
        }
    }

    static ViewingProgress decrypt(SecretKey key, byte[] bytes, String expected) throws IOException,
            GeneralSecurityException {
        // 30 bytes is one version byte, a 12-byte IV and a 16-byte tag, plus at least one
        // ciphertext byte.
        if (bytes.length < 30 || bytes.length > MAX_BYTES || bytes[0] != 1)
            throw new IOException("Invalid progress envelope");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128,
                Arrays.copyOfRange(bytes, 1, 13)));
        cipher.updateAAD(AAD);
        // doFinal checks the tag, so a wrong key, a different AAD or altered bytes throw before
        // any parsing.
        byte[] plain = cipher.doFinal(bytes, 13, bytes.length - 13);
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(plain));
            String owner = in.readUTF();
            // Constant-time comparison of the encoded owner against the expected account.
            if (!MessageDigest.isEqual(owner.getBytes(StandardCharsets.UTF_8),
                    expected.getBytes(StandardCharsets.UTF_8)))
                throw new IOException("Progress account mismatch");
            ViewingProgress result = new ViewingProgress(owner);
            int count = in.readInt();
            // Counts above LIMIT are rejected, so an envelope can never hold more entries than
            // update would keep.
            if (count < 0 || count > LIMIT) throw new IOException("Progress count invalid");
            for (int i = 0; i < count; i++) {
                Item item = new Item(in.readBoolean(), in.readUTF(), in.readUTF(), in.readUTF(),
                        in.readLong(), in.readLong(), in.readLong(), in.readBoolean());
                // Items are inserted in stream order, which restores the eviction order; a
                // non-null return from put means a duplicate key and rejects the envelope.
                if (!OnDemand.numeric(item.titleId) || !item.mediaId.matches("xtream:[a-f0-9]{64}")
                        || (!item.category.isEmpty() && !OnDemand.numeric(item.category))
                        || item.position < 0 || item.position > item.duration
                        || item.duration < MIN_DURATION
                        || item.duration > 7L * 24 * 60 * 60 * 1000 || item.updated < 0
                        || result.items.put(item.key(), item) != null)
                    throw new IOException("Progress identity invalid");
            }
            int anchors = in.readInt();
            if (anchors < 0 || anchors > 2) throw new IOException("Progress anchors invalid");
            for (int i = 0; i < anchors; i++) {
                boolean episode = in.readBoolean();
                String category = in.readUTF(), title = in.readUTF();
                int position = in.readInt();
                // Anchor categories may also be "*"; positions must lie in 0..249,999, and a
                // second anchor for the same kind is rejected.
                if ((!category.equals("*") && !category.isEmpty() && !OnDemand.numeric(category))
                        || (!title.isEmpty() && !OnDemand.numeric(title))
                        || position < 0 || position >= 250_000
                        || result.anchors.put(episode, new Anchor(category, title, position)) != null)
                    throw new IOException("Progress anchor invalid");
            }
            // Any trailing byte after the last anchor makes the whole envelope invalid.
            if (in.read() != -1) throw new IOException("Unexpected progress data");
            return result;
        } finally {
            Arrays.fill(plain, (byte) 0);
        }
    }

    static final class Item {
        final boolean episode;
        final String titleId, mediaId, category;
        final long position, duration, updated;
        final boolean completed;
        Item(boolean episode, String titleId, String mediaId, String category, long position,
                long duration, long updated, boolean completed) {
            this.episode = episode;
            this.titleId = titleId;
            this.mediaId = mediaId;
            this.category = category;
            this.position = position;
            this.duration = duration;
            this.updated = updated;
            this.completed = completed;
        }
        /**
         * Identity is the kind plus the playable media id, so two episodes of one series are
         * separate entries.
         */
        String key() { return (episode ? "e:" : "m:") + mediaId; }
        boolean resumable() {
            // Example: duration 600,000 gives a 30,000 window, so positions from 30,000 up to
            // 569,999 can be resumed and 570,000 cannot.
            return !completed && duration >= MIN_DURATION && position >= MIN_POSITION
                    && position < duration - completionWindow(duration);
        }
    }

    /**
     * A remembered list position with its category and title id; anchorPosition uses it only if
     * that title is still at the same index.
     */
    static final class Anchor {
        final String category, titleId;
        final int position;
        Anchor(String category, String titleId, int position) {
            this.category = category;
            this.titleId = titleId;
            this.position = position;
        }
    }
}
