/*
 * Lets page JavaScript in a WebView query app features and version, show toasts, and send JSON
 * commands that are routed to actions on the shared MainActivity.instance and XpointStub.instance
 * objects. callToNative parses the message, reads its "typeOfMessage" field and switches on it,
 * pulling each case's fields with opt getters so missing ones become defaults. Any exception from
 * parsing or from a handler is caught and logged, so the JavaScript caller never sees a failure.
 * Every handler dereferences MainActivity.instance, so it has to be set before the page calls in.
 */
package com.mivelio.www;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import java.util.Arrays;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

// Class used for bridge between site (js) and this apk (java)
public class WebBridge extends androidx.appcompat.app.c_2{
    Context context;
    /**
     * Feature names reported by isFeatureSupported; matching is exact and case-sensitive, so
     * "BankID-login" is not supported.
     */
    protected final String [] supportedFeatures = new String[]{"bankid-login", "native-browser-context","open-native-browser-app"};
    WebBridge(Context context) {
        this.context = context;
    }
    /**
     * Wraps the array in a list on each call and uses contains, so a null feature returns false
     * because no element is null.
     */
    @JavascriptInterface
    public boolean isFeatureSupported(String feature) {
        return Arrays.asList(supportedFeatures).contains(feature);
    }
    @JavascriptInterface
    public String getCurrentAppVersion() {
        // The version given to the page is this fixed string, not a value read from the installed
        // package.
        return "77";
    }
    @JavascriptInterface
    public void showToast(String toast) {
        Toast.makeText(context, toast, Toast.LENGTH_LONG).show();
    }
    @JavascriptInterface
    public void closeLastWebview(){
        MainActivity.instance.closeLatestWebView();
    }
    @JavascriptInterface
    public void callToNative(String message){
        try {
            // Malformed JSON throws here and ends in the catch at the bottom, so no handler runs
            // and nothing is reported to the page.
            JSONObject jsonMessage = new JSONObject(message);

            // optString yields "" for a missing field, which matches no case, so such a message is
            // silently ignored.
            String typeOfMessage = jsonMessage.optString("typeOfMessage");

            switch (typeOfMessage){
                case "askLocationPermission": {
                    MainActivity.instance.checkLocationPermission();
                    break;
                }
                case "getLocationCordinates": {
                    // The permission check is issued before the location is sent, in that order,
                    // on every request.
                    MainActivity.instance.checkLocationPermission();
                    MainActivity.instance.sendLocation();
                    break;
                }
                case "openSettingsAppLocation": {
                    MainActivity.instance.openAppSettings();
                    break;
                }
                case "setExcludedHostsForUniversalLink": {
                    // getJSONArray throws if "hosts" is missing or not an array, which aborts this
                    // message without changing the excluded hosts.
                    JSONArray hosts = jsonMessage.getJSONArray("hosts");
                    MainActivity.instance.linkHandler.setExcludedHosts(hosts);
                    break;
                }
                case "setPatternsToOpenInNativeBrowserWebview":{
                    JSONArray regexPatterns = jsonMessage.getJSONArray("regexPatterns");

                    // Each entry is compiled on its own, so a bad regex such as "[" is skipped
                    // while the valid ones are still added; entries are appended to the existing
                    // list, so repeated calls accumulate patterns, duplicates included.
                    for (int i = 0; i < regexPatterns.length(); i++) {
                        try {
                            Pattern p = Pattern.compile(regexPatterns.getString(i));
                            MainActivity.instance.webviewBrowserPatterns.add(p);
                        }catch (Exception e){
                            // invalid patterns are skipped
                        }
                    }

                    break;
                }
                case "setPatternsToOpenInNativeBrowserApp":{
                    JSONArray regexPatterns = jsonMessage.getJSONArray("regexPatterns");

                    // Same per-entry compile and append as the webview list, but into the list for
                    // patterns opened in the external browser app.
                    for (int i = 0; i < regexPatterns.length(); i++) {
                        try {
                            Pattern p = Pattern.compile(regexPatterns.getString(i));
                            MainActivity.instance.appBrowserPatterns.add(p);
                        }catch (Exception e){
                            // invalid patterns are skipped
                        }
                    }

                    break;
                }
                // Every xpoint message is answered through XpointStub, which replies to the lobby
                // with an error result named after the request.
                case "xpointInitSdk": {
                    String client = jsonMessage.optString("client");
                    XpointStub.instance.sendInitSdkResult(client);
                    break;
                }
                case "xpointLogin": {
                    String euid = jsonMessage.optString("euid");
                    XpointStub.instance.sendLoginResult(euid);
                    break;
                }
                case "xpointLogout": {
                    XpointStub.instance.sendLogoutResult();
                    break;
                }
                case "xpointStartWagering": {
                    XpointStub.instance.sendStartWageringResult();
                    break;
                }
                case "xpointStopWagering": {
                    XpointStub.instance.sendStopWageringResult();
                    break;
                }
                case "xpointCheckResult": {
                    XpointStub.instance.sendCheckResult();
                    break;
                }
                case "xpointCheckResultWithJWT": {
                    XpointStub.instance.sendCheckResultWithJwt();
                    break;
                }
                case "xpointSetIdleTimeBeforeStopWagering": {
                    // optInt gives 0 when the field is missing; the value is boxed to match the
                    // stub's Integer parameter.
                    Integer milliseconds = jsonMessage.optInt("milliseconds");
                    XpointStub.instance.setIdleTimeBeforeStopWagering(milliseconds);
                    break;
                }
                case "openExternalGame":
                case "openExternalPage": {
                    String url = jsonMessage.optString("src");
                    boolean isAddExitButton = jsonMessage.optBoolean("isAddExitButton");
                    // Both cases share this code; anything other than "openExternalPage" reaching
                    // here is "openExternalGame", so that type sets isExternalGame to true.
                    boolean isExternalGame = !typeOfMessage.equals("openExternalPage");
                    String exitButtonPosition = jsonMessage.optString("position");
                    String exitButtonIcon = jsonMessage.optString("exitButtonIcon");
                    // optDouble returns NaN for a missing field, so an absent margin or size
                    // reaches openWebViewActivity as NaN rather than 0.
                    double exitButtonMargin = jsonMessage.optDouble("exitButtonMargin");
                    double exitButtonSize = jsonMessage.optDouble("exitButtonSize");

                    MainActivity.instance.openWebViewActivity(url, isAddExitButton, isExternalGame, exitButtonPosition, exitButtonMargin, exitButtonSize, exitButtonIcon);
                    break;
                }
                case "openCreateAccountUrl":
                // Both message types open "src" in a custom tab; a missing src is passed on as "".
                case "openInNativeBrowserContext": {
                    String url = jsonMessage.optString("src");
                    MainActivity.instance.openCustomTab(url);
                    break;
                }
                case "closeExternalGame": {
                    MainActivity.instance.closeLatestWebView();
                    break;
                }
                case "openUrlInBrowser": {
                    String url = jsonMessage.optString("src");
                    // ACTION_VIEW hands the URL to whichever app handles it; if none does,
                    // startActivity throws and the exception is only logged below.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    MainActivity.instance.startActivity(browserIntent);
                    break;
                }
                case "sendInAppEvent2": {
                    String eventName = jsonMessage.optString("eventName");
                    String eventObject = jsonMessage.optString("eventObject");
                    MainActivity.instance.logAppsFlyerEvent(eventName, eventObject);
                    break;
                }
                case "setSkinUrl" :{
                    String skinUrl = jsonMessage.optString("skinUrl");
                    MainActivity.instance.saveSkinUrl(skinUrl);
                    break;
                }
                case "setUserLoginParams": {
                    String username = jsonMessage.optString("username");
                    String password = jsonMessage.optString("password");
                    MainActivity.instance.saveCredentials(username,password);
                    break;
                }
                case "showApplicationTouchIdScreenIfNeeded": {
                    String touchIdMsgLabel = jsonMessage.optString("touchIdMsgLabel");
                    String touchUsePassword = jsonMessage.optString("TouchUsePassword");
                    MainActivity.instance.openBiometricLogin(touchIdMsgLabel, touchUsePassword);
                    break;
                }
                case "changeAppboyUserID": {
                    String appBoyUserId = jsonMessage.optString("appBoyUserId");
                    // The same id is sent first to Braze and then to AppsFlyer.
                    MainActivity.instance.changeBrazeUser(appBoyUserId);
                    MainActivity.instance.setAppsFlyerUserId(appBoyUserId);
                    break;
                }
                case "settings":{
                    MainActivity.instance.openAppDetailsSettings();
                    break;
                }
                case "notifications": {
                    // The permission request runs only on API 33 (TIRAMISU) or newer; on older
                    // versions this message does nothing.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        MainActivity.instance.requestNotificationPermission();
                    }
                    break;
                }
                case "notifications-or-settings": {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        MainActivity.instance.requestNotificationPermissionWithRationale();
                    }
                    break;
                }
                case "downloadLatestApk": {
                    String apkUrl = jsonMessage.optString("src");
                    String skinname = jsonMessage.optString("skinname");
                    MainActivity.instance.downloadApk(apkUrl,skinname);
                    break;
                }
                case "lobby-ready": {
                    MainActivity.instance.flushPendingTasks();
                    break;
                }
                case "request-app-review": {
                    MainActivity.instance.startConsentFlow();
                    break;
                }
                case "logEventToFirebase": {
                    String event = jsonMessage.optString("event");
                    Bundle bundle = new Bundle();
                    // getJSONObject throws when "params" is missing or not an object, so the event
                    // is not logged at all in that case.
                    JSONObject params = jsonMessage.getJSONObject("params");
                    Iterator<String> keys = params.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        Object valueObject = params.get(key);
                        // Values are mapped by their parsed Java type: in Android's org.json, 5
                        // becomes Integer and putInt, 5000000000 becomes Long and putLong, 2.5
                        // becomes Double and putDouble; nested objects, arrays and JSON null match
                        // no branch and are left out of the bundle.
                        if (valueObject instanceof Integer) {
                            bundle.putInt(key, (Integer) valueObject);
                        } else if (valueObject instanceof Boolean) {
                            bundle.putBoolean(key, (Boolean) valueObject);
                        } else if (valueObject instanceof Double) {
                            bundle.putDouble(key, (Double) valueObject);
                        } else if (valueObject instanceof Long) {
                            bundle.putLong(key, (Long) valueObject);
                        } else if (valueObject instanceof String) {
                            bundle.putString(key, (String) valueObject);
                        }
                    }


                    // An empty "params" object still logs the event, with an empty bundle.
                    MainActivity.instance.analytics.logEvent(event,  bundle);
                }

            }
        } catch (Exception e) {
            // All failures from every case end here and are only logged under this tag; the page
            // gets no error reply.
            Log.e("callToNative: ", "Exception: " + e);
        }
    }
}
