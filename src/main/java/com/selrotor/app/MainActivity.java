/*
 * Hosts a full-screen WebView that loads the bundled index.html page and exposes a JavaScript
 * bridge through which the page stores settings, requests API data and drives over-the-air
 * updates. Bridge calls arrive on a WebView background thread. API calls run on a two-thread pool
 * and update downloads on a single-thread executor. Results go back to the page by evaluating
 * JavaScript on the UI thread. An update that cannot be installed yet is parked in
 * pendingInstallUrl and retried from onResume. A failed download, installer launch or settings
 * launch falls back to opening the link in a browser.
 */
package com.selrotor.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class MainActivity extends Activity {
    private static final String TAG = "MainActivity";

    private WebView webView;
    /**
     * Two worker threads let two requests, such as threats and regions or an update check, run at
     * the same time; onDestroy shuts the pool down.
     */
    private final ExecutorService apiExecutor = Executors.newFixedThreadPool(2);
    /**
     * One thread serialises update downloads, and updateBusy also rejects a second request while
     * one is queued or running.
     */
    private final ExecutorService updateExecutor = Executors.newSingleThreadExecutor();
    /**
     * Set by compareAndSet when a download is accepted and cleared in the task's finally block, so
     * it stays true until that task has posted its outcome to the UI thread.
     */
    private final AtomicBoolean updateBusy = new AtomicBoolean(false);
    /**
     * Holds the download link of an update that is verified but waiting for the install
     * permission; null when nothing is pending.
     */
    private volatile String pendingInstallUrl = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialised before the service starts and before the page can reach bridge methods that
        // go through ApiClient.
        ApiClient.init(this);
        startSelroTorService();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The runtime notification permission exists only from API 33.
            if (checkSelfPermission("android.permission.POST_NOTIFICATIONS")
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 101);
            }
        }

        // The WebView is built in code and used as the whole content view, so no layout resource
        // is involved.
        webView = new WebView(this);
        setContentView(webView);

        webView.setBackgroundColor(Color.parseColor("#05070F"));
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setTextZoom(100);
        settings.setAllowFileAccess(true);
        settings.setMediaPlaybackRequiresUserGesture(false);

        LocalWebViewClient.harden(webView);
        webView.setWebViewClient(new LocalWebViewClient());
        // Registered before loadUrl so the page sees window.AndroidBridge from its first script.
        webView.addJavascriptInterface(new AndroidBridge(), "AndroidBridge");
        webView.loadUrl("file:///android_asset/index.html");
    }

    /**
     * Failures are only logged, so the activity still opens if the foreground service cannot
     * start.
     */
    private void startSelroTorService() {
        try {
            startForegroundService(new Intent(this, SelroTorService.class));
        } catch (Exception e) {
            Log.e(TAG, "Failed to start SelroTorService", e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
            // The guard makes this a no-op if the page has not defined setAppVisible yet.
            webView.evaluateJavascript("if(window.setAppVisible)window.setAppVisible(true)", null);
        }
        SelroTorService.recheckMissileAlert();
        // Runs on every resume, including the return from the unknown-sources settings screen that
        // downloadUpdate opens.
        resumePendingInstall();
    }

    // Resume an OTA install only after the install permission was granted.
    private void resumePendingInstall() {
        // The field is read once and cleared before acting, so each parked install is tried at
        // most once; if the permission is still missing or the APK file is gone, the page gets
        // permission-denied rather than a browser fallback.
        String url = pendingInstallUrl;
        if (url == null) return;
        pendingInstallUrl = null;
        if (UpdateInstaller.canInstall(this) && UpdateFileProvider.apkFile(this).isFile()) {
            startInstaller(url);
        } else {
            notifyUpdate("permission-denied", -1);
        }
    }

    /**
     * Reports installing at 100 percent only after the launch returns without throwing; a throwing
     * launch goes to the browser fallback with the same link.
     */
    private void startInstaller(String url) {
        try {
            UpdateInstaller.launchInstaller(this);
            notifyUpdate("installing", 100);
        } catch (Exception e) {
            Log.w(TAG, "Installer launch failed", e);
            fallbackToBrowser(url);
        }
    }

    /**
     * Last step of the update path: the page gets fallback if the browser opens and error if even
     * that throws, both with -1 as the percent.
     */
    private void fallbackToBrowser(String url) {
        try {
            UpdateInstaller.openInBrowser(this, url);
            notifyUpdate("fallback", -1);
        } catch (Exception e) {
            Log.w(TAG, "Browser fallback failed", e);
            notifyUpdate("error", -1);
        }
    }

    /**
     * JSONObject.quote escapes and quotes the state, so state progress with 42 becomes
     * receiveUpdateProgress("progress",42). It can be called from any thread because evaluation is
     * posted to the UI thread, and it is skipped once the activity is finishing or destroyed.
     */
    private void notifyUpdate(String state, int percent) {
        final String script = "if(window.receiveUpdateProgress)window.receiveUpdateProgress("
                + JSONObject.quote(state) + "," + percent + ")";
        runOnUiThread(() -> {
            if (isFinishing() || isDestroyed() || webView == null) return;
            webView.evaluateJavascript(script, null);
        });
    }

    @Override
    protected void onPause() {
        if (webView != null) {
            // The page hears about the pause before webView.onPause, while the WebView is still
            // running.
            webView.evaluateJavascript("if(window.setAppVisible)window.setAppVisible(false)", null);
            webView.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // shutdownNow discards queued tasks and interrupts running ones. Results that still get
        // posted are dropped by the isFinishing and isDestroyed checks.
        apiExecutor.shutdownNow();
        updateExecutor.shutdownNow();
        if (webView != null) {
            webView.removeJavascriptInterface("AndroidBridge");
            webView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Its annotated methods are callable from the page as window.AndroidBridge methods and run on
     * a WebView background thread, which is why the test alerts, the map screen and replies to the
     * page are posted with runOnUiThread.
     */
    public class AndroidBridge {
        @JavascriptInterface
        public void syncAppearance(String rgb) {
            // Accepts only three comma-separated groups of one to three digits, such as
            // 12,200,255. The loop then rejects any group above 255, such as 300, and a passing
            // value is stored unchanged under theme_rgb.
            if (rgb == null || !rgb.matches("\\d{1,3},\\d{1,3},\\d{1,3}")) return;
            String[] parts = rgb.split(",");
            for (String part : parts) {
                // Cannot throw, because the pattern above allows at most three digits per group.
                int value = Integer.parseInt(part);
                if (value < 0 || value > 255) return;
            }
            getSharedPreferences("selrotor_service_prefs", MODE_PRIVATE)
                    .edit()
                    .putString("theme_rgb", rgb)
                    .apply();
        }

        @JavascriptInterface
        public void fetchApi(String endpoint, int callbackId) {
            // Only the two known endpoint names are forwarded; any other name is ignored and the
            // page's callback never fires.
            if (!"threats".equals(endpoint) && !"regions".equals(endpoint)) return;
            if (apiExecutor.isShutdown()) return;
            apiExecutor.execute(() -> {
                // These defaults are what the page receives if ApiClient.get throws, so a failed
                // request still reaches the callback as status 0 with an empty body.
                int status = 0;
                String body = "";
                try {
                    ApiClient.Response response = ApiClient.get(endpoint);
                    status = response.status;
                    body = response.body;
                } catch (Exception e) {
                    Log.w(TAG, "API request failed: " + endpoint, e);
                }

                // callbackId lets the page match the reply to its request while several are in
                // flight; for example, id 7 with status 200 becomes receiveApi(7,200,"...").
                String script = "window.receiveApi(" + callbackId
                        + "," + status + "," + JSONObject.quote(body) + ")";
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    webView.evaluateJavascript(script, null);
                });
            });
        }

        @JavascriptInterface
        public void checkUpdate(int callbackId) {
            // Sends the installed version code with the request and replies through the same
            // receiveApi channel as fetchApi, with the same 0 and empty-body defaults on failure.
            if (apiExecutor.isShutdown()) return;
            apiExecutor.execute(() -> {
                int status = 0;
                String body = "";
                try {
                    ApiClient.Response response =
                            ApiClient.getUpdate(UpdateInstaller.installedVersionCode(MainActivity.this));
                    status = response.status;
                    body = response.body;
                } catch (Exception e) {
                    Log.w(TAG, "Update check failed", e);
                }

                String script = "window.receiveApi(" + callbackId
                        + "," + status + "," + JSONObject.quote(body) + ")";
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    webView.evaluateJavascript(script, null);
                });
            });
        }

        @JavascriptInterface
        public boolean isBypass() { return ApiClient.isBypass(); }

        @JavascriptInterface
        public void setBypass(boolean enabled) { ApiClient.setBypass(MainActivity.this, enabled); }

        @JavascriptInterface
        public String getChannel() { return ApiClient.lastChannel(); }

        @JavascriptInterface
        public int getVersionCode() {
            return (int) UpdateInstaller.installedVersionCode(MainActivity.this);
        }

        // OTA: download and verify the update, then install it. Any failure
        // falls back to opening the link in a browser. Progress goes to the WebView.
        @JavascriptInterface
        public void downloadUpdate(String url) {
            // A null link or one rejected by isAllowedUrl is dropped without any progress message
            // to the page.
            if (url == null || !UpdateInstaller.isAllowedUrl(url)) return;
            if (updateExecutor.isShutdown()) return;
            // Only one caller can switch the flag from false to true, so a second request while a
            // download is running returns silently.
            if (!updateBusy.compareAndSet(false, true)) return; // one at a time

            updateExecutor.execute(() -> {
                try {
                    // The page sees 0 percent before the download starts, then each percentage the
                    // download callback reports.
                    notifyUpdate("progress", 0);
                    File apk = UpdateInstaller.download(MainActivity.this, url,
                            percent -> notifyUpdate("progress", percent));
                    // A verification exception skips the install step and lands in the catch
                    // below, which falls back to the browser.
                    UpdateInstaller.verify(MainActivity.this, apk);

                    // The install decision runs on the UI thread, where it starts activities and
                    // sets pendingInstallUrl, which onResume reads on the same thread.
                    runOnUiThread(() -> {
                        if (UpdateInstaller.canInstall(MainActivity.this)) {
                            startInstaller(url);
                        } else {
                            // Ask the user to allow installs; the install resumes
                            // in onResume().
                            pendingInstallUrl = url;
                            notifyUpdate("permission", -1);
                            try {
                                UpdateInstaller.openUnknownSourcesSettings(MainActivity.this);
                            } catch (Exception ex) {
                                // Cleared so that a later onResume does not retry an install the
                                // user was never asked to allow.
                                pendingInstallUrl = null;
                                fallbackToBrowser(url);
                            }
                        }
                    });
                } catch (Exception e) {
                    Log.w(TAG, "OTA download failed", e);
                    runOnUiThread(() -> fallbackToBrowser(url));
                } finally {
                    // Released whether the download succeeded or threw, so the next downloadUpdate
                    // is accepted once this task ends.
                    updateBusy.set(false);
                }
            });
        }

        @JavascriptInterface
        public void syncSettings(String region, int sirenVolume, boolean sirenEnabled,
                                 boolean droneEnabled, boolean nightMode, boolean missileVibration,
                                 boolean droneVibration, int vibrationStrength) {
            // An unrecognised region name drops the whole settings update, so none of the other
            // values are stored either.
            if (!RegionMap.isKnownName(region)) return;
            // Volume is clamped to 0–100. Strength is clamped to 30–100, so 10 becomes 30 and 600
            // becomes 100.
            int volume = Math.max(0, Math.min(100, sirenVolume));
            int strength = Math.max(30, Math.min(100, vibrationStrength));
            SelroTorService.setConfig(MainActivity.this, region, volume, sirenEnabled, droneEnabled,
                    nightMode, missileVibration, droneVibration, strength);
        }

        @JavascriptInterface
        public void syncDistrict(String district) {
            SelroTorService.setDistrict(MainActivity.this, district);
        }

        @JavascriptInterface
        public boolean isXiaomi() {
            return XiaomiHelper.isXiaomi();
        }

        @JavascriptInterface
        public boolean isBatteryIgnored() {
            return XiaomiHelper.isBatteryOptimizationIgnored(MainActivity.this);
        }

        @JavascriptInterface
        public void requestBatteryOptimization() {
            XiaomiHelper.requestIgnoreBatteryOptimizations(MainActivity.this);
        }

        @JavascriptInterface
        public void openXiaomiSettings() {
            XiaomiHelper.openXiaomiAutostart(MainActivity.this);
        }

        @JavascriptInterface
        public void testMissile() {
            // Test alerts fire on the UI thread with fixed texts, and the missile alert passes
            // test as its second argument.
            runOnUiThread(() -> SelroTorService.triggerMissileAlert(
                    "Учебная ракетная тревога (тестирование системы оповещения)", "test"));
        }

        @JavascriptInterface
        public void testDrone() {
            runOnUiThread(() -> SelroTorService.triggerDroneAlert(
                    "Учебная фиксация БПЛА в секторе (3-кратный сигнал)"));
        }

        @JavascriptInterface
        public void openDetailedMap() {
            runOnUiThread(() -> startActivity(new Intent(MainActivity.this, DetailedMapActivity.class)));
        }

        @JavascriptInterface
        public void openUrl(String url) {
            // Only HTTPS links to the allowlisted host, opened externally.
            try {
                Uri uri = Uri.parse(url);
                // Anything other than https on exactly the one allowed host is ignored; a null
                // link or a failed startActivity is only logged.
                if (!"https".equalsIgnoreCase(uri.getScheme())
                        || !"pay.cloudtips.ru".equalsIgnoreCase(uri.getHost())) {
                    return;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (Exception e) {
                Log.e(TAG, "Failed to open url: " + url, e);
            }
        }
    }
}
