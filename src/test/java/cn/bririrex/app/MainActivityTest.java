/*
 * Robolectric tests that start MainActivity the way the launcher does and check how its WebView is
 * set up. They call the captured WebViewClient and WebChromeClient callbacks directly instead of
 * loading real pages. Every test calls launch first, which fills the shared fields; a test that
 * launches twice overwrites them, so later assertions apply to the second activity. History exists
 * only as entries pushed into ShadowWebView, so canGoBack and the goBack count reflect only what a
 * test pushed. Delayed work such as the load timeout runs only when a test advances the main
 * looper.
 */
package cn.bririrex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The activity must load this exact string at start; getLastLoadedUrl is compared to it with
     * no trailing slash.
     */
    private static final String SITE = "https://www.site.example";

    /**
     * launch sets all of these from the most recent activity; before launch they are null.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private ShadowWebView shadow;
    private WebViewClient client;
    private View errorLayout;

    /** Starts the app as the launcher does. */
    private void launch() {
        // The intent comes from the package manager, so the activity gets the same action and
        // category a launcher start gives it; an unknown package name would give null here.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("cn.bririrex.app");
        // setup runs create, start and resume, so the clients and the first load are already in
        // place when the shadow is read below.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webview);
        shadow = shadowOf(webView);
        // The client is read only once; every callback in a test goes to this instance.
        client = shadow.getWebViewClient();
        errorLayout = activity.findViewById(R.id.error_layout);
    }

    /**
     * Only the URL and the main-frame flag vary. That flag is what lets tests tell a top-level
     * failure from a subresource failure.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private static WebResourceError error(int code) {
        return new WebResourceError() {
            public int getErrorCode() { return code; }
            public CharSequence getDescription() { return "error " + code; }
        };
    }

    /**
     * The three-argument constructor sets no status, so getStatusCode is overridden to report any
     * code, 302 included, with an empty body.
     */
    private static WebResourceResponse response(int status) {
        return new WebResourceResponse("text/html", "utf-8", new ByteArrayInputStream(new byte[0])) {
            @Override
            public int getStatusCode() { return status; }
        };
    }

    /**
     * A host-lookup failure on the top-level site, the standard way tests put the activity into
     * its error state.
     */
    private void failMainFrame() {
        client.onReceivedError(webView, request(SITE, true), error(WebViewClient.ERROR_HOST_LOOKUP));
    }

    /**
     * The two views must be exact opposites, VISIBLE and GONE, never INVISIBLE.
     */
    private void assertErrorPageShown(boolean shown) {
        assertEquals(shown ? View.VISIBLE : View.GONE, errorLayout.getVisibility());
        assertEquals(shown ? View.GONE : View.VISIBLE, webView.getVisibility());
    }

    /**
     * Moves the main looper's clock forward and runs everything posted up to that time, so delayed
     * callbacks fire without real waiting.
     */
    private void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Both the down and the up events are sent, so the test does not depend on which of the two
     * the activity handles.
     */
    private void pressBack() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void startsFromLauncherLoadingTheSite() {
        launch();
        assertEquals(SITE, shadow.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertErrorPageShown(false);
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());
        // These texts are checked while the error layout is still hidden, so they must already be
        // set at start, not only when an error occurs.
        assertEquals(activity.getString(R.string.error_title),
                ((TextView) activity.findViewById(R.id.error_title)).getText().toString());
        assertEquals(activity.getString(R.string.retry_hint),
                ((TextView) activity.findViewById(R.id.retry_hint)).getText().toString());
    }

    @Test
    public void navigationFilterCancelsOnlyDataHtml() {
        launch();
        // Only data:text/html navigations are cancelled. The site passes through, and the String
        // overload must accept null and return false.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("data:text/html,<p>x</p>", true)));
        assertFalse(client.shouldOverrideUrlLoading(webView, request(SITE + "/page", true)));
        assertTrue(client.shouldOverrideUrlLoading(webView, "data:text/html;base64,PHA+"));
        assertFalse(client.shouldOverrideUrlLoading(webView, SITE + "/page"));
        assertFalse(client.shouldOverrideUrlLoading(webView, (String) null));
    }

    @Test
    public void progressBarFollowsLoadProgress() {
        launch();
        WebChromeClient chrome = shadow.getWebChromeClient();
        ProgressBar bar = activity.findViewById(R.id.progress_bar);
        chrome.onProgressChanged(webView, 30);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(30, bar.getProgress());
        chrome.onProgressChanged(webView, 100);
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void mainFrameFailuresShowTheErrorPage() {
        launch();
        // None of these may show the error page: a subresource failure, a main-frame
        // ERROR_UNKNOWN, a 302, a subresource 500, or a normal start and finish.
        client.onReceivedError(webView, request(SITE + "/logo.png", false), error(WebViewClient.ERROR_HOST_LOOKUP));
        client.onReceivedError(webView, request(SITE, true), error(WebViewClient.ERROR_UNKNOWN));
        client.onReceivedHttpError(webView, request(SITE, true), response(302));
        client.onReceivedHttpError(webView, request(SITE + "/app.js", false), response(500));
        client.onPageStarted(webView, SITE, null);
        client.onPageFinished(webView, SITE);
        assertErrorPageShown(false);

        // Progress is set partway first, so the failure can be seen hiding the bar.
        shadow.getWebChromeClient().onProgressChanged(webView, 40);
        failMainFrame();
        assertErrorPageShown(true);
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());
        // On failure the WebView content is replaced through loadData with empty text/html behind
        // the error layout.
        assertEquals("", shadow.getLastLoadData().data);
        assertEquals("text/html", shadow.getLastLoadData().mimeType);

        // A fresh launch judges the 404 on its own; a main-frame 404 must show the error page,
        // unlike the 302 above.
        launch();
        client.onReceivedHttpError(webView, request(SITE, true), response(404));
        assertErrorPageShown(true);
    }

    @Test
    public void loadTimesOutThirtySecondsAfterPageStart() {
        // The timer starts at onPageStarted, and onPageFinished cancels it, so 31 s later nothing
        // shows.
        launch();
        client.onPageStarted(webView, SITE, null);
        client.onPageFinished(webView, SITE);
        idle(31);
        assertErrorPageShown(false);

        client.onPageStarted(webView, SITE + "/slow", null);
        // For the slow page, the view is still hidden 29 s after start, and the error page appears
        // at exactly 30 s.
        idle(29);
        assertErrorPageShown(false);
        idle(1);
        assertErrorPageShown(true);
    }

    @Test
    public void pullToRefreshReloadsTheSite() throws Exception {
        launch();
        // The last loaded URL becomes /page and two history entries make canGoBack true, so the
        // checks after the refresh show both a reload of the base site and cleared history.
        webView.loadUrl(SITE + "/page");
        shadow.pushEntryToHistory(SITE);
        shadow.pushEntryToHistory(SITE + "/page");
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_refresh);
        long now = SystemClock.uptimeMillis();
        // The drag starts near the top and moves down 440 px in 50 px steps, enough for the
        // release to set refreshing, as the next assert checks.
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 50; y <= 450; y += 50) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 450, 0));
        assertTrue(swipe.isRefreshing());
        // The spinner's animation end is what calls the listener; no frames are drawn here.
        View spinner = swipe.getChildAt(0) == webView ? swipe.getChildAt(1) : swipe.getChildAt(0);
        // onAnimationEnd is protected on View, hence the reflective call.
        Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        animationEnd.setAccessible(true);
        animationEnd.invoke(spinner);

        assertEquals(SITE, shadow.getLastLoadedUrl());
        assertFalse(webView.canGoBack());
        assertErrorPageShown(false);
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void tappingTheErrorPageRetries() {
        launch();
        // The first load is /page, so the retry must be seen loading the base site rather than
        // repeating the last URL.
        webView.loadUrl(SITE + "/page");
        failMainFrame();
        errorLayout.performClick();
        assertEquals(SITE, shadow.getLastLoadedUrl());
        assertErrorPageShown(false);
        // A WebView's clearHistory keeps its current entry, the blank error page, below the new load.
        shadow.pushEntryToHistory("data:text/html,");
        shadow.pushEntryToHistory(SITE);
        client.onPageFinished(webView, SITE);
        pressBack();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backKeyGoesBackInHistoryElseLeaves() {
        launch();
        shadow.pushEntryToHistory(SITE);
        shadow.pushEntryToHistory(SITE + "/page");
        pressBack();
        // With two entries, back calls goBack once and the activity stays. That leaves no earlier
        // entry, so the second press finishes.
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        pressBack();
        assertTrue(activity.isFinishing());

        launch();
        shadow.pushEntryToHistory(SITE);
        shadow.pushEntryToHistory(SITE + "/page");
        // While the error page shows, back must leave the app without calling goBack, even though
        // history has an earlier entry.
        failMainFrame();
        pressBack();
        assertEquals(0, shadow.getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closingDestroysTheWebViewAndCancelsTheTimeout() {
        launch();
        client.onPageStarted(webView, SITE, null);
        // Destroying the activity must destroy the WebView and cancel the pending timeout; idling
        // past 30 s afterwards must not reveal the error layout.
        controller.pause().stop().destroy();
        assertTrue(shadow.wasDestroyCalled());
        idle(31);
        assertEquals(View.GONE, errorLayout.getVisibility());
    }
}
