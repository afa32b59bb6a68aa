/*
 * Hosts the lobby page in a WebView and carries out native jobs for it, such as location,
 * permissions, downloads, biometric login and analytics, replying through sendToLobby as window
 * messages. onCreate publishes the activity in a static field, loads a saved skin URL or the lobby
 * URL, and holds any launch deep link until flushPendingTasks. Page navigations pass through
 * route. Several methods hop to the UI thread because the WebView must be touched there.
 */
package com.mivelio.www;

import static android.Manifest.permission.*;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.app.*;
import android.content.*;
import android.hardware.biometrics.BiometricPrompt;
import android.location.*;
import android.net.Uri;
import android.os.*;
import android.provider.Settings;
import android.webkit.*;

import com.appsflyer.AppsFlyerLib;
import com.braze.Braze;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import org.json.*;

public class MainActivity extends Activity {
    /**
     * Set on each onCreate, so it points at the latest MainActivity.
     */
    static MainActivity instance;
    /**
     * Copy-on-write lists let route iterate on the UI thread while another thread replaces the
     * patterns.
     */
    final List<Pattern> webviewBrowserPatterns = new CopyOnWriteArrayList<>();
    final List<Pattern> appBrowserPatterns = new CopyOnWriteArrayList<>();
    final LinkHandler linkHandler = new LinkHandler();
    FirebaseAnalytics analytics;
    WebView webView;
    SharedPreferences prefs;
    /**
     * Deep link from the launching intent, held back so it is loaded only when flushPendingTasks
     * runs.
     */
    Uri pendingLink;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        analytics = FirebaseAnalytics.getInstance(this);
        prefs = getPreferences(MODE_PRIVATE);
        pendingLink = getIntent().getData();
        webView = WebViewActivity.newWebView(this);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return route(request.getUrl().toString());
            }
        });
        setContentView(webView);
        // A URL saved by saveSkinUrl takes the place of the lobby_url resource on every later
        // start.
        webView.loadUrl(prefs.getString("skinUrl", getString(R.string.lobby_url)));
    }

    boolean route(String url) {
        if (matches(webviewBrowserPatterns, url)) openCustomTab(url);
        else if (matches(appBrowserPatterns, url)) startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        else return linkHandler.handle(this, url);
        return true;
    }

    /**
     * Uses find, so a pattern may match anywhere in the URL; an empty list never matches.
     */
    private static boolean matches(List<Pattern> patterns, String url) {
        return patterns.stream().anyMatch(p -> p.matcher(url).find());
    }

    public void sendToLobby(String name, JSONObject data) {
        try {
            // Adds typeOfMessage to the caller's own object, then posts it with target origin '*'.
            String script = "window.postMessage(" + data.put("typeOfMessage", name) + ", '*')";
            runOnUiThread(() -> webView.evaluateJavascript(script, null));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    void saveSkinUrl(String url) {
        prefs.edit().putString("skinUrl", url).apply();
    }

    /**
     * The link is cleared after loading, so repeated calls load it at most once.
     */
    void flushPendingTasks() {
        runOnUiThread(() -> {
            if (pendingLink != null) webView.loadUrl(pendingLink.toString());
            pendingLink = null;
        });
    }

    void openCustomTab(String url) {
        Bundle extras = new Bundle();
        // The session extra with a null binder marks the intent as a Custom Tabs request with no
        // bound session.
        extras.putBinder("android.support.customtabs.extra.SESSION", null);
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).putExtras(extras));
    }

    void openWebViewActivity(String url, boolean isAddExitButton, boolean isExternalGame, String exitButtonPosition,
            double exitButtonMargin, double exitButtonSize, String exitButtonIcon) {
        // These extra keys must match those WebViewActivity reads in onCreate and exitButton.
        startActivity(new Intent(this, WebViewActivity.class).putExtra("url", url).putExtra("exit", isAddExitButton)
                .putExtra("game", isExternalGame).putExtra("position", exitButtonPosition).putExtra("margin", exitButtonMargin)
                .putExtra("size", exitButtonSize).putExtra("icon", exitButtonIcon));
    }

    void closeLatestWebView() {
        // Finishes the newest open WebViewActivity; with none open, pollLast gives null and
        // nothing happens.
        runOnUiThread(() -> Optional.ofNullable(WebViewActivity.open.pollLast()).ifPresent(Activity::finish));
    }

    void checkLocationPermission() {
        // Asks only when fine location is missing; nothing acts on the result for request code 1.
        if (checkSelfPermission(ACCESS_FINE_LOCATION) != PERMISSION_GRANTED)
            requestPermissions(new String[]{ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION}, 1);
    }

    /**
     * Without fine location it replies with an error and queries nothing. Otherwise it tries the
     * last GPS fix and falls back to the network provider.
     */
    void sendLocation() {
        LocationManager manager = getSystemService(LocationManager.class);
        boolean granted = checkSelfPermission(ACCESS_FINE_LOCATION) == PERMISSION_GRANTED;
        Location location = granted ? manager.getLastKnownLocation(LocationManager.GPS_PROVIDER) : null;
        if (granted && location == null) location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        sendToLobby("getLocationCordinatesResult", new JSONObject(location != null
                ? Map.of("status", "success", "latitude", location.getLatitude(), "longitude", location.getLongitude())
                : Map.of("status", "error", "errorMessage", "no location")));
    }

    void openAppSettings() {
        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    void openAppDetailsSettings() {
        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null)));
    }

    void requestNotificationPermission() {
        requestPermissions(new String[]{POST_NOTIFICATIONS}, 2);
    }

    /**
     * Only request code 3 gets a follow-up in onRequestPermissionsResult; code 2 is ignored there.
     */
    void requestNotificationPermissionWithRationale() {
        requestPermissions(new String[]{POST_NOTIFICATIONS}, 3);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // After a denial that the system will no longer explain, the user is sent to this app's
        // details page to allow notifications by hand.
        if (requestCode == 3 && grantResults.length > 0 && grantResults[0] != PERMISSION_GRANTED
                && !shouldShowRequestPermissionRationale(POST_NOTIFICATIONS)) openAppDetailsSettings();
    }

    void downloadApk(String apkUrl, String skinname) {
        // Saves to the public Downloads folder as skinname plus .apk, for example mivelio.apk, and
        // keeps the notification after completion.
        getSystemService(DownloadManager.class).enqueue(new DownloadManager.Request(Uri.parse(apkUrl))
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, skinname + ".apk")
                .setTitle(skinname).setMimeType("application/vnd.android.package-archive")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED));
    }

    void startConsentFlow() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
    }

    void saveCredentials(String username, String password) {
        prefs.edit().putString("username", username).putString("password", password).apply();
    }

    /**
     * Does nothing unless a username was saved. On success it posts the stored username and
     * password back to the page; the negative button does nothing more.
     */
    void openBiometricLogin(String touchIdMsgLabel, String touchUsePassword) {
        String username = prefs.getString("username", null), password = prefs.getString("password", null);
        if (username == null) return;
        new BiometricPrompt.Builder(this).setTitle(touchIdMsgLabel)
                .setNegativeButton(touchUsePassword, getMainExecutor(), (dialog, which) -> { })
                .build().authenticate(new CancellationSignal(), getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        sendToLobby("showApplicationTouchIdScreenIfNeededResult",
                                new JSONObject(Map.of("username", username, "password", password)));
                    }
                });
    }

    /**
     * An empty string is read as an empty object; other invalid JSON throws to the caller. Only
     * top-level keys are copied, so {sum:5} becomes {sum=5} and nested objects stay JSONObject
     * values.
     */
    void logAppsFlyerEvent(String eventName, String eventObject) throws JSONException {
        Map<String, Object> values = new HashMap<>();
        JSONObject json = new JSONObject(eventObject.isEmpty() ? "{}" : eventObject);
        json.keys().forEachRemaining(key -> values.put(key, json.opt(key)));
        AppsFlyerLib.getInstance().logEvent(this, eventName, values);
    }

    void setAppsFlyerUserId(String id) {
        AppsFlyerLib.getInstance().setCustomerUserId(id);
    }

    void changeBrazeUser(String id) {
        Braze.getInstance(this).changeUser(id);
    }
}
