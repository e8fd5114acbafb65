package tv.ralnenix.premium;

/** Pure predicates for the phone-only chrome patches. */
public final class MobileChromeRules {

    /**
     * A content-area text view is a section heading when it is not clickable,
     * is at least 20sp, and its text matches the current page's section title.
     */
    public static boolean heading(final String page, final String text, final boolean tv,
            final boolean clickable, final float sp) {
        // TV, clickable or below 20sp rejects before any title match. Exactly 20sp qualifies.
        if (tv || clickable || sp < 20f)
            return false;
        // Channels matches the text "Live TV". Other pages match their own name. Matching is
        // case-sensitive, so the caller must trim the text.
        return ("Channels".equals(page) && "Live TV".equals(text))
                || ("Movies".equals(page) && "Movies".equals(text))
                || ("Series".equals(page) && "Series".equals(text))
                || ("Cinema".equals(page) && "Cinema".equals(text));
    }
}
