/*
 * Tests MainActivity under Robolectric by launching it with the frame clock paused, then driving
 * the WebView client, the page's JavaScript interfaces and the main looper by hand. The tests
 * check splash timing, edge-to-edge insets, bar appearance and handling of failed or blocked
 * pages. launch() records the uptime before setup, so advanceTo can express deadlines relative to
 * launch. advance moves time in 16 ms slices, so each slice draws one frame. Helpers call the
 * JavaScript interfaces by reflection and answer the last evaluated script's callback in the
 * page's place, and assertAppearance checks the status bar flag, the navigation bar and both
 * backgrounds together.
 */
package tech.lansalix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.capacitorjs.plugins.splashscreen.SplashScreenPlugin;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric launches MainActivity with the real bridge; the tests play the renderer's part. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Canvas colours expected on both the WebView and its parent; assertAppearance picks
     * CANVAS_LIGHT for a light appearance and CANVAS_DARK otherwise.
     */
    private static final int CANVAS_LIGHT = 0xFFF1F5F9;
    private static final int CANVAS_DARK = 0xFF131419;
    /**
     * Bundled page loaded on a main-frame failure; passing it to onPageFinished also acts as a
     * finished local page.
     */
    private static final String ERROR_PAGE = "file:///android_asset/error.html";

    private MainActivity activity;
    private WebView webView;
    private String serverUrl;
    /**
     * Uptime read before the activity is built, so advanceTo(500) means 500 ms after this reading,
     * including any time setup itself consumed.
     */
    private long launchedAt;

    @Before
    public void launch() {
        // A device has a WebView package installed; Robolectric has none.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "131.0.6778.39";
        // Set before the activity is built, so it is already in place while setup runs.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // Frames follow the clock, so animations and delays run only as the tests advance it.
        ShadowChoreographer.setPaused(true);
        launchedAt = SystemClock.uptimeMillis();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
        serverUrl = activity.getBridge().getServerUrl();
        advance(16); // the first frame attaches the views to the window
    }

    @Test
    public void launchesTheApp() {
        assertNotNull(serverUrl);
        // On launch the bridge loads its server URL straight into the WebView.
        assertEquals(serverUrl, shadowOf(webView).getLastLoadedUrl());
        assertNotNull(shadowOf(webView).getJavascriptInterface("_StatusBar"));
        assertNotNull(shadowOf(webView).getJavascriptInterface("_Splash"));
        // The window is edge-to-edge, the light-status-bar flag starts clear, and both backgrounds
        // start on CANVAS_LIGHT.
        assertFalse(activity.getWindow().decorFitsSystemWindows());
        assertFalse(lightStatusBarFlag());
        assertEquals(CANVAS_LIGHT, shadowOf(webView).getBackgroundColor());
        assertEquals(CANVAS_LIGHT, ((ColorDrawable) parent().getBackground()).getColor());

        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, 40, 0, 0))
            .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, 0, 30))
            .setInsets(WindowInsetsCompat.Type.displayCutout(), Insets.of(12, 0, 0, 0))
            .build();
        // The parent consumes the insets and turns them into padding: left 12 from the cutout, top
        // 40 from the status bar, bottom 30 from the navigation bar, and right 0 because no inset
        // sets it.
        assertTrue(ViewCompat.dispatchApplyWindowInsets(parent(), insets).isConsumed());
        View parent = parent();
        assertEquals(12, parent.getPaddingLeft());
        assertEquals(40, parent.getPaddingTop());
        assertEquals(0, parent.getPaddingRight());
        assertEquals(30, parent.getPaddingBottom());
    }

    @Test
    public void launchSplashNoLongerHoldsDrawingBack() {
        assertTrue(activity.getBridge().getPlugin("SplashScreen").getInstance() instanceof SplashScreenPlugin);
        // dispatchOnPreDraw returns true when a listener cancels the draw, so false here shows the
        // splash plugin is loaded yet no longer blocks drawing.
        assertFalse(activity.findViewById(android.R.id.content).getViewTreeObserver().dispatchOnPreDraw());
    }

    @Test
    public void brandedSplashSweepsItsRule() {
        View rule = activity.findViewById(R.id.splash_rule);
        assertTrue(rule.isShown());
        // Timeline of the sweep: at 500 ms the rule is collapsed and transparent, at 730 ms it is
        // partway scaled at full alpha, and by 1000 ms it is fully scaled.
        advanceTo(500);
        assertEquals(0f, rule.getScaleX(), 0f);
        assertEquals(0f, rule.getAlpha(), 0f);
        advanceTo(730);
        assertTrue(rule.getScaleX() > 0f && rule.getScaleX() < 1f);
        assertEquals(1f, rule.getAlpha(), 0f);
        advanceTo(1000);
        assertEquals(1f, rule.getScaleX(), 0f);
    }

    @Test
    public void finishedLocalPageRemovesSplashAfterItsFade() {
        // Finishing a local page starts the fade: the splash is still attached 100 ms later and
        // gone by 300 ms.
        client().onPageFinished(webView, ERROR_PAGE);
        advance(100);
        assertNotNull(activity.findViewById(R.id.splash_rule));
        advance(200);
        assertNull(activity.findViewById(R.id.splash_rule));
    }

    @Test
    public void splashBridgeHideRemovesSplash() throws Exception {
        // The interface method is invoked directly, as page script would call it; setAccessible
        // lets the call go through even if the declaring class is not public.
        Object splash = shadowOf(webView).getJavascriptInterface("_Splash");
        Method hide = splash.getClass().getMethod("hide");
        hide.setAccessible(true);
        hide.invoke(splash);
        advance(300);
        assertNull(activity.findViewById(R.id.splash_rule));
    }

    @Test
    public void ceilingRemovesSplashAfterTenSeconds() {
        // The splash view is the rule's parent; it is still fully opaque at 9950 ms and removed by
        // 10300 ms.
        advanceTo(9950);
        View splash = (View) activity.findViewById(R.id.splash_rule).getParent();
        assertEquals(1f, splash.getAlpha(), 0f);
        advanceTo(10300);
        assertNull(activity.findViewById(R.id.splash_rule));
    }

    @Test
    public void pageSetsBarAppearance() throws Exception {
        // Finishing the server page evaluates a probe that mentions _StatusBar.setDark, and each
        // probeAnswers call returns a result for it. "light" and "dark" set the matching
        // appearance, a "null" answer ends dark, and the next setDark(false) turns the bars light.
        // Finishing the error page forces dark.
        client().onPageFinished(webView, serverUrl);
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("_StatusBar.setDark"));
        probeAnswers("\"light\"");
        assertAppearance(true);
        probeAnswers("\"dark\"");
        assertAppearance(false);
        setDark(false);
        probeAnswers("null");
        assertAppearance(false);
        setDark(false);
        assertAppearance(true);
        client().onPageFinished(webView, ERROR_PAGE);
        assertAppearance(false);
    }

    @Test
    public void focusGainAndNavigationStartReapplyLastAppearance() throws Exception {
        setDark(false);
        // resetBars clears what a system reset would, so focus gain and onPageStarted must each
        // repaint the last appearance, which setDark(false) made light.
        resetBars();
        activity.onWindowFocusChanged(true);
        assertAppearance(true);
        resetBars();
        client().onPageStarted(webView, serverUrl, null);
        assertAppearance(true);
    }

    @Test
    public void mainFrameFailuresShowErrorPage() throws Exception {
        setDark(false);
        // Failures of subresources such as logo.png and app.js leave the loaded URL and the
        // appearance untouched.
        client().onReceivedError(webView, request("logo.png", false), hostLookupError());
        client().onReceivedHttpError(webView, request("app.js", false), notFound());
        assertEquals(serverUrl, shadowOf(webView).getLastLoadedUrl());
        assertAppearance(true);

        // An empty path with mainFrame true is the page itself, so its failure loads ERROR_PAGE
        // and switches to dark.
        client().onReceivedError(webView, request("", true), hostLookupError());
        assertEquals(ERROR_PAGE, shadowOf(webView).getLastLoadedUrl());
        assertAppearance(false);

        // Reloading the server URL first shows that the HTTP 404 alone, not the earlier error,
        // loads the error page again.
        webView.loadUrl(serverUrl);
        setDark(false);
        client().onReceivedHttpError(webView, request("", true), notFound());
        assertEquals(ERROR_PAGE, shadowOf(webView).getLastLoadedUrl());
        assertAppearance(false);
    }

    @Test
    public void blockPageIsReplacedByBundledNotice() throws Exception {
        setDark(false);
        client().onPageFinished(webView, serverUrl);
        // The blocked answer does not navigate at once; the load is posted, so it appears only
        // after the next 16 ms step.
        probeAnswers("\"blocked\"");
        assertEquals(serverUrl, shadowOf(webView).getLastLoadedUrl());
        advance(16); // the posted navigation runs after the next frame
        assertEquals("file:///android_asset/blocked.html", shadowOf(webView).getLastLoadedUrl());
        assertAppearance(false);
    }

    @Test
    public void bundledPagesAreAppAssets() throws Exception {
        for (String page : new String[] {"error.html", "blocked.html"}) {
            try (InputStream in = activity.getAssets().open(page)) {
                // Each bundled page must contain the dark canvas value, CANVAS_DARK without its
                // alpha byte.
                assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("#131419"));
            }
        }
    }

    private View parent() {
        return (View) webView.getParent();
    }

    private WebViewClient client() {
        return shadowOf(webView).getWebViewClient();
    }

    /**
     * Completes the most recent evaluateJavascript call as the page would; the result is JSON
     * text, so string answers keep their quotes, as in "\"light\"".
     */
    private void probeAnswers(String result) {
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue(result);
    }

    private void setDark(boolean isDark) throws Exception {
        Object statusBar = shadowOf(webView).getJavascriptInterface("_StatusBar");
        // Looks up setDark(boolean) on the object registered as _StatusBar and calls it the way
        // page script reaches it.
        Method setDark = statusBar.getClass().getMethod("setDark", boolean.class);
        setDark.setAccessible(true);
        setDark.invoke(statusBar, isDark);
    }

    /**
     * With light true it expects the light status flag set, light navigation bars and CANVAS_LIGHT
     * on both views; with light false the flags are clear and CANVAS_DARK is expected.
     */
    private void assertAppearance(boolean light) {
        int canvas = light ? CANVAS_LIGHT : CANVAS_DARK;
        assertEquals(light, lightStatusBarFlag());
        assertEquals(light, WindowCompat.getInsetsController(activity.getWindow(), webView).isAppearanceLightNavigationBars());
        assertEquals(canvas, shadowOf(webView).getBackgroundColor());
        assertEquals(canvas, ((ColorDrawable) parent().getBackground()).getColor());
    }

    // What a system reset of the bars would leave.
    private void resetBars() {
        // Zero clears the light-status-bar flag, and background 0 is transparent, so any restore
        // has to repaint every value.
        activity.getWindow().getDecorView().setSystemUiVisibility(0);
        WindowCompat.getInsetsController(activity.getWindow(), webView).setAppearanceLightNavigationBars(false);
        webView.setBackgroundColor(0);
        parent().setBackgroundColor(0);
    }

    private WebResourceRequest request(String path, boolean mainFrame) {
        return new WebResourceRequest() {
            // The URL is serverUrl plus "/" plus the path, so every request stays on the app's own
            // server.
            public Uri getUrl() { return Uri.parse(serverUrl + "/" + path); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private static WebResourceError hostLookupError() {
        return new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
    }

    private static WebResourceResponse notFound() {
        // Carries a 404 status, the reason phrase, no headers and no body.
        return new WebResourceResponse("text/html", "utf-8", 404, "Not Found", Collections.emptyMap(), null);
    }

    private boolean lightStatusBarFlag() {
        // Reads SYSTEM_UI_FLAG_LIGHT_STATUS_BAR straight from the decor view's system UI
        // visibility.
        return (activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0;
    }

    private void advanceTo(long msSinceLaunch) {
        // Turns a launch-relative deadline into a delta; if the clock has already passed it, the
        // delta is zero or negative and advance does nothing.
        advance(launchedAt + msSinceLaunch - SystemClock.uptimeMillis());
    }

    // In frame-sized steps, so that each step draws one frame.
    private void advance(long ms) {
        for (long step; ms > 0; ms -= step) {
            // For example, advance(40) idles the looper for 16, 16 and then 8 ms.
            step = Math.min(16, ms);
            ShadowLooper.idleMainLooper(step, TimeUnit.MILLISECONDS);
        }
    }
}
