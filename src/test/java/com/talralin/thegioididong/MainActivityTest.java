/*
 * Robolectric tests start the app's launch activity and check which URL its WebView loads: either
 * the site at LAUNCH or the bundled offline page. launch() builds the activity from the package's
 * launch intent and records the first page it loads. Each action in a test goes through load(),
 * which marks the WebView with about:blank first. loaded() then pumps the main looper until some
 * other URL appears. The tests cover the reachability probe, retry and fallback after load errors
 * from both WebView and Cordova, and the navigation whitelist from config.
 */
package com.talralin.thegioididong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.apache.cordova.whitelist.WhitelistPlugin;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Expected site URL, compared both with loaded URLs and with whitelist answers.
     */
    private static final String LAUNCH = "https://app.retailer.example";
    private static final String OFFLINE = "file:///android_asset/www/index.html";
    /**
     * Sentinel URL that loaded() treats as "nothing new loaded yet".
     */
    private static final String MARK = "about:blank";

    private Intent start;
    private MainActivity activity;
    private WebView webView;
    private String startUrl;

    @Before
    public void launch() throws Exception {
        start = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.talralin.thegioididong");
        activity = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        webView = activity.findViewById(100);
        // Captures the page chosen at startup, which the first test checks.
        startUrl = loaded();
    }

    private String load(Runnable action) throws InterruptedException {
        // Without this reset, an action that reloads the same URL as before, such as LAUNCH on
        // each retry, would be indistinguishable from no load at all, and loaded() would return at
        // once.
        webView.loadUrl(MARK);
        action.run();
        return loaded();
    }

    /** Waits for the app, and its AsyncTask, to load a page in the WebView and returns its URL. */
    private String loaded() throws InterruptedException {
        // Bounded at 500 rounds of about 10 ms, so at most roughly five seconds. If nothing loads,
        // the null or marker URL is returned and the assertion fails instead of hanging. Idling
        // runs main-thread callbacks, and the sleep gives the background task time to finish.
        for (int i = 0; i < 500 && (shadowOf(webView).getLastLoadedUrl() == null
                || MARK.equals(shadowOf(webView).getLastLoadedUrl())); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return shadowOf(webView).getLastLoadedUrl();
    }

    private ConnectivityManager connectivity() {
        return (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Test
    public void startShowsBundledOfflinePageWhenHostIsUnreachable() throws Exception {
        // Confirms the launch intent resolves to MainActivity before trusting the URL it produced.
        assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());
        assertEquals(OFFLINE, startUrl);
        try (InputStream page = activity.getAssets().open("www/index.html")) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("offline"));
        }
    }

    @Test
    public void probeLoadsSiteOnlyWhenReachableAndOnline() throws Exception {
        int closedPort;
        // The socket is closed on leaving the block, so the port was free but nothing listens on
        // it and the probe cannot connect.
        try (ServerSocket server = new ServerSocket(0)) {
            closedPort = server.getLocalPort();
        }
        assertEquals(OFFLINE, probe(closedPort));
        try (ServerSocket server = new ServerSocket(0)) {
            assertEquals(LAUNCH, probe(server.getLocalPort()));
            // The host is still reachable here, so the offline result shows that losing the active
            // network alone forces the fallback.
            shadowOf(connectivity()).setActiveNetworkInfo(null);
            assertEquals(OFFLINE, probe(server.getLocalPort()));
        }
    }

    private String probe(int port) throws InterruptedException {
        return load(() -> activity.new AsyncReachable("localhost", port).execute());
    }

    /** Offline goes straight to the offline page; online reloads the site three times, then gives up. */
    private void assertRetriesThenOffline(Runnable error) throws Exception {
        // Saved so the online state can be restored after the offline check.
        NetworkInfo online = connectivity().getActiveNetworkInfo();
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        assertEquals(OFFLINE, load(error));
        shadowOf(connectivity()).setActiveNetworkInfo(online);
        // Three errors each reload the site. The fourth gives up and shows the offline page.
        for (int i = 0; i < 3; i++) {
            assertEquals(LAUNCH, load(error));
        }
        assertEquals(OFFLINE, load(error));
    }

    @Test
    public void webViewLoadErrorsRetryThenFallBack() throws Exception {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        assertRetriesThenOffline(() -> client.onReceivedError(webView, -2, "host lookup", LAUNCH));
    }

    @Test
    public void cordovaLoadErrorsRetryThenFallBack() throws Exception {
        JSONObject timeout = new JSONObject().put("errorCode", -6).put("description", "timeout").put("url", LAUNCH);
        assertRetriesThenOffline(() -> activity.onMessage("onReceivedError", timeout));
    }

    @Test
    public void whitelistFromConfigAllowsOnlyTheLaunchHost() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // False means the WebView loads the URL itself. True means the app intercepts it instead
        // of showing it.
        assertFalse(client.shouldOverrideUrlLoading(webView, LAUNCH + "/cart"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://other.example/"));
        WhitelistPlugin plugin = new WhitelistPlugin(activity);
        assertTrue(plugin.shouldAllowNavigation(LAUNCH));
        // Null rather than false: the plugin does not vote to allow this host.
        assertNull(plugin.shouldAllowNavigation("https://other.example/"));
    }
}
