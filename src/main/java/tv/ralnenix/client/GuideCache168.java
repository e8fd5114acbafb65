/*
 * Keeps EPG schedules per provider connection in two layers: a small in-memory map per connection,
 * and AES-GCM sealed files in the app's no-backup directory. finish is the main path: a usable
 * fresh schedule is stored in memory and written to disk; otherwise the memory copy, then the disk
 * copy, is used as a fallback. warm preloads the current connection's files on one background
 * thread. clear bumps epoch and wipes both layers. Every read, write and remember captures the
 * epoch and checks that the connection is still Session.provider, so work begun before a clear or
 * a provider switch drops its result. Maps are guarded by the class monitor and files by IO,
 * always taken in that order, IO first.
 */
package tv.ralnenix.client;

import android.app.Activity;
import android.content.Context;
import android.text.format.DateFormat;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import tv.ralnenix.premium.GuideSpeed;

// Encrypted, size-bounded disk and memory cache of EPG schedules, scoped per provider connection.
public final class GuideCache168 {
    /**
     * Total byte budget for .gcm files, enforced by prune, which keeps the newest files first.
     */
    static final long MAX_BYTES = 8388608L;
    /**
     * Cap on .gcm files kept by prune, and on matching files warm will inspect.
     */
    static final int MAX_FILES = 128;
    /**
     * Most programme rows encode writes and decode accepts.
     */
    static final int MAX_ROWS = 256;
    /**
     * Upper bound on a sealed file's size, checked in read, warm and open.
     */
    static final int MAX_FILE = 786432;
    /**
     * Lock for file writes and clear; clear holds it while taking the class monitor, so nothing
     * may take them in the opposite order.
     */
    static final Object IO = new Object();

    /**
     * Set by init; until then directory throws and key returns null, so all disk work is skipped.
     */
    static volatile Context context;
    /**
     * Channel id to schedule for each connection, in insertion order, which remember uses to evict
     * the oldest entry; weak keys let a connection's entries go once it is unreachable.
     */
    static final WeakHashMap<Xtream.Connection, LinkedHashMap<String, Epg.Schedule>> memory =
        new WeakHashMap<Xtream.Connection, LinkedHashMap<String, Epg.Schedule>>();
    /**
     * Channel ids for which peek returns null, so lookups skip the memory copy and fall through to
     * disk or fresh data.
     */
    static final WeakHashMap<Xtream.Connection, Set<String>> forced =
        new WeakHashMap<Xtream.Connection, Set<String>>();
    /**
     * Schedules that came from disk; label shows its notice only for these.
     */
    static final WeakHashMap<Epg.Schedule, Boolean> saved =
        new WeakHashMap<Epg.Schedule, Boolean>();
    /**
     * Connections already handed to warm, so each is warmed at most once until clear.
     */
    static final WeakHashMap<Xtream.Connection, Boolean> warmed =
        new WeakHashMap<Xtream.Connection, Boolean>();
    /**
     * Generation counter; clear increments it, and work started under an older value discards its
     * result.
     */
    static volatile int epoch;
    /**
     * Core size 0 and maximum 1 give at most one worker thread, which ends after 10 seconds idle;
     * beyond one running and two queued tasks, new tasks are silently dropped by DiscardPolicy.
     */
    static final ThreadPoolExecutor worker = new ThreadPoolExecutor(
        0,
        1,
        10L,
        TimeUnit.SECONDS,
        new ArrayBlockingQueue<Runnable>(2),
        new ThreadFactory() {
        // Daemon, so a pending warm does not keep the process alive.
        @Override public Thread newThread(Runnable task) {
            Thread thread = new Thread(task, "RivalTV-guide-cache");
            thread.setDaemon(true);
            return thread;
        }
        },
        new ThreadPoolExecutor.DiscardPolicy()
    );

    /**
     * Keeps the application context, not the caller, so an activity passed here is not retained.
     */
    public static void init(Context appContext) {
        context = appContext.getApplicationContext();
    }

    /**
     * getDeclaredField looks only at the runtime class itself, not superclasses; a missing field
     * throws NoSuchFieldException.
     */
    static Object field(Object object, String name) throws Exception {
        Field value = object.getClass().getDeclaredField(name);
        value.setAccessible(true);
        return value.get(object);
    }

    /**
     * Throws IOException when init has not run.
     */
    static File directory() throws Exception {
        Context active = context; if (active == null) throw new IOException();
        File base = (File) Context.class.getMethod("getNoBackupFilesDir").invoke(active);
        return new File(base, "guide-cache168");
    }

    /**
     * Lowercase hex SHA-256 of the UTF-8 bytes, always 64 characters, which is the shape clear's
     * filename pattern expects.
     */
    static String hash(String input) throws Exception {
        byte[] raw = MessageDigest.getInstance("SHA-256").digest(input.getBytes("UTF-8"));
        StringBuilder out = new StringBuilder();
        for (byte item : raw) out.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return out.toString();
    }

    /**
     * Common prefix for all of a connection's files; warm filters on it.
     */
    static String scope(Xtream.Connection connection) throws Exception {
        return hash(connection.progressScope());
    }

    /**
     * Produces "<64 hex>-<64 hex>.gcm". The name also serves as the AAD in seal and open, so a
     * file copied under another channel's name fails authentication.
     */
    static String filename(Xtream.Connection connection, String channelId) throws Exception {
        return scope(connection) + "-" + hash(channelId) + ".gcm";
    }

    /**
     * A change to the channel's name, group or epgId gives a new signature, and decode then
     * rejects the old file.
     */
    static String signature(Playlist.Channel channel) throws Exception {
        return hash(channel.name + "\n" + channel.group + "\n" + channel.epgId);
    }

    /**
     * A key is returned only for the active provider whose base, user and password fields equal
     * the saved login; any mismatch or absent login gives null, and read and write skip the disk.
     */
    static SecretKey key(Xtream.Connection connection) throws Exception {
        Context active = context;
        if (active == null || connection == null || connection != Session.provider)
            return null;
        SavedAccountStore store = new SavedAccountStore(active);
        if (!store.exists()) return null;
        AccountCipher.Login login = store.read();
        if (login == null) return null;
        if (!Objects.equals(
                Xtream.server(login.server, login.http), field(connection, "base"))
            || !Objects.equals(login.user, field(connection, "user"))
            || !Objects.equals(login.password, field(connection, "password")))
            return null;
        return store.key(false);
    }

    /**
     * A forced id hides the memory copy even when one exists; otherwise the copy is returned only
     * if GuidePolicy126 accepts it at the current time.
     */
    static synchronized Epg.Schedule peek(
        Xtream.Connection connection, String channelId) {
        Set<String> selected = forced.get(connection);
        if (selected != null && selected.contains(channelId)) return null;
        LinkedHashMap<String, Epg.Schedule> entries = memory.get(connection);
        Epg.Schedule schedule = entries == null ? null : entries.get(channelId);
        return GuidePolicy126.usable(schedule, System.currentTimeMillis())
            ? schedule : null;
    }

    static boolean usable(Epg.Schedule schedule, long now) {
        return GuidePolicy126.usable(schedule, now);
    }

    /**
     * First checks the activity's own guideCache map, locking on that map; a missing field,
     * non-map value or absent entry falls back to peek for the current provider.
     */
    public static Epg.Schedule memory(Activity owner, String channelId) {
        try {
            Object stored = field(owner, "guideCache");
            if (stored instanceof Map) {
                synchronized (stored) {
                    Object value = ((Map<?, ?>) stored).get(channelId);
                    if (value instanceof Epg.Schedule)
                        return (Epg.Schedule) value;
                }
            }
        } catch (Exception ignored) {}
        return peek(Session.provider, channelId);
    }

    /**
     * Results from a stale generation or another connection are ignored. Removing before putting
     * moves the id to the end, so eviction from the head drops the least recently stored; the
     * 129th distinct id evicts the oldest.
     */
    static synchronized void remember(
        Xtream.Connection connection,
        String channelId,
        Epg.Schedule schedule,
        boolean persisted,
        int generation) {
        if (generation != epoch || connection != Session.provider) return;
        LinkedHashMap<String, Epg.Schedule> entries = memory.get(connection);
        if (entries == null) {
            entries = new LinkedHashMap<String, Epg.Schedule>();
            memory.put(connection, entries);
        }
        entries.remove(channelId);
        entries.put(channelId, schedule);
        while (entries.size() > 128)
            entries.remove(entries.keySet().iterator().next());
        if (persisted) saved.put(schedule, true);
    }

    /**
     * Null becomes "" so writeUTF never sees null; longer values are cut to max characters.
     */
    static String bounded(String value, int max) {
        if (value == null) return "";
        return value.length() > max ? value.substring(0, max) : value;
    }

    /**
     * Layout: int 168, channel id, signature, fetched, rejected, row count, then title,
     * description, start and end per row.
     */
    static byte[] encode(Playlist.Channel channel, Epg.Schedule schedule) throws Exception {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(raw);
        out.writeInt(168);
        out.writeUTF(bounded(channel.id, 1024));
        out.writeUTF(signature(channel));
        out.writeLong(schedule.fetched);
        out.writeInt(schedule.rejected);
        List<Epg.Programme> selected = new ArrayList<Epg.Programme>();
        long now = System.currentTimeMillis();
        // Keeps rows with positive length that have not ended and start within the next 24 hours
        // (86400000 ms), in schedule order, stopping at MAX_ROWS. A show ending exactly now is
        // dropped, since end must exceed now.
        for (Epg.Programme item : schedule.programmes)
            if (item.start < item.end && item.end > now
                && item.start <= now + 86400000L) {
                selected.add(item);
                if (selected.size() == MAX_ROWS) break;
            }
        out.writeInt(selected.size());
        for (Epg.Programme item : selected) {
            out.writeUTF(bounded(item.title, 256));
            out.writeUTF(bounded(item.description, 512));
            out.writeLong(item.start);
            out.writeLong(item.end);
        }
        out.flush();
        // Leaves 64 bytes below MAX_FILE for the 20-byte seal header and the 16-byte GCM tag.
        if (raw.size() > MAX_FILE - 64) throw new IOException();
        return raw.toByteArray();
    }

    /**
     * Returns null for another version, id or signature, a count outside 1 to MAX_ROWS, a fetch
     * time in the future or over 6 hours (21600000 ms) old, or a schedule usable rejects. So an
     * encoded schedule with no rows is never read back. Bad rows or trailing bytes throw instead.
     */
    static Epg.Schedule decode(
        byte[] payload, Playlist.Channel channel, long now) throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
        // The stored id was cut to 1024 characters, so a longer channel id never matches.
        if (in.readInt() != 168 || !channel.id.equals(in.readUTF())
            || !signature(channel).equals(in.readUTF())) return null;
        long fetched = in.readLong();
        int rejected = in.readInt();
        int count = in.readInt();
        if (count < 1 || count > MAX_ROWS || fetched > now
            || now - fetched > 21600000L) return null;
        List<Epg.Programme> programmes = new ArrayList<Epg.Programme>();
        for (int index = 0; index < count; index++) {
            String title = in.readUTF();
            String description = in.readUTF();
            long start = in.readLong();
            long end = in.readLong();
            if (title.length() > 256 || description.length() > 512
                || start >= end) throw new IOException();
            programmes.add(new Epg.Programme(title, description, start, end));
        }
        if (in.read() != -1) throw new IOException();
        Epg.Schedule schedule = new Epg.Schedule(programmes, rejected, fetched);
        return usable(schedule, now) ? schedule : null;
    }

    /**
     * Init without parameters lets the cipher pick a fresh random nonce. The output is int 168,
     * the 12-byte nonce, the ciphertext length, then the ciphertext with its 16-byte tag; the file
     * name is bound in as AAD.
     */
    static byte[] seal(byte[] payload, SecretKey key, String name)
        throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        cipher.updateAAD(name.getBytes("UTF-8"));
        byte[] nonce = cipher.getIV();
        byte[] encrypted = cipher.doFinal(payload);
        // open always reads exactly 12 nonce bytes, so any other length is refused here.
        if (nonce.length != 12) throw new IOException();
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(raw);
        out.writeInt(168);
        out.write(nonce);
        out.writeInt(encrypted.length);
        out.write(encrypted);
        out.flush();
        return raw.toByteArray();
    }

    /**
     * The header is 4 + 12 + 4 = 20 bytes, so length must equal the rest of data and be at least
     * the 16-byte tag; doFinal throws if the key, name or any byte differs.
     */
    static byte[] open(byte[] data, SecretKey key, String name) throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        if (in.readInt() != 168) throw new IOException();
        byte[] nonce = new byte[12]; in.readFully(nonce);
        int length = in.readInt();
        if (length < 16 || length > MAX_FILE || length != data.length - 20)
            throw new IOException();
        byte[] encrypted = new byte[length]; in.readFully(encrypted);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, nonce));
        cipher.updateAAD(name.getBytes("UTF-8"));
        return cipher.doFinal(encrypted);
    }

    /**
     * Any failure yields null. The minimum of 36 bytes is the 20-byte header plus the 16-byte tag.
     * A successful load is remembered as persisted, so label will mark it.
     */
    static Epg.Schedule read(
        Xtream.Connection connection,
        Playlist.Channel channel,
        SecretKey key,
        int generation) {
        try {
            if (key == null || generation != epoch || connection != Session.provider) return null;
            String name = filename(connection, channel.id);
            File file = new File(directory(), name);
            if (!file.isFile() || file.length() < 36 || file.length() > MAX_FILE)
                return null;
            byte[] data = new byte[(int) file.length()];
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            try {
                in.readFully(data);
                // An extra byte means the file grew after length() was taken, so that read is
                // discarded.
                if (in.read() != -1) return null;
            } finally { in.close(); }
            byte[] payload = open(data, key, name);
            Epg.Schedule schedule = decode(payload, channel, System.currentTimeMillis());
            if (schedule != null) {
                remember(connection, channel.id, schedule, true, generation);
            }
            return schedule;
        } catch (Exception ignored) { return null; }
    }

    /**
     * Sorts newest first by modification time and counts only .gcm files. Once the running count
     * passes MAX_FILES or the running byte total passes MAX_BYTES, that file and every older .gcm
     * file are deleted, because both totals only grow.
     */
    static void prune(File directory) {
        File[] candidates = directory.listFiles();
        if (candidates == null) return;
        Arrays.sort(candidates, new Comparator<File>() {
            @Override public int compare(File left, File right) {
                return Long.compare(right.lastModified(), left.lastModified());
            }
        });
        int count = 0; long bytes = 0;
        for (File item : candidates) {
            if (!item.getName().endsWith(".gcm")) continue;
            bytes += item.length();
            if (++count > MAX_FILES || bytes > MAX_BYTES) item.delete();
        }
    }

    /**
     * Encodes and seals outside the lock; the epoch and provider are checked again under IO, so
     * clear cannot run between that check and the rename.
     */
    static void write(Xtream.Connection connection, Playlist.Channel channel, Epg.Schedule schedule, int generation) {
        try {
            SecretKey key = key(connection); if (key == null) return;
            String name = filename(connection, channel.id);
            byte[] stored = seal(encode(channel, schedule), key, name);
            synchronized (IO) {
                if (generation != epoch || connection != Session.provider) return;
                File directory = directory();
                if (!directory.isDirectory() && !directory.mkdirs()) return;
                File stage = new File(directory, name + ".tmp");
                try {
                    FileOutputStream out = new FileOutputStream(stage);
                    // Syncing before the rename means a file under the final name is complete on
                    // disk.
                    try { out.write(stored); out.getFD().sync(); } finally { out.close(); }
                    // The finally delete removes the stage if the rename failed; after a
                    // successful rename it finds nothing. Pruning runs only after a file was
                    // committed.
                    if (stage.renameTo(new File(directory, name))) prune(directory);
                } finally { stage.delete(); }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Adds ids for the current provider, capped at 128 by dropping the earliest added; re-adding
     * an existing id leaves its place unchanged.
     */
    public static synchronized void force(List<Playlist.Channel> channels) {
        Xtream.Connection connection = Session.provider; if (connection == null) return;
        Set<String> selected = forced.get(connection);
        if (selected == null) { selected = new LinkedHashSet<String>(); forced.put(connection, selected); }
        for (Playlist.Channel channel : channels) {
            selected.add(channel.id);
            if (selected.size() > 128) selected.remove(selected.iterator().next());
        }
    }

    public static Epg.Schedule before(Xtream.Connection connection, Playlist.Channel channel) {
        // Delegates to GuideSpeed.before and casts its result to a schedule.
        return (Epg.Schedule) GuideSpeed.before(connection, channel);
    }

    /**
     * The epoch is captured first so later stores tie to this call's generation. Other connections
     * get fresh back untouched. Otherwise the order is usable fresh, then memory, then disk, and
     * fresh is returned when neither fallback is usable.
     */
    public static Epg.Schedule finish(
        Xtream.Connection connection, Playlist.Channel channel, Epg.Schedule fresh) {
        long now = System.currentTimeMillis(); int generation = epoch;
        if (connection != Session.provider) return fresh;
        if (usable(fresh, now)) {
            remember(connection, channel.id, fresh, false, generation);
            write(connection, channel, fresh, generation); return fresh;
        }
        Epg.Schedule stored = peek(connection, channel.id);
        if (stored == null) {
            try {
                stored = read(connection, channel, key(connection), generation);
            } catch (Exception ignored) {}
        }
        return usable(stored, now) ? stored : fresh;
    }

    /**
     * Snapshots provider, channels and epoch on the caller's thread; the task stops once any of
     * them is outdated or the thread is interrupted.
     */
    public static void warm() {
        final Xtream.Connection connection = Session.provider;
        final List<Playlist.Channel> channels = Session.channels;
        final int generation = epoch;
        if (connection == null || context == null) return;
        // Marking under the class monitor means only one caller submits a task per connection.
        synchronized (GuideCache168.class) {
            if (warmed.containsKey(connection)) return;
            warmed.put(connection, true);
        }
        worker.execute(new Runnable() { @Override public void run() {
            try {
                SecretKey key = key(connection); if (key == null) return;
                File[] candidates = directory().listFiles(); if (candidates == null) return;
                int inspected = 0;
                String prefix = scope(connection) + "-";
                for (File file : candidates) {
                    if (generation != epoch || connection != Session.provider
                        || Thread.currentThread().isInterrupted()) return;
                    // Only this connection's .gcm files within the size bounds are read; inspected
                    // counts just those, so after MAX_FILES matches the rest are skipped.
                    if (!file.getName().startsWith(prefix) || !file.getName().endsWith(".gcm")
                        || ++inspected > MAX_FILES || file.length() < 36
                        || file.length() > MAX_FILE) continue;
                    // A broken file only skips that entry.
                    try {
                        byte[] data = new byte[(int) file.length()];
                        DataInputStream in = new DataInputStream(new FileInputStream(file));
                        try { in.readFully(data); } finally { in.close(); }
                        // Opening with the file's own name as AAD rejects a file not sealed under
                        // that name.
                        byte[] payload = open(data, key, file.getName());
                        DataInputStream meta = new DataInputStream(new ByteArrayInputStream(payload));
                        if (meta.readInt() != 168) continue;
                        String id = meta.readUTF();
                        // A file loads only if its id is in the current channel list and hashes
                        // back to this exact file name.
                        Object found = CatalogueStore.find(channels, id);
                        if (found instanceof Playlist.Channel
                            && filename(connection, id).equals(file.getName())) {
                            Epg.Schedule schedule = decode(
                                payload, (Playlist.Channel) found, System.currentTimeMillis());
                            if (schedule != null) remember(connection, id, schedule, true, generation);
                        }
                    } catch (Exception ignored) {}
                }
            } catch (Exception ignored) {}
        } });
    }

    /**
     * Does nothing for schedules not loaded from disk; the time follows the device's 12 or 24 hour
     * setting.
     */
    public static void label(Activity owner, LinearLayout root, Epg.Schedule schedule) {
        boolean known;
        synchronized (GuideCache168.class) { known = saved.containsKey(schedule); }
        if (!known || root == null || schedule == null) return;
        TextView notice = new TextView(owner);
        notice.setText("Saved guide \u00b7 updated " + DateFormat.getTimeFormat(owner).format(new Date(schedule.fetched)));
        notice.setTextSize(12);
        notice.setTextColor(0xffaaa5b0);
        notice.setFocusable(false);
        root.addView(notice);
    }

    /**
     * Raising epoch under IO means a pending write either completes first or sees the new value
     * and stops. Files of every connection that match the two-hash name, staged ones included, are
     * deleted.
     */
    public static void clear() {
        synchronized (IO) {
            epoch++;
            synchronized (GuideCache168.class) {
                memory.clear();
                saved.clear();
                warmed.clear();
                forced.clear();
            }
            try {
                File[] candidates = directory().listFiles(); if (candidates == null) return;
                for (File file : candidates)
                    if (file.getName().matches("[a-f0-9]{64}-[a-f0-9]{64}\\.gcm(?:\\.tmp)?"))
                        file.delete();
            } catch (Exception ignored) {}
        }
    }
}
