/*
 * Routes a URL the WebView would open out to another app when it can: web links on excluded hosts
 * stay in the WebView, other web links open only in non-browser apps, and other schemes go to any
 * app that handles them.
 */
package com.mivelio.www;

import android.content.*;
import android.net.Uri;

import org.json.JSONArray;

public class LinkHandler {
    private volatile JSONArray excludedHosts = new JSONArray();

    void setExcludedHosts(JSONArray hosts) {
        excludedHosts = hosts;
    }

    boolean handle(Context context, String url) {
        Uri uri = Uri.parse(url);
        boolean web = "http".equals(uri.getScheme()) || "https".equals(uri.getScheme());
        for (int i = 0; web && i < excludedHosts.length(); i++) if (excludedHosts.optString(i).equals(uri.getHost())) return false;
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (web) intent.addCategory(Intent.CATEGORY_BROWSABLE).addFlags(Intent.FLAG_ACTIVITY_REQUIRE_NON_BROWSER);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            // False lets the WebView load an unhandled web link itself, while true swallows an
            // unhandled custom scheme so the page never tries to load it.
            return !web;
        }
    }
}
