/*
 * Hosts a web player page inside a container view. The constructor checks the URL with
 * EmbedUrlPolicy, sets up a WebView with file and content access off and mixed content blocked,
 * and loads the policy's player document under the appassets base URL. Page events go to the
 * Callback until close sets the closed flag. Web full screen swaps the WebView for the page's
 * custom view in the same container, and exitFullScreen swaps it back. close runs only once and
 * destroys the WebView, so a session cannot be reused.
 */
package tv.ralnenix.client;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

/** Constrained embedded WebView hosting the web player document. */
public final class EmbeddedPlayerSession {
    /**
     * Receives page events; the guards below stop both methods from being called after close.
     */
    public interface Callback {
        void pageReady();
        void failed(String reason);
    }

    private final WebView web;
    private final FrameLayout container;
    /**
     * Set once by close; checked by every callback and by full-screen entry.
     */
    private boolean closed;
    private View fullScreen;
    private WebChromeClient.CustomViewCallback fullScreenCallback;

    public EmbeddedPlayerSession(
            Activity activity, FrameLayout container, String url, Callback callback) {
        if (!EmbedUrlPolicy.allowed(url))
            throw new IllegalArgumentException("Unsupported embedded player URL");
        this.container = container;
        this.web = new WebView(activity);
        web.setBackgroundColor(0xff000000);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Lets the player start media without a tap.
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(
                    WebView view, WebResourceRequest request) {
                // Returning true cancels a navigation: main-frame loads of disallowed URLs are
                // blocked, while subframe navigations pass without a check here.
                return request.isForMainFrame()
                        && !EmbedUrlPolicy.allowed(request.getUrl().toString());
            }
            @Override public boolean shouldOverrideUrlLoading(WebView view, String targetUrl) {
                // Older callback without frame information: every navigation is checked.
                return !EmbedUrlPolicy.allowed(targetUrl);
            }
            @Override public void onPageCommitVisible(WebView view, String committedUrl) {
                // Reports readiness each time a page commit becomes visible while the session is
                // open.
                if (!closed) callback.pageReady();
            }
            @Override public void onReceivedError(WebView view, WebResourceRequest request,
                                                   WebResourceError error) {
                // Subresource failures are ignored; only a failure of the main document is
                // reported.
                if (!closed && request.isForMainFrame())
                    callback.failed("Web player page could not load");
            }
            @Override public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                                       WebResourceResponse response) {
                if (!closed && request.isForMainFrame())
                    callback.failed("Web player page returned HTTP "
                            + response.getStatusCode());
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onShowCustomView(View view, CustomViewCallback viewCallback) {
                // A second request while one view is shown, or any request after close, is
                // declined at once by telling WebView the view is hidden.
                if (closed || fullScreen != null) { viewCallback.onCustomViewHidden(); return; }
                // The WebView is hidden rather than removed, so leaving full screen only needs to
                // show it again.
                fullScreen = view; fullScreenCallback = viewCallback; web.setVisibility(View.GONE);
                EmbeddedPlayerSession.this.container.addView(view, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            @Override public void onHideCustomView() { exitFullScreen(); }
        });
        container.addView(web, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        web.requestFocus();
        // The base URL gives the inline document an https origin instead of an opaque data origin.
        web.loadDataWithBaseURL("https://appassets.androidplatform.net/", EmbedUrlPolicy.playerDocument(url),
                "text/html", "UTF-8", null);
    }

    /** Leaves web-content full screen; returns whether it was active. */
    public boolean exitFullScreen() {
        if (fullScreen == null) return false;
        container.removeView(fullScreen); fullScreen = null;
        // After close the WebView stays hidden because it is about to be destroyed.
        if (!closed) web.setVisibility(View.VISIBLE);
        WebChromeClient.CustomViewCallback callback = fullScreenCallback;
        // Both fields are cleared before the callback runs, so a re-entrant exit finds nothing to
        // do and returns false.
        fullScreenCallback = null;
        if (callback != null) callback.onCustomViewHidden();
        return true;
    }

    public void close() {
        // closed is set before exitFullScreen so the WebView is not made visible again.
        if (closed) return; closed = true; exitFullScreen();
        try {
            // Loading about:blank and pausing stop playback before teardown; exceptions are
            // ignored so destroy is still reached.
            web.stopLoading(); web.loadUrl("about:blank"); web.onPause();
        } catch (Exception ignored) { }
        // The WebView is detached from the container before destroy.
        container.removeView(web); web.removeAllViews(); web.destroy();
    }
}
