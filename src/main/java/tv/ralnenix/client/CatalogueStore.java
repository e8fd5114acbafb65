/*
 * Keeps a large list of catalogue rows on disk in a per-store folder and exposes it as a read-only
 * java.util.List; each row is encoded by a Codec and sealed with AES-GCM under a random per-store
 * key. A store is filled by append calls and then sealed by commit: rows can be read only after
 * commit, and append is refused from then on. Row bytes go to the rows file, their offsets to
 * order, each group's positions to a category file, and an id hash table to unique, so lookups by
 * position, id, group and recency need no full scan. Most instance methods are synchronized, and
 * the category, visible and recent views take the store's lock for each read. A committed store
 * can be copied with writeSnapshot and rebuilt with readMetadata and reopen; such reopened folders
 * are counted per parent directory and are not erased when closed.
 */
package tv.ralnenix.client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A List whose size is the row count and whose get decrypts one row per call through a small LRU
 * cache; add, set and remove keep AbstractList's behavior of throwing
 * UnsupportedOperationException, so rows enter only through append.
 */
final class CatalogueStore<T> extends AbstractList<T> implements Closeable {
    /**
     * SLOTS is a power of two, so an id hashes into the unique table with a mask; MAX_ROW_BYTES
     * caps one ciphertext; CACHE_CHARGE is 2 MiB of estimated row memory; the writer and reader
     * limits bound how many category files stay open at once.
     */
    static final int SLOTS = 524_288, MAX_ROWS = 250_000, CACHE_ROWS = 128, CACHE_CHARGE = 2_097_152, RECENT_LIMIT = 48, CATEGORY_WRITERS = 16, CATEGORY_READERS = 8, MAX_ROW_BYTES = 65_536;
    /**
     * MAX_DISK is 268,435,456 bytes per store, and RESERVE is 33,554,432 bytes that must stay free
     * on the device after each write.
     */
    static final long MAX_DISK = 256L * 1024L * 1024L, RESERVE = 32L * 1024L * 1024L;

    private static boolean initialized;
    private static File root;
    /**
     * Counts open reopened stores per generation directory, meaning the parent of a store folder.
     */
    private static final Map<File, Integer> snapshotPins = new HashMap<>();
    /**
     * A 32-byte random key gives AES-256; close zeroes it and drops the reference.
     */
    private byte[] key = new byte[32];
    private final SecureRandom random = new SecureRandom();
    /**
     * Scratch buffers reused under the lock: word holds an 8-byte offset or a 4-byte int, header
     * holds a 4-byte length and a 12-byte nonce, and uniqueEntry holds a 4-byte position plus one
     * and a 32-byte digest.
     */
    private final byte[] word = new byte[8], header = new byte[16], uniqueEntry = new byte[36];
    private final long started = System.nanoTime();
    /**
     * secureNanos and indexNanos add up encode-and-encrypt time and index-write time for the
     * commit metrics; dataOffset is the end of the rows file during import.
     */
    private long secureNanos, indexNanos, dataOffset;
    private final EncodingBuffer encoded = new EncodingBuffer();
    /**
     * Both maps keep groups in first-seen order; that order numbers the category-N files, orders
     * browsing, and is the order a snapshot records.
     */
    private final Map<String, File> groups = new LinkedHashMap<>();
    private final Map<String, Integer> counts = new LinkedHashMap<>();
    /**
     * Access-order maps, so the first key is always the least recently used handle.
     */
    private final LinkedHashMap<File, RandomAccessFile> categoryWriters = new LinkedHashMap<>(CATEGORY_WRITERS, .75f, true), categoryReaders = new LinkedHashMap<>(CATEGORY_READERS, .75f, true);
    /**
     * used starts at 18,874,368 bytes, which is 524,288 slots times 36 bytes, the unique table
     * allocated up front; budgetCharge is everything claimed from CatalogueBudget, released once
     * on close.
     */
    private long used = 24L * 786_432L, budgetCharge;
    /**
     * rowCache is an access-order LRU of decrypted rows; rowCharges holds each cached row's
     * estimated cost, and cacheCharge is their sum.
     */
    private final LinkedHashMap<Integer, T> rowCache = new LinkedHashMap<>(32, .75f, true);
    private final Map<Integer, Integer> rowCharges = new HashMap<>();
    private int cacheCharge;
    /**
     * A min-heap by recency time; on equal times the higher position sorts first, so poll drops
     * the oldest time and, among ties, the later-appended row.
     */
    private final PriorityQueue<long[]> recent = new PriorityQueue<>(RECENT_LIMIT, (a, b) -> a[0] == b[0] ? Long.compare(b[1], a[1]) : Long.compare(a[0], b[0]));
    /**
     * Positions of the recent rows, newest first, filled by commit or read back from the recent
     * file.
     */
    private int[] recentPositions = new int[0];
    private final Codec<T> codec;
    private final File folder;
    private final RandomAccessFile data;
    private final RandomAccessFile index;
    private final RandomAccessFile unique;
    private MessageDigest identifierDigest;
    private Cipher encryptor, decryptor;
    private long diskLimit;
    /**
     * append sets a bit for each unique slot it fills, and probing stops at a clear bit without
     * reading the file; null after commit or close.
     */
    private BitSet importSlots;
    /**
     * retained marks a store rebuilt from a snapshot, whose folder is unpinned rather than erased
     * on close.
     */
    private boolean closed, committed, retained;
    private int count;

    /**
     * Adds one pin to the folder's parent directory.
     */
    private static synchronized void pin(File folder) {
        File generation = folder.getParentFile();
        snapshotPins.put(generation, (snapshotPins.containsKey(generation) ? snapshotPins.get(generation) : 0) + 1);
    }

    /**
     * Removes one pin and drops the entry at zero, so pinned turns false once the last reopened
     * store of that generation closes.
     */
    private static synchronized void unpin(File folder) {
        File generation = folder.getParentFile();
        int left = (snapshotPins.containsKey(generation) ? snapshotPins.get(generation) : 0) - 1;
        if (left <= 0) snapshotPins.remove(generation);
        else snapshotPins.put(generation, left);
    }

    static synchronized boolean pinned(File generation) {
        return snapshotPins.containsKey(generation);
    }

    /**
     * Only the first successful call has any effect, and it erases whatever the directory already
     * holds before recreating it.
     */
    static synchronized void initialize(File directory) throws IOException {
        if (initialized) return;
        root = directory;
        prepareDirectory(root);
        initialized = true;
    }

    /**
     * mkdirs returns false when the directory already exists, so the isDirectory check keeps that
     * case from failing.
     */
    static void prepareDirectory(File directory) throws IOException {
        if (!erase(directory)) throw capacity();
        if (!directory.mkdirs() && !directory.isDirectory()) throw capacity();
    }

    /**
     * With no prior initialize, a random folder under the system temp directory becomes the root.
     * If an earlier initialize set root and then failed, initialized is still false, so this
     * throws instead of falling back. Each store gets its own fresh UUID subfolder, and mkdir
     * fails if it already exists.
     */
    private static synchronized File directory() throws IOException {
        if (!initialized) {
            if (root != null) throw capacity();
            initialize(new File(System.getProperty("java.io.tmpdir"), "ralnenix-session-catalogues-" + UUID.randomUUID()));
        }
        File dir = new File(root, UUID.randomUUID().toString());
        if (!dir.mkdir()) throw capacity();
        return dir;
    }

    static Xtream.Failure capacity() {
        return new Xtream.Failure("[STORAGE-CAPACITY] Catalogue storage is full or unavailable. Each list supports 250,000 records and 256 MiB encrypted storage; 32 MiB free device space is reserved. No partial catalogue was installed. Free device storage and retry.");
    }

    private String phase = "SESSION-CATALOGUE";
    /**
     * The phase is appended to the common message, for example capacity("X") ends with " Phase:
     * X.".
     */
    static Xtream.Failure capacity(String phase) {
        return new Xtream.Failure(capacity().getMessage() + " Phase: " + phase + ".");
    }

    /**
     * Builds a store with the full MAX_DISK limit and records the phase used in later capacity
     * failures and metrics; an IOException from construction is replaced by capacity(phase).
     */
    @SuppressWarnings("PMD.UseTryWithResources")
    static <R> CatalogueStore<R> create(Codec<R> codec, String phase) throws IOException {
        try {
            CatalogueStore<R> store = new CatalogueStore<>(codec);
            store.phase = phase;
            return store;
        } catch (IOException e) {
            throw capacity(phase);
        }
    }

    /** Creates one encrypted list store; supports 250,000 rows and 256 MiB encrypted storage. */
    CatalogueStore(Codec<T> codec, long diskLimit) throws IOException {
        // The limit must at least cover the unique table allocated up front (18,874,368 bytes) and
        // may not exceed MAX_DISK.
        if (diskLimit < used || diskLimit > MAX_DISK) throw capacity();
        this.diskLimit = diskLimit;
        this.codec = codec; folder = directory(); random.nextBytes(key);
        // The budget is claimed before any file exists; every failure path below releases exactly
        // budgetCharge.
        CatalogueBudget.claim(used); budgetCharge = used;
        RandomAccessFile d = null, i = null, u = null;
        try {
            // The device must hold the unique table plus the 32 MiB reserve before anything is
            // created.
            if (folder.getUsableSpace() < used + RESERVE) throw capacity();
            d = new RandomAccessFile(new File(folder, "rows"), "rw");
            i = new RandomAccessFile(new File(folder, "order"), "rw");
            u = new RandomAccessFile(new File(folder, "unique"), "rw");
            // The hash table is sized to all slots at once; a slot whose position field reads zero
            // counts as empty.
            u.setLength(used);
        } catch (IOException failure) {
            if (d != null) d.close();
            if (i != null) i.close();
            if (u != null) u.close();
            // Undoes every earlier step: closes opened files, deletes the folder, zeroes the key
            // and returns the budget.
            erase(folder); Arrays.fill(key, (byte) 0); CatalogueBudget.release(budgetCharge); budgetCharge = 0; throw capacity();
        }
        data = d; index = i; unique = u;
        try {
            identifierDigest = MessageDigest.getInstance("SHA-256");
            encryptor = Cipher.getInstance("AES/GCM/NoPadding");
            decryptor = Cipher.getInstance("AES/GCM/NoPadding");
        } catch (GeneralSecurityException failure) { close(); throw capacity(); }
        importSlots = StorageSpace177.newSlots();
    }

    /**
     * Rebuilds a committed, read-only store over a snapshot copy: no encryptor is created and
     * committed is set, so append is refused while get works.
     */
    private CatalogueStore(Codec<T> codec, File folder, Metadata metadata) throws IOException {
        this.codec = codec; this.folder = folder; diskLimit = MAX_DISK; retained = true;
        key = metadata.key.clone(); count = metadata.count; used = CatalogueSnapshots.bytes(folder); committed = true;
        // Each index file must match the metadata: order holds 8 bytes per row (1,000 rows give
        // 8,000 bytes), unique is the full table, and recent is whole ints, at most 48 of them or
        // 192 bytes.
        if (new File(folder, "order").length() != count * 8L || new File(folder, "unique").length() != 24L * 786_432L || new File(folder, "recent").length() % 4 != 0 || new File(folder, "recent").length() > 4L * 48) throw new IOException("Invalid indexes");
        // Category files are numbered by metadata group order, which writeSnapshot takes from
        // groups and which matches the order append created category-N.
        int i = 0; for (Map.Entry<String, Integer> entry : metadata.groups.entrySet()) {
            File categoryFile = CatalogueSnapshots.safe(folder, "category-" + i++);
            if (categoryFile.length() != entry.getValue() * 4L) throw new IOException("Invalid category index");
            groups.put(entry.getKey(), categoryFile); counts.put(entry.getKey(), entry.getValue());
        }
        recentPositions = new int[(int) (new File(folder, "recent").length() / 4)];
        try (DataInputStream in = new DataInputStream(new FileInputStream(new File(folder, "recent")))) {
            // Each stored recent position must name an existing row.
            for (int j = 0; j < recentPositions.length; j++) if ((recentPositions[j] = in.readInt()) < 0 || recentPositions[j] >= count) throw new IOException("Invalid recent index");
        }
        RandomAccessFile d = null, i1 = null, u = null;
        try {
            d = new RandomAccessFile(new File(folder, "rows"), "r");
            i1 = new RandomAccessFile(new File(folder, "order"), "r");
            u = new RandomAccessFile(new File(folder, "unique"), "r");
            decryptor = Cipher.getInstance("AES/GCM/NoPadding");
            identifierDigest = MessageDigest.getInstance("SHA-256");
        } catch (IOException | GeneralSecurityException e) {
            // On failure, every handle opened so far is closed and the cloned key is zeroed.
            RandomAccessFile[] files = {d, i1, u}; for (RandomAccessFile file : files) if (file != null) file.close();
            Arrays.fill(key, (byte) 0); throw new IOException("Cache unavailable");
        }
        // The folder is pinned only after every file opened, so a failed reopen leaves no pin.
        data = d; index = i1; unique = u; pin(folder);
    }

    /**
     * read must consume fields in exactly the order and types write produced them.
     */
    interface Codec<T> {
        void write(DataOutputStream out, T value) throws IOException;
        T read(DataInputStream in) throws IOException;
    }

    /**
     * Writes six UTF strings, then the live flag; writeUTF cannot encode null or a string over
     * 65,535 encoded bytes, so every string field must meet that. read relies on Java's
     * left-to-right argument evaluation to match the write order.
     */
    static final Codec<Playlist.Channel> CHANNEL = new Codec<>() {
        public void write(DataOutputStream out, Playlist.Channel value) throws IOException {
            out.writeUTF(value.id); out.writeUTF(value.name); out.writeUTF(value.group); out.writeUTF(value.url);
            out.writeUTF(value.epgId); out.writeUTF(value.logoUrl); out.writeBoolean(value.providerLive);
        }
        public Playlist.Channel read(DataInputStream in) throws IOException {
            return new Playlist.Channel(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF(), in.readBoolean());
        }
    };

    /**
     * playable follows a presence flag as a nested CHANNEL record, and added comes last; read
     * takes the strings into locals first so the nested read comes after the flag.
     */
    static final Codec<OnDemand.Title> TITLE = new Codec<>() {
        public void write(DataOutputStream out, OnDemand.Title value) throws IOException {
            out.writeUTF(value.id); out.writeUTF(value.name); out.writeUTF(value.category); out.writeUTF(value.group); out.writeUTF(value.extension);
            out.writeUTF(value.logo); out.writeBoolean(value.series); out.writeBoolean(value.playable != null); if (value.playable != null) CHANNEL.write(out, value.playable); out.writeLong(value.added);
        }
        public OnDemand.Title read(DataInputStream in) throws IOException {
            String id = in.readUTF(), name = in.readUTF(), category = in.readUTF(), group = in.readUTF(), ext = in.readUTF(), logo = in.readUTF(); boolean series = in.readBoolean();
            Playlist.Channel media = in.readBoolean() ? CHANNEL.read(in) : null;
            return new OnDemand.Title(id, name, category, group, ext, logo, series, media, in.readLong());
        }
    };

    synchronized int categoryReaderCount() { return categoryReaders.size(); }

    /**
     * Keeps at most 8 read handles; when full, it closes the least recently used one before
     * opening another.
     */
    private RandomAccessFile categoryReader(File file) throws IOException {
        RandomAccessFile reader = categoryReaders.get(file);
        if (reader != null) return reader;
        if (categoryReaders.size() >= CATEGORY_READERS) {
            File oldest = categoryReaders.keySet().iterator().next();
            categoryReaders.remove(oldest).close();
        }
        reader = new RandomAccessFile(file, "r");
        categoryReaders.put(file, reader);
        return reader;
    }

    synchronized int categoryWriterCount() { return categoryWriters.size(); }

    /**
     * Keeps at most 16 write handles with the same eviction; a new handle seeks to the end, so a
     * file reopened after eviction keeps appending instead of overwriting its start.
     */
    private RandomAccessFile categoryWriter(File file) throws IOException {
        RandomAccessFile writer = categoryWriters.get(file);
        if (writer != null) return writer;
        if (categoryWriters.size() >= CATEGORY_WRITERS) {
            File oldest = categoryWriters.keySet().iterator().next();
            categoryWriters.remove(oldest).close();
        }
        RandomAccessFile created = new RandomAccessFile(file, "rw");
        created.seek(created.length());
        categoryWriters.put(file, created);
        return created;
    }

    /**
     * Tries every handle, clears the map even on error, then rethrows the last failure.
     */
    private void closeCategoryWriters() throws IOException {
        IOException error = null;
        for (RandomAccessFile writer : categoryWriters.values()) try { writer.close(); } catch (IOException failure) { error = failure; }
        categoryWriters.clear(); if (error != null) throw error;
    }

    CatalogueStore(Codec<T> codec) throws IOException { this(codec, MAX_DISK); }

    /**
     * One Cipher per direction is re-initialised on every call with that row's nonce and a 128-bit
     * tag; a tampered row or wrong key fails decryption and becomes the integrity failure.
     */
    private byte[] crypt(int mode, byte[] nonce, byte[] bytes) throws IOException {
        try {
            Cipher cipher = mode == Cipher.ENCRYPT_MODE ? encryptor : decryptor;
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        return cipher.doFinal(bytes);
        } catch (GeneralSecurityException e) { throw new Xtream.Failure("[STORAGE-INTEGRITY] Session catalogue could not be verified. Disconnect and reload; no private data is displayed."); }
    }

    /** Encrypts and indexes one row; returns false when a row with the same id is already stored. */
    synchronized boolean append(String id, String group, T value) throws IOException { return append(id, group, value, 0); }
    /**
     * A recencyTime above zero makes the row a candidate for the recent list; zero leaves it out.
     */
    synchronized boolean append(String id, String group, T value, long recencyTime) throws IOException {
        try {
        ProviderBody.cancelled();
        // Rows are accepted only between construction and commit.
        if (closed || committed) throw new IOException("Session catalogue is closed");
        final byte[] digest = identifierDigest.digest(id.getBytes(StandardCharsets.UTF_8));
        // The slot is the first four digest bytes read big-endian and masked to 19 bits; bytes 12
        // 34 56 78 in hex give 0x45678, slot 284,280, file offset 10,234,080.
        int slot = (((digest[0] & 255) << 24) | ((digest[1] & 255) << 16) | ((digest[2] & 255) << 8) | (digest[3] & 255)) & (SLOTS - 1);
        int probes = 0, existing; byte[] previous = new byte[32];
        // Linear probing stops at an empty slot or a clear import bit; finding the same digest
        // returns false before anything is written or charged.
        while (probes < SLOTS && (importSlots == null || importSlots.get(slot))) {
            unique.seek(slot * 36L); unique.readFully(word, 0, 4); existing = ByteBuffer.wrap(word).getInt(); if (existing == 0) break;
            unique.readFully(previous); if (MessageDigest.isEqual(previous, digest)) return false;
            probes++; slot = (slot + 1) & (SLOTS - 1);
        }
        // The row limit is checked after the duplicate test, so a repeated id on a full store
        // still returns false.
        if (count >= MAX_ROWS) throw capacity(phase);
        long start = System.nanoTime(); encoded.reset(); DataOutputStream out = new DataOutputStream(encoded);
        // Each row gets a fresh random 12-byte nonce, stored next to its ciphertext.
        codec.write(out, value); byte[] nonce = new byte[12], encrypted; random.nextBytes(nonce); encrypted = crypt(Cipher.ENCRYPT_MODE, nonce, encoded.toByteArray());
        secureNanos += System.nanoTime() - start;
        // The charge covers a 16-byte header, the ciphertext, an 8-byte order entry and a 4-byte
        // category entry: a 100-byte encoding becomes 116 bytes with the GCM tag, giving 144. The
        // usable-space figure must also exceed the row plus the reserve.
        long addition = 4 + 12 + encrypted.length + 8 + 4; if (encrypted.length > MAX_ROW_BYTES || used + addition > diskLimit || StorageSpace177.usable(folder, addition) < addition + RESERVE) throw capacity(phase);
        CatalogueBudget.claim(addition); budgetCharge += addition;
        // A new group takes the next category number; at most 10,001 groups are allowed, the same
        // bound readMetadata enforces.
        File file = groups.get(group); if (file == null) { if (groups.size() >= 10_001) throw capacity(phase); file = new File(folder, "category-" + groups.size()); groups.put(group, file); counts.put(group, 0); }
        try {
            // Rows are written at the current file pointer, which only these writes move until
            // commit allows reads, so dataOffset stays equal to it.
            long storageStart = System.nanoTime(), offset = dataOffset; ByteBuffer.wrap(header).putInt(encrypted.length).put(nonce); data.write(header); data.write(encrypted);
            // The order entry maps position count to its offset; category files receive positions
            // in rising order, which browsePosition's binary search depends on; unique stores
            // count plus one so zero still means empty.
            dataOffset += header.length + encrypted.length; ByteBuffer.wrap(word).putLong(offset); index.write(word); ByteBuffer.wrap(word).putInt(count); categoryWriter(file).write(word, 0, 4); ByteBuffer.wrap(uniqueEntry).putInt(count + 1).put(digest); unique.seek(slot * 36L); unique.write(uniqueEntry); if (importSlots != null) importSlots.set(slot); indexNanos += System.nanoTime() - storageStart;
            // Polling after each add keeps the heap at the 48 newest rows.
            if (recencyTime > 0) { recent.add(new long[] {recencyTime, count}); if (recent.size() > RECENT_LIMIT) recent.poll(); }
            // Counters change only after every write has succeeded.
            counts.put(group, counts.get(group) + 1); count++; used += addition; return true;
        } catch (IOException failure) { throw capacity(phase); }
        } catch (Xtream.Failure failure) { throw failure; } catch (IOException failure) { throw capacity(phase); }
    }

    /** Finishes the import: writes the recent index after a space check and makes the store readable. */
    synchronized CatalogueStore<T> commit() throws IOException {
        ProviderBody.cancelled();
        if (closed) throw capacity();
        // Import writes are over, so the write handles are released before the files are read or
        // copied.
        closeCategoryWriters();
        // Sorted newest first, with ties in ascending position: entries (50,7), (90,2) and (50,3)
        // give positions 2, 3, 7.
        long[][] newest = recent.toArray(new long[0][]); Arrays.sort(newest, (a, b) -> a[0] == b[0] ? Long.compare(a[1], b[1]) : Long.compare(b[0], a[0]));
        // Each recent entry costs 4 bytes of disk and budget.
        long extra = newest.length * 4L; if (used + extra > diskLimit || folder.getUsableSpace() < RESERVE + extra) throw capacity(phase);
        CatalogueBudget.claim(extra); budgetCharge += extra; recentPositions = new int[newest.length];
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(folder, "recent")))) { for (int i = 0; i < newest.length; i++) out.writeInt(recentPositions[i] = (int) newest[i][1]); }
        recent.clear(); used += extra; committed = true; encoded.wipe(); encryptor = null;
        // The metric phase swaps CATALOGUE for STORE, so the default SESSION-CATALOGUE reports as
        // SESSION-STORE.
        ImportMetrics.record(phase.replace("CATALOGUE","STORE"), 0, 0, secureNanos, indexNanos, System.nanoTime() - started, count, used); importSlots = null;
        return this;
    }

    /**
     * A live view: each read locks the store and goes through get, so it shares the row cache, and
     * its size drops to zero once the store closes.
     */
    synchronized List<T> recent() { return new AbstractList<>() { @Override public T get(int i) { synchronized (CatalogueStore.this) { return CatalogueStore.this.get(recentPositions[i]); } } @Override public int size() { return closed ? 0 : recentPositions.length; } }; }

    @Override public synchronized int size() { return closed ? 0 : count; }

    @Override @SuppressWarnings("PMD.AvoidCatchingGenericException")
    public synchronized T get(int position) {
        // Reads are refused until commit, which is what keeps the rows file pointer free during
        // import.
        if (closed || !committed) throw new IllegalStateException("Catalogue session unavailable");
        if (position < 0 || position >= count) throw new IndexOutOfBoundsException();
        // An access-order get, so a hit also marks the row as most recently used.
        T cached = rowCache.get(position); if (cached != null) return cached;
        try {
            // A length under 16 cannot hold a GCM tag, and anything over MAX_ROW_BYTES was never
            // written, so both mark a damaged row.
            index.seek(position * 8L); data.seek(index.readLong()); int length = data.readInt(); if (length < 16 || length > MAX_ROW_BYTES) throw new IOException("Invalid row");
            byte[] nonce = new byte[12], encrypted = new byte[length];
            data.readFully(nonce); data.readFully(encrypted);
            try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(crypt(Cipher.DECRYPT_MODE, nonce, encrypted)))) {
                T row = codec.read(in); int charge = length * 4;
                // A row is charged four times its ciphertext length; a 65,536-byte row costs
                // 262,144, so at most 8 of them fit the 2 MiB charge, and the cache never holds
                // more than 128 rows.
                while (!rowCache.isEmpty() && (rowCache.size() >= CACHE_ROWS || cacheCharge + charge > CACHE_CHARGE)) { Integer old = rowCache.keySet().iterator().next(); rowCache.remove(old); cacheCharge -= rowCharges.remove(old); }
                if (charge <= CACHE_CHARGE) { rowCache.put(position, row); rowCharges.put(position, charge); cacheCharge += charge; }
                return row;
            }
        } catch (IOException failure) { throw new IllegalStateException("Session catalogue unavailable. Disconnect and reload."); }
    }

    /**
     * A copy in first-seen group order that later changes cannot reach.
     */
    synchronized Map<String, Integer> counts() { return Collections.unmodifiableMap(new LinkedHashMap<>(counts)); }

    /**
     * Concatenates every non-hidden group in counts order; with nothing hidden the store itself is
     * returned.
     */
    synchronized List<T> visible(Set<String> hidden) {
        if (hidden.isEmpty()) return this;
        List<List<T>> lists = new ArrayList<>(); List<Integer> ends = new ArrayList<>(); int length = 0;
        // ends holds running totals, so each entry is the exclusive end of its group in the
        // combined list.
        for (Map.Entry<String, Integer> entry : counts.entrySet()) if (!hidden.contains(entry.getKey())) { lists.add(category(entry.getKey())); length += entry.getValue(); ends.add(length); }
        final int visibleLength = length;
        return new AbstractList<>() {
            @Override public int size() { return closed ? 0 : visibleLength; }
            @Override public T get(int position) {
                if (position < 0 || position >= size()) throw new IndexOutOfBoundsException();
                // Finds the first group whose end exceeds the position: for groups of 3 and 5,
                // ends is [3, 8], and position 4 maps to index 1 of the second group.
                int low = 0, high = ends.size() - 1; while (low < high) { int middle = (low + high) >>> 1; if (position < ends.get(middle)) high = middle; else low = middle + 1; }
                return lists.get(low).get(position - (low == 0 ? 0 : ends.get(low - 1)));
            }
        };
    }

    synchronized T find(String id) { int position = identityPosition(id); return position < 0 ? null : get(position); }

    @SuppressWarnings("PMD.AvoidCatchingGenericException")
    private int identityPosition(String id) {
        if (closed || !committed) return -1;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(id.getBytes(StandardCharsets.UTF_8));
            int slot = (((digest[0] & 255) << 24) | ((digest[1] & 255) << 16) | ((digest[2] & 255) << 8) | (digest[3] & 255)) & (SLOTS - 1), probes = 0, found; byte[] previous = new byte[32];
            while (probes++ < SLOTS) { if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Anchor cancelled"); unique.seek(slot * 36L); found = unique.readInt(); if (found == 0) return -1; unique.readFully(previous); if (MessageDigest.isEqual(previous, digest)) return found - 1; slot = (slot + 1) & (SLOTS - 1); }
            return -1;
        } catch (IOException | GeneralSecurityException failure) { throw new IllegalStateException("Session catalogue unavailable. Disconnect and reload."); }
    }

    @SuppressWarnings("PMD.AvoidCatchingGenericException")
    synchronized int browsePosition(String id, String group, Set<String> hidden) {
        int global = identityPosition(id); if (global < 0) return -1;
        if (group == null && hidden.isEmpty()) return global;
        int base = 0;
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            if (Thread.currentThread().isInterrupted()) return -1;
            if (hidden.contains(entry.getKey()) || (group != null && !group.equals(entry.getKey()))) continue;
            try {
                RandomAccessFile reader = categoryReader(groups.get(entry.getKey()));
                int low = 0, high = entry.getValue() - 1;
                while (low <= high) {
                    // Category files hold positions in rising order, so a binary search on the
                    // 4-byte entries finds the global position.
                    if (Thread.currentThread().isInterrupted()) return -1; int middle = (low + high) >>> 1; reader.seek(middle * 4L); int value = reader.readInt(); if (value == global) return base + middle; if (value < global) low = middle + 1; else high = middle - 1;
                }
            } catch (IOException failure) { throw new IllegalStateException("Session catalogue unavailable. Disconnect and reload."); }
            base += entry.getValue();
        }
        return -1;
    }

    @SuppressWarnings("unchecked")
    static <R> R find(List<R> rows, String id) { return rows instanceof CatalogueStore ? (R) ((CatalogueStore) rows).find(id) : null; }

    /**
     * rows must be a CatalogueStore, since the cast is unchecked.
     */
    static <R> List<R> filter(List<R> rows, String group) { return ((CatalogueStore) rows).category(group); }

    @SuppressWarnings("PMD.AvoidCatchingGenericException")
    synchronized List<T> category(String group) {
        if (group == null) return this;
        final File file = groups.get(group); final int category = counts.containsKey(group) ? counts.get(group) : 0;
        return new AbstractList<>() {
            @Override public int size() { return closed ? 0 : category; }
            @Override public T get(int position) {
                if (position < 0 || position >= size()) throw new IndexOutOfBoundsException();
                synchronized (CatalogueStore.this) { try { RandomAccessFile reader = categoryReader(file); reader.seek(position * 4L); return CatalogueStore.this.get(reader.readInt()); } catch (IOException failure) { throw new IllegalStateException("Session catalogue unavailable. Disconnect and reload."); } }
            }
        };
    }

    @Override
    @SuppressWarnings("PMD.EmptyCatchBlock")
    public synchronized void close() {
        importSlots = null;
        if (closed) return; closed = true; count = 0; rowCache.clear(); rowCharges.clear(); cacheCharge = 0; recent.clear(); recentPositions = new int[0]; encoded.wipe(); encryptor = decryptor = null; Arrays.fill(key, (byte) 0); key = null; groups.clear(); counts.clear();
        try { closeCategoryWriters(); } catch (IOException ignored) {}
        for (RandomAccessFile reader : categoryReaders.values()) try { reader.close(); } catch (IOException ignored) {}
        categoryReaders.clear();
        RandomAccessFile[] files = {data, index, unique}; for (RandomAccessFile file : files) try { file.close(); } catch (IOException ignored) {}
        CatalogueBudget.release(budgetCharge); budgetCharge = 0; if (retained) unpin(folder); else erase(folder);
    }

    /**
     * Other list types are left alone.
     */
    static void close(List<?> rows) { if (rows instanceof CatalogueStore) ((CatalogueStore<?>) rows).close(); }

    /**
     * Deletes depth-first and keeps going after failures; it returns true only when the path no
     * longer exists and every entry was erased, which includes a path that never existed.
     */
    static boolean erase(File file) { boolean ok = true; File[] entries = file.listFiles(); if (entries != null) for (File entry : entries) ok = erase(entry) && ok; return !(file.exists() && !file.delete()) && ok; }

    static long snapshotBytes(List<?> rows) throws IOException {
        if (!(rows instanceof CatalogueStore<?> store)) throw new IOException("Encrypted catalogue required");
        return CatalogueSnapshots.bytes(store.folder);
    }

    /**
     * The metadata (32-byte key, row count, group count, then each name and count in insertion
     * order) is written under the lock in the layout readMetadata expects. Files are copied by
     * name outside the lock; each chunk requires its size plus the reserve free on the target, and
     * each copy is synced to disk.
     */
    void writeSnapshot(DataOutputStream out, File target) throws IOException {
        File[] files;
        synchronized (this) {
            if (!committed || closed) throw new IOException("Incomplete store");
        out.write(key); out.writeInt(count); out.writeInt(groups.size());
        for (String group : groups.keySet()) { out.writeUTF(group); out.writeInt(counts.get(group)); }
            files = folder.listFiles();
        }
        if (files == null) throw new IOException("Store unavailable");
        for (File source : files) {
            File destination = CatalogueSnapshots.safe(folder, source.getName());
            File copied = CatalogueSnapshots.safe(target, source.getName());
            try (InputStream input = new FileInputStream(destination); FileOutputStream output = new FileOutputStream(copied)) {
                byte[] buffer = new byte[32768]; int read;
                while ((read = input.read(buffer)) != -1) { ProviderBody.cancelled(); if (target.getUsableSpace() < read + RESERVE) throw capacity(); output.write(buffer, 0, read); }
                output.getFD().sync();
            }
        }
    }

    static final class Metadata { byte[] key = new byte[32]; int count; Map<String, Integer> groups = new LinkedHashMap<>(); }
    /**
     * Rejects counts beyond MAX_ROWS, more than 10,001 groups, a group larger than the total,
     * duplicate names, or group counts that do not add up to the row count.
     */
    static Metadata readMetadata(DataInputStream in) throws IOException { Metadata m = new Metadata(); in.readFully(m.key); m.count = in.readInt(); int groups = in.readInt(); if (m.count < 0 || m.count > MAX_ROWS || groups < 0 || groups > 10_001) throw new IOException("Invalid store metadata"); long total = 0; for (int i = 0; i < groups; i++) { String group = in.readUTF(); int count = in.readInt(); if (count < 0 || count > m.count || m.groups.put(group, count) != null) throw new IOException("Invalid category index"); total += count; } if (total != m.count) throw new IOException("Incomplete category index"); return m; }

    /**
     * The caller's key is zeroed whether or not the reopen succeeds; the new store works from its
     * own clone.
     */
    static <R> CatalogueStore<R> reopen(Codec<R> codec, File folder, Metadata metadata) throws IOException {
        try { return new CatalogueStore<>(codec, folder, metadata); } finally { Arrays.fill(metadata.key, (byte) 0); }
    }

    /**
     * wipe zeroes the whole backing array before reset, because reset alone only moves the count
     * and leaves earlier encoded rows in memory.
     */
    @SuppressWarnings("PMD.AvoidFileStream")
    private static final class EncodingBuffer extends ByteArrayOutputStream { EncodingBuffer() { super(512); } void wipe() { Arrays.fill(buf, (byte) 0); reset(); } }

    File testFolder() { return folder; }
}
