/*
 * Turns a cache failure into one fixed reason word: it finds the innermost cause, checks exception
 * types first, then looks for keywords in the lower-cased message, and falls back to IO or OTHER.
 */
package tv.ralnenix.client;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.channels.ClosedByInterruptException;
import java.security.GeneralSecurityException;
import java.util.Locale;
import java.util.concurrent.CancellationException;

import javax.crypto.AEADBadTagException;

import org.json.JSONException;

/**
 * The reason token of a cache failure for the support trace. Only a fixed word comes out, never
 * the message itself; SupportTrace drops any event its allowlist lacks.
 */
final class CacheTraceReason {
    /**
     * The innermost cause is found by following getCause until there is none or a throwable names
     * itself as its own cause.
     */
    static String reason(Throwable failure) {
        // Wrapped failures are judged by their innermost cause.
        while (failure != null && failure.getCause() != null && failure.getCause() != failure) failure = failure.getCause();
        // Only a null argument reaches this case.
        if (failure == null) return "OTHER";
        // Interrupts and cancellations of any kind read as INTERRUPTED before any message is
        // looked at.
        if (failure instanceof InterruptedIOException || failure instanceof InterruptedException
                || failure instanceof CancellationException || failure instanceof ClosedByInterruptException) return "INTERRUPTED";
        // An AES-GCM tag that does not verify means altered or foreign bytes.
        if (failure instanceof AEADBadTagException) return "INTEGRITY";
        // Other security failures, the tag check having come first.
        if (failure instanceof GeneralSecurityException) return "CRYPTO";
        if (failure instanceof JSONException) return "SCHEMA";
        // String.valueOf turns a null message into "null", which holds none of the words, so such
        // a failure falls to the IO or OTHER checks.
        String text = String.valueOf(failure.getMessage()).toLowerCase(Locale.ROOT);
        // Words of the messages CatalogueStore, SnapshotEnvelope and the store checks throw.
        if (text.contains("capacity") || text.contains("limit") || text.contains("space")) return "CAPACITY";
        // The first match wins in this order, so a message such as "key limit reached" gives
        // CAPACITY from the check before this one, not CRYPTO.
        if (text.contains("integrity") || text.contains("verified")) return "INTEGRITY";
        if (text.contains("nonce") || text.contains("cipher") || text.contains("key")) return "CRYPTO";
        if (text.contains("version")) return "VERSION";
        if (text.contains("date") || text.contains("clock")) return "DATE";
        if (text.contains("account") || text.contains("binding") || text.contains("mismatch")) return "BINDING";
        if (text.contains("publish") || text.contains("publication")) return "PUBLICATION";
        // Tested ahead of the broader "incomplete" check, so "incomplete store" gives INCOMPLETE
        // rather than SCHEMA.
        if (text.contains("incomplete store")) return "INCOMPLETE";
        if (text.contains("invalid") || text.contains("incomplete") || text.contains("schema")) return "SCHEMA";
        // An IOException whose message matched nothing is plain IO; anything else is OTHER.
        if (failure instanceof IOException) return "IO";
        return "OTHER";
    }
}
