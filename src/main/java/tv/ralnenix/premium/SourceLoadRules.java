/*
 * Fixed timing rules for source loading: page and overall budgets in milliseconds, and how long a
 * saved outcome changes a score.
 */
package tv.ralnenix.premium;

public final class SourceLoadRules {
    public static final long SUCCESS_TTL = 24L * 60L * 60L * 1000L;
    public static final long FAILURE_TTL = 10L * 60L * 1000L;
    public static long pageBudget(boolean automatic, boolean hasNext) { return automatic && hasNext ? 15000L : 25000L; }
    public static long totalBudget(boolean automatic, boolean hasNext) { return automatic && hasNext ? 30000L : 45000L; }
    /**
     * Worked example: score 100 with a failure 5 minutes old gives -13900. The result never drops
     * below Integer.MIN_VALUE + 2, just above the rejection value.
     */
    public static int adjust(int score, int result, long age) {
        if (score <= Integer.MIN_VALUE + 1 || age < 0L) return score;
        long bonus = result < 0 && age < FAILURE_TTL ? -14000L : result > 0 && age < SUCCESS_TTL ? 3000L : 0L;
        return (int) Math.max(Integer.MIN_VALUE + 2L, Math.min(Integer.MAX_VALUE, score + bonus));
    }
}
