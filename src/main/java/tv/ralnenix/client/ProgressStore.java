/*
 * Hands out one ViewingProgress per account progressScope, created on first request; the lock lets
 * player and resume threads share the same instance.
 */
package tv.ralnenix.client;

import java.util.HashMap;
import java.util.Map;

/** Each provider account's viewing progress for this process: the player writes it, resume reads it. */
final class ProgressStore {
    private static final Map<String, ViewingProgress> ACCOUNTS = new HashMap<>();

    static synchronized ViewingProgress of(Xtream.Connection account) {
        return ACCOUNTS.computeIfAbsent(account.progressScope(), ViewingProgress::new);
    }
}
