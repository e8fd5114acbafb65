/*
 * Shows one web player page in a WebView, opened from an intent with "url" and "title" extras, and
 * closes at once unless WebSources.allowed accepts the URL. onCreate stacks a top bar, a progress
 * strip, a status line and the WebView in a vertical panel, and layers a floating exit button over
 * it in the root frame. Page events and requests are passed to NativeCinema, and
 * WebSources.navigation limits where the page may go. Fullscreen state lives in the immersive
 * flag, the full custom view and its callback, so enterScreen, exitScreen and hideFull must be
 * used together to keep the bar, panel and system UI in step.
 */
package tv.ralnenix.client.online;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Collections;

import tv.ralnenix.client.AccountSettings234;
import tv.ralnenix.client.NativeStyle;
import tv.ralnenix.client.PinLock234;
import tv.ralnenix.premium.SourceLoad;

public final class WebPlayerActivity extends Activity {
    /**
     * Set to null in onDestroy, so later callers check it before use.
     */
    private WebView web;
    private LinearLayout bar;
    private LinearLayout panel;
    private FrameLayout frame;
    private TextView status;
    private ProgressBar loading;
    private Button exitScreen;
    /**
     * The page's own fullscreen view from onShowCustomView; when it is non-null, that view covers
     * the frame and the panel is hidden.
     */
    private View full;
    /**
     * Must be told when the custom view goes away; hideFull clears it before calling it.
     */
    private WebChromeClient.CustomViewCallback callback;
    /**
     * True between enterScreen and exitScreen; onPageStarted and onWindowFocusChanged read it to
     * keep the chrome and system bars hidden.
     */
    private boolean immersive = false;
    /**
     * Saved before enterScreen can force landscape, so exitScreen can put back the orientation the
     * activity started with.
     */
    private int normalOrientation;
    /**
     * Entry URL, reloaded by "Reload source" and compared against in the legacy error callback.
     */
    private String url;

    /**
     * Wraps NativeStyle.button with a listener and wrap-content size so each button takes only its
     * own width in the horizontal bar.
     */
    private Button button(String label, View.OnClickListener listener) {
        Button button = NativeStyle.button(this, label);
        button.setOnClickListener(listener);
        button.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        return button;
    }
    /**
     * Converts dp to pixels with rounding, e.g. 8 dp at density 2.75 gives 22.0 + 0.5, which is
     * cast to 22.
     */
    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density + .5f);
    }

    @Override @SuppressWarnings("deprecation")
    public void onCreate(Bundle state) {
        super.onCreate(state);
        AccountSettings234.init(this);
        url = getIntent().getStringExtra("url");
        // A missing or rejected URL finishes before any view exists; onDestroy still runs but
        // finds web and full null.
        if (!WebSources.allowed(url)) { finish(); return; }
        normalOrientation = getRequestedOrientation();
        // Starts in a normal window with the system bars shown, so only enterScreen hides them.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(0);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        frame = new FrameLayout(this);
        frame.setBackgroundColor(NativeStyle.background());
        panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        // -1 is MATCH_PARENT in both directions.
        frame.addView(panel, new FrameLayout.LayoutParams(-1, -1));
        setContentView(frame);
        NativeStyle.insets(frame);

        bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(8), dp(4), dp(8), dp(4));
        bar.addView(button("Back", new View.OnClickListener() {
            @Override public void onClick(View view) { finish(); }
        }));
        TextView title = NativeStyle.text(this,
                getIntent().getStringExtra("title"), 16);
        title.setMaxLines(1); title.setEllipsize(TextUtils.TruncateAt.END);
        title.setPadding(dp(12), 0, dp(8), 0);
        // Zero width with weight 1 gives the title all leftover space, keeping the buttons at the
        // edges; -2 is WRAP_CONTENT.
        bar.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        bar.addView(button("Full screen", new View.OnClickListener() {
            @Override public void onClick(View view) { enterScreen(); }
        }));
        bar.addView(button("Sources", new View.OnClickListener() {
            @Override public void onClick(View view) {
                PopupMenu menu = new PopupMenu(WebPlayerActivity.this, view);
                menu.getMenu().add("Reload source");
                menu.getMenu().add("Change source");
                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override public boolean onMenuItemClick(MenuItem item) {
                        // Items are told apart by title text, so this string must match the one
                        // added above or every click falls through to choosing a source.
                        if ("Reload source".equals(item.getTitle().toString()))
                            web.loadUrl(url);
                        else CinemaSources.choose(WebPlayerActivity.this);
                        return true;
                    }
                });
                menu.show();
            }
        }));
        panel.addView(bar);
        loading = new ProgressBar(this, null,
                android.R.attr.progressBarStyleHorizontal);
        // A range of 0 to 100 matches the percent given to onProgressChanged.
        loading.setMax(100);
        panel.addView(loading, new LinearLayout.LayoutParams(-1, dp(2)));
        status = NativeStyle.text(this, "Connecting to player…", 12);
        status.setTextColor(NativeStyle.muted());
        status.setPadding(dp(16), dp(4), dp(16), dp(8));
        panel.addView(status);
        exitScreen = button("Exit fullscreen", new View.OnClickListener() {
            @Override public void onClick(View view) {
                // One button serves both modes: a page-driven fullscreen is closed with hideFull,
                // which also calls exitScreen; a bar-driven one needs only exitScreen.
                if (full != null) hideFull(); else exitScreen();
            }
        });
        exitScreen.setVisibility(View.GONE);
        FrameLayout.LayoutParams floating = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);
        floating.setMargins(dp(12), dp(8), dp(12), 0);
        // Added after the panel so it draws over the WebView at the top right.
        frame.addView(exitScreen, floating);

        web = new WebView(this);
        web.setBackgroundColor(Color.BLACK);
        // Zero height with weight 1 fills whatever the bar, progress strip and status leave below.
        panel.addView(web,
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        0, 1));
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Local file and content access and popup windows are switched off for the loaded pages.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setSupportMultipleWindows(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        // Called by reflection so a missing method only throws into the catch; both setters share
        // one try, so if the first fails the mixed-content setting is skipped.
        try {
            WebSettings.class.getMethod("setMediaPlaybackRequiresUserGesture",
                    boolean.class).invoke(settings, false);
            WebSettings.class.getMethod("setMixedContentMode", int.class)
                    .invoke(settings, WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        } catch (Exception ignored) {}
        android.webkit.CookieManager.getInstance().setAcceptCookie(true);
        try {
            // Third-party cookies for embedded frames are enabled by reflection for the same
            // reason.
            android.webkit.CookieManager.class.getMethod(
                    "setAcceptThirdPartyCookies",
                    android.webkit.WebView.class,
                    boolean.class).invoke(
                    android.webkit.CookieManager.getInstance(), web, true);
        } catch (Exception ignored) {}
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view,
                                                              String target) {
                // Returning false lets the WebView load the URL itself; anything
                // NativeCinema.navigation does not claim loads only if WebSources.navigation
                // accepts it.
                if (NativeCinema.navigation(WebPlayerActivity.this, target))
                    return false;
                return !WebSources.navigation(target);
            }
            @TargetApi(Build.VERSION_CODES.N)
            @Override public boolean shouldOverrideUrlLoading(WebView view,
                                                              WebResourceRequest request) {
                if (NativeCinema.navigation(WebPlayerActivity.this,
                        request.getUrl().toString())) return false;
                // Main-frame loads must pass the host check, while subframe loads need only https,
                // so an http frame load is cancelled.
                return request.isForMainFrame() ?
                        !WebSources.navigation(request.getUrl().toString()) :
                        !"https".equals(request.getUrl().getScheme());
            }
            @Override public void onPageStarted(WebView view, String address,
                                                Bitmap icon) {
                status.setText("Connecting to player…");
                // Status and progress stay hidden while immersive, and reappear on the next page
                // start after leaving it.
                status.setVisibility(immersive ? View.GONE : View.VISIBLE);
                loading.setVisibility(immersive ? View.GONE : View.VISIBLE);
                NativeCinema.started(WebPlayerActivity.this);
            }
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override public void onReceivedError(WebView view, WebResourceRequest request,
                                                  WebResourceError error) {
                // Only main-frame failures show the error; failed subresources are ignored.
                if (request.isForMainFrame()) showError();
            }
            @SuppressWarnings("deprecation")
            @Override public void onReceivedError(WebView view, int code,
                                                  String description, String address) {
                // This older callback has no frame information, so only a failure of the entry URL
                // itself counts.
                if (address.equals(url)) showError();
            }
            @Override public void onLoadResource(WebView view, String address) {
                NativeCinema.observe(WebPlayerActivity.this, view, address,
                        Collections.<String,String>emptyMap());
            }
            @Override public void onPageFinished(WebView view, String address) {
                NativeCinema.finished(WebPlayerActivity.this, view, address);
            }
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override public WebResourceResponse shouldInterceptRequest(WebView view,
                                                                        WebResourceRequest request) {
                // Returning null lets the WebView fetch normally; the URL and headers are only
                // passed to NativeCinema.
                NativeCinema.observe(WebPlayerActivity.this, view,
                        request.getUrl().toString(), request.getRequestHeaders());
                return null;
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            // Refuses every new window, matching setSupportMultipleWindows(false).
            @Override public boolean onCreateWindow(WebView view, boolean dialog, boolean user, Message message) { return false; }
            @Override public void onHideCustomView() { hideFull(); }
            @Override public void onProgressChanged(WebView view, int percent) {
                loading.setProgress(percent);
            }
            @Override public void onShowCustomView(View view, CustomViewCallback next) {
                // A second custom view while one is showing is dismissed straight away through its
                // own callback.
                if (full != null) { next.onCustomViewHidden(); return; }
                full = view;
                callback = next;
                panel.setVisibility(View.GONE);
                frame.addView(full, new FrameLayout.LayoutParams(-1, -1));
                enterScreen();
                // The video view was added after the exit button, so the button is raised again to
                // stay clickable above it.
                exitScreen.bringToFront();
            }
        });
        final WebView player = web;
        final String target = url;
        // NativeCinema gets the status and progress views before the first load is requested.
        NativeCinema.start(this, player, status, loading);
        player.loadUrl(target);
        CinemaRemote81.install(this, player, bar);
        NativeCinema.focus(this, player);
        SourceLoad.remote(this);
    }
    /**
     * Shows the message even in immersive mode and hides the progress strip, leaving Sources as
     * the way to retry.
     */
    private void showError() {
        NativeCinema.error(this);
        status.setText("This player did not load. Select Sources to reload or try another web player.");
        status.setVisibility(View.VISIBLE);
        loading.setVisibility(View.GONE);
    }
    @SuppressWarnings("deprecation")
    private void enterScreen() {
        immersive = true; bar.setVisibility(View.GONE);
        status.setVisibility(View.GONE);
        loading.setVisibility(View.GONE);
        exitScreen.setVisibility(View.VISIBLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }
    @SuppressWarnings("deprecation")
    private void exitScreen() {
        immersive = false; bar.setVisibility(View.VISIBLE);
        exitScreen.setVisibility(View.GONE);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        if (!isFinishing()) setRequestedOrientation(normalOrientation);
    }
    @SuppressWarnings("deprecation")
    @Override public void onWindowFocusChanged(boolean focus) {
        super.onWindowFocusChanged(focus);
        if (focus && immersive)
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }
    /**
     * Order matters: full is cleared before the callback is called, so an onHideCustomView
     * triggered by that call returns at the null check.
     */
    private void hideFull() {
        if (full == null) return;
        frame.removeView(full);
        full = null;
        panel.setVisibility(View.VISIBLE);
        exitScreen();
        WebChromeClient.CustomViewCallback pending = callback;
        callback = null;
        if (pending != null) pending.onCustomViewHidden();
    }
    /**
     * Back first closes a page fullscreen, then a bar fullscreen, and only then finishes.
     */
    @Override public void onBackPressed() {
        if (full != null) hideFull();
        else if (immersive) exitScreen();
        else finish();
    }
    @Override protected void onPause() {
        NativeCinema.pause(this);
        if (web != null) {
            // Pauses every video and audio element through script before the WebView itself is
            // paused.
            web.loadUrl("javascript:(function(){var x=document.querySelectorAll('video,audio');for(var i=0;i<x.length;i++)x[i].pause();})()");
            web.onPause();
        }
        super.onPause();
    }

    public void resumeAfterPin234() {
        // Runs from onResume only when PinLock234.guard returns true.
        NativeCinema.resume(this);
        if (web != null) web.onResume();
    }

    @Override protected void onDestroy() {
        NativeCinema.close(this);
        // Releases any custom view and its callback before the WebView is torn down.
        hideFull();
        if (web != null) {
            web.stopLoading();
            // Loads a blank page and removes the view from the panel before destroy, then drops
            // the reference so later checks see null.
            web.loadUrl("about:blank");
            panel.removeView(web);
            web.destroy();
            web = null;
        }
        super.onDestroy();
    }
    @Override public boolean dispatchKeyEvent(android.view.KeyEvent event) {
        // CinemaRemote81.header gets first chance at every key event and consumes it by returning
        // true; web may already be null here.
        if (CinemaRemote81.header(this, web, bar, event))
            return true;
        return super.dispatchKeyEvent(event);
    }

    @Override protected void onResume() {
        super.onResume();
        if (PinLock234.guard(this)) resumeAfterPin234();
    }
}
