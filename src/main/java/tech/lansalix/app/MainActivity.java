/*
 * Hosts the app's Capacitor web view and keeps the system bar appearance, the canvas colour behind
 * the bars and a native splash overlay in step with whatever page is loaded. onCreate hides the
 * plugin's launch splash, lays a branded overlay with a sweeping rule over the content, registers
 * two JavaScript bridges, pads the web view's parent by the bar insets and installs a custom web
 * view client. That client picks the appearance per page: bundled file pages force the dark
 * appearance and remove the splash, while remote pages are probed by injected script that reports
 * light or dark, installs a class observer that calls back through _StatusBar, or flags a filter
 * block page. Every appearance change goes through setStatusBarIcons, which records the choice in
 * mLightIcons and applies it on the UI thread. The splash is removed once, by whichever comes
 * first: a local page finishing, a JavaScript call, or the ten-second ceiling.
 */
package tech.lansalix.app;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.LinearInterpolator;
import android.view.animation.PathInterpolator;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.capacitorjs.plugins.splashscreen.SplashScreen;
import com.capacitorjs.plugins.splashscreen.SplashScreenPlugin;
import com.capacitorjs.plugins.splashscreen.SplashScreenSettings;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;
import com.getcapacitor.PluginHandle;

import java.lang.reflect.Field;

public class MainActivity extends BridgeActivity {

    private static final String TAG = "LansaLix";
    /**
     * Last requested appearance: true means light bar appearance with CANVAS_LIGHT, false means
     * dark with CANVAS_DARK; it is reapplied on every navigation start and on window focus gain.
     */
    private boolean mLightIcons = false;
    // Native overlay covering the initial WebView load
    private View mBrandedSplash;
    // Repeating sweep of the splash rule while the splash is shown
    private ValueAnimator mRuleSweep;
    // The web view's parent, padded by the system bar insets and painted with the
    // canvas colour so the areas behind the bars match the web UI.
    private View mInsetTarget;

    // Canvas colour per appearance, painted behind the web view and system bars
    private static final int CANVAS_LIGHT = 0xFFF1F5F9;
    private static final int CANVAS_DARK = 0xFF131419;

    // Splash ceiling: the branded splash is removed after this even if no page finishes.
    private static final long BRANDED_SPLASH_CEILING_MS = 10000;
    private static final long BRANDED_SPLASH_FADE_MS = 200;
    /**
     * Rule timing: after a one-time 560 ms delay, each 1240 ms cycle grows the rule over its first
     * 340 ms and holds it at full width for the remaining 900 ms.
     */
    private static final long RULE_SWEEP_DELAY_MS = 560;
    private static final long RULE_SWEEP_MS = 340;
    private static final long RULE_SWEEP_CYCLE_MS = 1240;
    private static final float RULE_FADE_IN_FRACTION = 0.12f;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Extend layout behind system bars (same as enableEdgeToEdge)
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        // Start with the dark appearance
        setStatusBarIcons(false);

        // Hide the Capacitor launch splash so it can't linger over our branded layer.
        releaseLaunchSplash();

        // Show the branded splash overlay until the first page finishes loading.
        showBrandedSplash();

        // Register the JS bridge that lets HTML control the status bar
        WebView webView = getBridge().getWebView();
        // Exposed as window._StatusBar and window._Splash, the names the injected observer script
        // and the web pages call.
        webView.addJavascriptInterface(new StatusBarBridge(), "_StatusBar");
        webView.addJavascriptInterface(new SplashBridge(), "_Splash");

        // Paint the light canvas colour behind the web view and its parent so the
        // areas behind the transparent system bars match the web UI.
        webView.setBackgroundColor(CANVAS_LIGHT);
        mInsetTarget = (View) webView.getParent();
        if (mInsetTarget != null) {
            mInsetTarget.setBackgroundColor(CANVAS_LIGHT);
            // Pad the parent by the system bar and display cutout insets
            ViewCompat.setOnApplyWindowInsetsListener(mInsetTarget, (v, insets) -> {
                Insets bars = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout()
                );
                v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                // Returning CONSUMED stops the web view below from also receiving the insets, so
                // they are applied once, as padding on the parent.
                return WindowInsetsCompat.CONSUMED;
            });
            ViewCompat.requestApplyInsets(mInsetTarget);
        }

        webView.setWebViewClient(new BridgeWebViewClient(getBridge()) {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Reapply the current appearance on every navigation
                setStatusBarIcons(mLightIcons);
            }

            // Main-frame load failures show the bundled error page; subresource
            // failures keep the default handling.
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only a failed top-level document is replaced; failed images or scripts leave the
                // current page in place.
                if (request.isForMainFrame()) {
                    setStatusBarIcons(false);
                    view.loadUrl("file:///android_asset/error.html");
                } else {
                    super.onReceivedError(view, request, error);
                }
            }

            // Main-frame HTTP errors get the same error page
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // Reached for main-frame responses with an error status, such as 404 or 500.
                if (request.isForMainFrame()) {
                    setStatusBarIcons(false);
                    view.loadUrl("file:///android_asset/error.html");
                } else {
                    super.onReceivedHttpError(view, request, errorResponse);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // If on a local page, force dark (no observer needed)
                if (url != null && url.startsWith("file:///")) {
                    setStatusBarIcons(false);
                    hideBrandedSplash();
                    return;
                }

                // Loaded a remote page — read its DOM to track theme changes or detect a block page
                String js = "(function() {"
                    + "  if (window.location.protocol === 'file:') return 'local';"
                    + "  var title = document.title || '';"
                    + "  if (title.indexOf('LansaLix') > -1) {"
                    + "    var isDark = document.documentElement.classList.contains('dark');"
                    + "    if (!window.__statusBarObserver) {"
                    + "      window.__statusBarObserver = new MutationObserver(function() {"
                    + "        if (window.__splashVisible) return;"
                    + "        var d = document.documentElement.classList.contains('dark');"
                    + "        window._StatusBar.setDark(d);"
                    + "      });"
                    + "      window.__statusBarObserver.observe("
                    + "        document.documentElement,"
                    + "        { attributes: true, attributeFilter: ['class'] }"
                    + "      );"
                    + "    }"
                    + "    return isDark ? 'dark' : 'light';"
                    + "  }"
                    + "  var body = document.body ? document.body.innerText : '';"
                    + "  var isBlock ="
                    + "    body.indexOf('FortiGuard') > -1 ||"
                    + "    body.indexOf('Intrusion Prevention') > -1 ||"
                    + "    body.indexOf('Web Page Blocked') > -1 ||"
                    + "    body.indexOf('Access Blocked') > -1 ||"
                    + "    body.indexOf('content filtering') > -1 ||"
                    + "    body.indexOf('URL Filtering') > -1;"
                    + "  return isBlock ? 'blocked' : 'error';"
                    + "})()";
                // The callback runs on the UI thread with a JSON-encoded result, so strings arrive
                // wrapped in quotes. A script failure gives "null", which falls to the dark
                // default. A remote page whose title lacks the app name and shows none of the
                // listed block phrases returns 'error', which also just sets dark.
                view.evaluateJavascript(js, result -> {
                    switch (result) {
                        case "\"light\"":
                            setStatusBarIcons(true);
                            break;
                        case "\"blocked\"":
                            // Replace a detected filter block page with the bundled notice
                            setStatusBarIcons(false);
                            // Posted so the navigation starts after this callback returns.
                            view.post(() -> view.loadUrl("file:///android_asset/blocked.html"));
                            break;
                        case "\"dark\"":
                        case "\"local\"":
                        default:
                            setStatusBarIcons(false);
                            break;
                    }
                });
            }
        });

    }

    /**
     * Hide the Capacitor SplashScreen plugin's launch splash, if it is showing, so it
     * does not sit over our branded layer. The plugin's internal splash field is read
     * by reflection; if it cannot be reached, the failure is logged and the platform
     * splash is left in place.
     */
    private void releaseLaunchSplash() {
        try {
            PluginHandle handle = getBridge().getPlugin("SplashScreen");
            if (handle == null) return;

            Object plugin = handle.getInstance();
            // Looked up on SplashScreenPlugin exactly. A missing field, or a plugin instance of
            // another class, raises an exception that the catch below logs.
            Field field = SplashScreenPlugin.class.getDeclaredField("splashScreen");
            field.setAccessible(true);
            SplashScreen splashScreen = (SplashScreen) field.get(plugin);
            if (splashScreen != null) {
                splashScreen.hide(new SplashScreenSettings());
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            Log.w(TAG, "Launch splash could not be released; showing the platform splash", e);
        }
    }

    // ── Branded splash ──────────────────────────────────────────
    // Full-screen overlay added over the content, removed when the first page
    // finishes, when JavaScript asks for it, or at the ceiling at the latest.
    private void showBrandedSplash() {
        // Inflated with no parent, so the layout's own root layout params are dropped; the
        // explicit MATCH_PARENT params below make it cover the whole screen.
        View splash = LayoutInflater.from(this).inflate(R.layout.splash, null);
        addContentView(splash, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mBrandedSplash = splash;
        // Null when the layout has no splash_rule view; hideBrandedSplash checks for that.
        mRuleSweep = sweepRule(splash.findViewById(R.id.splash_rule));
        // The ceiling. Because hideBrandedSplash returns early once mBrandedSplash is null, this
        // firing after an earlier hide does nothing.
        splash.postDelayed(this::hideBrandedSplash, BRANDED_SPLASH_CEILING_MS);
    }

    // Sweeps the splash rule in from the left, fading it in at the start of each
    // cycle and holding it for the rest of the cycle.
    private static ValueAnimator sweepRule(View rule) {
        // Without the rule view there is nothing to animate, and no animator is created.
        if (rule == null) return null;
        PathInterpolator ease = new PathInterpolator(0.4f, 0.0f, 0.2f, 1.0f);
        // A pivot at x = 0 makes the scale grow from the left edge.
        rule.setPivotX(0f);
        rule.setScaleX(0f);
        rule.setAlpha(0f);

        ValueAnimator sweep = ValueAnimator.ofFloat(0f, 1f);
        sweep.setDuration(RULE_SWEEP_CYCLE_MS);
        // The start delay applies only before the first cycle; repeats follow each other without
        // it.
        sweep.setStartDelay(RULE_SWEEP_DELAY_MS);
        sweep.setRepeatCount(ValueAnimator.INFINITE);
        sweep.setInterpolator(new LinearInterpolator());
        sweep.addUpdateListener(animation -> {
            // The linear 0..1 value is mapped to milliseconds into the cycle. For example, 0.137
            // gives about 170 ms, so normalized is 0.5: the width is ease(0.5) and alpha is
            // min(0.5 / 0.12, 1) = 1. Alpha is full from normalized 0.12, about 41 ms into the
            // cycle.
            float cycle = ((float) animation.getAnimatedValue()) * RULE_SWEEP_CYCLE_MS;
            float normalized = Math.min(cycle / RULE_SWEEP_MS, 1f);
            rule.setScaleX(ease.getInterpolation(normalized));
            rule.setAlpha(Math.min(normalized / RULE_FADE_IN_FRACTION, 1f));
        });
        sweep.start();
        return sweep;
    }

    private void hideBrandedSplash() {
        // Called from the JavaScript bridge thread, the posted ceiling and page callbacks, so the
        // work is moved onto the UI thread.
        runOnUiThread(() -> {
            final View splash = mBrandedSplash;
            if (splash == null) return;
            // Cleared before the fade starts, so a second call during the 200 ms fade returns
            // early instead of animating again.
            mBrandedSplash = null;
            if (mRuleSweep != null) {
                mRuleSweep.cancel();
                mRuleSweep = null;
            }
            splash.animate()
                .alpha(0f)
                .setDuration(BRANDED_SPLASH_FADE_MS)
                .withEndAction(() -> {
                    // Removed only after the fade ends. The null check skips the removal if the
                    // view has already been detached.
                    ViewGroup parent = (ViewGroup) splash.getParent();
                    if (parent != null) parent.removeView(splash);
                })
                .start();
        });
    }

    // Re-apply on focus gain in case the system reset icon colors
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            setStatusBarIcons(mLightIcons);
        }
    }

    // ── StatusBarBridge (called from JavaScript) ────────────────
    private class StatusBarBridge {
        @JavascriptInterface
        public void setDark(boolean isDark) {
            // The page reports dark mode, which maps to light = false, meaning the dark appearance
            // and CANVAS_DARK.
            setStatusBarIcons(!isDark);
        }
    }

    // ── SplashBridge (called from JavaScript) ───────────────────
    private class SplashBridge {
        @JavascriptInterface
        public void hide() {
            // Pages call this to drop the overlay as soon as they are ready instead of waiting for
            // the ceiling.
            hideBrandedSplash();
        }
    }

    // ── System icon color control ───────────────────────────────
    private void setStatusBarIcons(boolean lightIcons) {
        // Stored before the UI work is posted, so onPageStarted and focus changes reapply the
        // latest request.
        mLightIcons = lightIcons;
        runOnUiThread(() -> {
            Window window = getWindow();
            WindowInsetsControllerCompat controller =
                WindowCompat.getInsetsController(window, window.getDecorView());

            // Icon appearance for the status and navigation bars
            controller.setAppearanceLightStatusBars(lightIcons);
            controller.setAppearanceLightNavigationBars(lightIcons);

            // Repaint the web view and its parent to the matching canvas colour
            final int canvas = lightIcons ? CANVAS_LIGHT : CANVAS_DARK;
            // Guarded because this can run from focus changes or bridge calls when no bridge or
            // web view is available.
            WebView wv = getBridge() != null ? getBridge().getWebView() : null;
            if (wv != null) wv.setBackgroundColor(canvas);
            if (mInsetTarget != null) mInsetTarget.setBackgroundColor(canvas);

            // Also set the legacy light-status-bar flag
            View decorView = window.getDecorView();
            // Read-modify-write keeps the other visibility flags intact. Only the status-bar flag
            // is toggled; the navigation bar relies on the controller call above.
            int flags = decorView.getSystemUiVisibility();
            if (lightIcons) {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            decorView.setSystemUiVisibility(flags);
        });
    }
}
