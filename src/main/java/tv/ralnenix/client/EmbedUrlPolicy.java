/*
 * Gates the embedded player's URLs through WebSources' list and wraps an allowed one in a minimal
 * black full-screen HTML page with a single iframe.
 */
package tv.ralnenix.client;

import android.text.TextUtils;

import tv.ralnenix.client.online.WebSources;

/** Which pages the embedded player may show, and the document that frames one. */
final class EmbedUrlPolicy {
    /** The web player's own allow-list: the fixed embed hosts over https on 443, under /embed/ or /embedtv/, or an m4u watch page. */
    static boolean allowed(String url) { return url != null && WebSources.allowed(url); }

    /** A black full-screen page holding the allowed URL in one iframe that may go full screen and autoplay. */
    static String playerDocument(String url) {
        // An unlisted URL throws instead of producing a page, so no page exists for it.
        if (!allowed(url)) throw new IllegalArgumentException("Unsupported embedded player URL");
        // htmlEncode escapes quotes, angle brackets and ampersands in the URL, so it stays inside
        // the src attribute's quotes.
        return "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
                + "<style>html,body{margin:0;height:100%;background:#000;overflow:hidden}iframe{border:0;width:100%;height:100%}</style></head>"
                + "<body><iframe src=\"" + TextUtils.htmlEncode(url) + "\" allow=\"autoplay; fullscreen\" allowfullscreen referrerpolicy=\"origin\"></iframe></body></html>";
    }
}
