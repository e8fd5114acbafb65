/*
 * Stores one requested page until take() returns and clears it. When sameObserved is true,
 * requests and takes matching the current page are dropped.
 */
package tv.ralnenix.premium;

/** Holds one pending navigation target until it is taken or cleared. */
final class NavigationGate {
    private String pending;

    void request(String page, String current, boolean sameObserved) {
        // A null page, or the current page when sameObserved is true, clears any earlier request
        // instead of queuing.
        pending = page == null || sameObserved && page.equals(current) ? null : page;
    }

    boolean pending() { return pending != null; }

    String take(String current, boolean sameObserved) {
        String result = pending;
        pending = null;
        return result != null && sameObserved && result.equals(current) ? null : result;
    }

    void clear() { pending = null; }
}
