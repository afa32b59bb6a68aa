/*
 * Robolectric tests drive MainActivity the way the lobby page would, by passing messages to its
 * WebBridge and checking what it loads, replies, starts or logs. Before each test a fresh activity
 * is launched with a deep link. send makes the bridge call, drains the main looper so UI-thread
 * work finishes, and returns the last script evaluated.
 */
package com.mivelio.www;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.*;
import android.view.*;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    MainActivity activity;
    ShadowWebView web;
    WebBridge bridge;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://localhost/a"))).setup().get();
        web = shadowOf(activity.webView);
        bridge = (WebBridge) web.getJavascriptInterface("WebBridge");
    }

    String send(String message) {
        bridge.callToNative("{typeOfMessage:" + message + "}");
        ShadowLooper.idleMainLooper();
        return web.getLastEvaluatedJavascript();
    }

    Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void lobbyBridgeAnswers() {
        // Expects lobby_url because no skin URL is saved yet.
        assertEquals("http://localhost:8080/", web.getLastLoadedUrl());
        bridge.showToast("Hi");
        assertEquals("Hi", ShadowToast.getTextOfLatestToast());
        // A non-JSON message and an unknown type both leave no reply script.
        bridge.callToNative("nope");
        assertNull(send("nope"));
        // Each xpoint request answers with an error-status message typed as the request name plus
        // Result.
        for (String type : "InitSdk Login Logout StartWagering StopWagering CheckResult CheckResultWithJWT".split(" "))
            assertTrue(send("xpoint" + type).matches(".*\"error\".*\"xpoint" + type + "Result\".*"));
    }

    @Test
    public void skinUrlAndOpeningLinkLoad() {
        send("setSkinUrl,skinUrl:'https://skin/'");
        // Rebuilding the activity shows that the saved skin URL outlives it and wins over
        // lobby_url.
        start();
        assertEquals("https://skin/", web.getLastLoadedUrl());
        // lobby-ready loads the deep link held since launch.
        send("lobby-ready");
        assertEquals("https://localhost/a", web.getLastLoadedUrl());
    }

    @Test
    public void linksRoute() {
        send("setPatternsToOpenInNativeBrowserWebview,regexPatterns:['(','tab']");
        send("setPatternsToOpenInNativeBrowserApp,regexPatterns:['app']");
        send("setExcludedHostsForUniversalLink,hosts:['ours']");
        // Each started intent shows the branch taken: a session extra for a tab, no flags for an
        // app, LinkHandler's non-browser flag, and a custom scheme passed as is.
        assertTrue(activity.route("https://x/tab") && started().hasExtra("android.support.customtabs.extra.SESSION"));
        assertTrue(activity.route("https://x/app") && started().getFlags() == 0);
        assertTrue(activity.route("https://x/") && started().getFlags() == Intent.FLAG_ACTIVITY_REQUIRE_NON_BROWSER);
        assertTrue(activity.route("bankid:///") && started().getScheme().equals("bankid"));
        assertFalse(activity.route("https://ours/x"));
        // From here an intent that no activity resolves throws, so an unclaimed web link returns
        // false.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertFalse(activity.route("https://x/"));
    }

    @Test
    public void externalGameOpensAndCloses() {
        send("openExternalGame,src:'https://game/',isAddExitButton:true,position:'bottom left'");
        // Builds the game screen from the intent MainActivity started.
        WebViewActivity game = Robolectric.buildActivity(WebViewActivity.class, started()).setup().get();
        ViewGroup layout = (ViewGroup) shadowOf(game).getContentView();
        assertEquals("https://game/", shadowOf((WebView) layout.getChildAt(0)).getLastLoadedUrl());
        assertEquals(Gravity.BOTTOM | Gravity.LEFT, ((FrameLayout.LayoutParams) layout.getChildAt(1).getLayoutParams()).gravity);
        send("closeExternalGame");
        assertTrue(game.isFinishing());
    }

    @Test
    public void deviceJobs() {
        // Without permission the reply is an error and a permission request is made.
        assertTrue(send("getLocationCordinates").contains("error") && shadowOf(activity).getLastRequestedPermission() != null);
        shadowOf(activity.getApplication()).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        // A blank Location sits at 0,0.
        shadowOf(activity.getSystemService(LocationManager.class)).setLastKnownLocation("network", new Location(""));
        assertTrue(send("getLocationCordinates").contains("\"latitude\":0"));
        send("notifications-or-settings");
        // Denies the notification request with -1 and expects the app details page.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, null, new int[]{-1});
        assertEquals("package:com.mivelio.www", started().getDataString());
        send("openSettingsAppLocation");
        assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", started().getAction());
        send("request-app-review");
        assertEquals("market://details?id=com.mivelio.www", started().getDataString());
        send("downloadLatestApk,src:'https://x/a.apk',skinname:mivelio");
        assertEquals("application/vnd.android.package-archive",
                shadowOf(shadowOf(activity.getSystemService(android.app.DownloadManager.class)).getRequest(0)).getMimeType());
    }

    @Test
    public void loginAndMarketing() {
        send("setUserLoginParams,username:ann,password:pw");
        send("showApplicationTouchIdScreenIfNeeded,touchIdMsgLabel:Login,TouchUsePassword:Password");
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertTrue(send("").contains("\"password\":\"pw\""));
        send("logEventToFirebase,event:e,params:{n:1,b:true,d:1.5,s:x}");
        send("sendInAppEvent2,eventName:win,eventObject:{sum:5}");
        send("changeAppboyUserID,appBoyUserId:u7");
        // One regex checks the log order: the analytics event bundle, the event map, the user
        // change, then the customer ID, so changeAppboyUserID sets both IDs.
        assertTrue(ShadowLog.getLogs().toString().matches("(?s).*e Bundle\\[\\{b=true, d=1.5, n=1, s=x}].*win \\{sum=5}.*changeUser u7.*customerUserId u7.*"));
    }
}
