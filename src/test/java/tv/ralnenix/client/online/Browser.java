package tv.ralnenix.client.online;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's WebView (robolectric.properties names it): Robolectric's WebView runs no pages, so this one
 * fetches a loaded http(s) page from the stand-ins, reports it to the WebViewClient as a browser would
 * (started, each frame and media element the page names as a request, finished, or the error), and
 * runs no script. What the app's own code then discovers in those requests is its own work.
 */
@Implements(WebView.class)
public class Browser extends ShadowWebView {
    private static final Pattern SOURCE = Pattern.compile("<(iframe|video|source)[^>]*\\ssrc=\"([^\"]+)\"", Pattern.CASE_INSENSITIVE);
    @RealObject private WebView view;
    /** The page last navigated to; a page replaced before it came is not reported. */
    private volatile String page;

    /** loadUrl(String) comes here too; a javascript: URL runs script in the page, which this browser does not do. */
    @Implementation @Override protected void loadUrl(String url, Map<String, String> headers) {
        if (url.startsWith("javascript:")) return;
        super.loadUrl(url, headers); visit(url);
    }

    private void visit(final String url) {
        page = url;
        if (!url.startsWith("https://") && !url.startsWith("http://")) return;
        final Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> { WebViewClient client = getWebViewClient(); if (client != null) client.onPageStarted(view, url, null); });
        Thread fetch = new Thread(() -> {
            String[] page = get(url, null);
            main.post(() -> {
                WebViewClient client = getWebViewClient();
                if (client == null || !url.equals(page)) return;
                if (page == null) { client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "Page could not load", url); return; }
                client.shouldInterceptRequest(view, request(url, url, true));
                frame(client, url, page[0], 0);
                client.onPageFinished(view, url);
            });
        }, "browser");
        fetch.setDaemon(true); fetch.start();
    }

    /** Each frame is fetched in turn (two levels deep); each media element is requested with the frame as Referer. */
    private void frame(WebViewClient client, String base, String html, int depth) {
        Matcher m = SOURCE.matcher(html);
        while (m.find()) {
            String target = URI.create(base).resolve(m.group(2).replace("&amp;", "&")).toString();
            client.shouldInterceptRequest(view, request(target, base, false));
            client.onLoadResource(view, target);
            if (m.group(1).equalsIgnoreCase("iframe") && depth < 2) { String[] inner = get(target, base); if (inner != null) frame(client, target, inner[0], depth + 1); }
        }
    }

    private static String[] get(String url, String referrer) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(5000); c.setReadTimeout(5000);
            if (referrer != null) c.setRequestProperty("Referer", referrer);
            if (c.getResponseCode() != 200 || String.valueOf(c.getContentType()).indexOf("text/html") < 0) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) { in.transferTo(out); }
            return new String[] { out.toString(StandardCharsets.UTF_8) };
        } catch (Exception e) { return null; }
    }

    private static WebResourceRequest request(String url, String referrer, boolean main) {
        final Map<String, String> headers = new HashMap<>();
        if (!main) headers.put("Referer", referrer);
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return main; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.unmodifiableMap(headers); }
        };
    }
}
