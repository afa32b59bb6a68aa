/*
 * Shows a URL in a second WebView screen, optionally fullscreen and with a corner close button,
 * and supplies the WebView setup MainActivity shares. Each instance stays in the static open deque
 * from onCreate to onDestroy.
 */
package com.mivelio.www;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.*;
import android.webkit.*;
import android.widget.*;

import java.io.*;
import java.net.URL;
import java.util.*;

public class WebViewActivity extends Activity {
    /**
     * Ordered by creation, so pollLast yields the newest open screen.
     */
    static final Deque<Activity> open = new ArrayDeque<>();

    /**
     * Enables JavaScript and DOM storage and exposes a WebBridge for the given activity to pages
     * as window.WebBridge.
     */
    static WebView newWebView(Activity activity) {
        WebView webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.addJavascriptInterface(new WebBridge(activity), "WebBridge");
        return webView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        open.add(this);
        Intent intent = getIntent();
        if (intent.getBooleanExtra("game", false)) getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        WebView webView = newWebView(this);
        // A plain client keeps link clicks inside this WebView.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(intent.getStringExtra("url"));
        FrameLayout layout = new FrameLayout(this);
        layout.addView(webView);
        if (intent.getBooleanExtra("exit", false)) layout.addView(exitButton(intent));
        setContentView(layout);
    }

    private ImageButton exitButton(Intent intent) {
        float dp = getResources().getDisplayMetrics().density;
        double size = intent.getDoubleExtra("size", Double.NaN);
        String position = intent.getStringExtra("position"), icon = intent.getStringExtra("icon");
        // A missing size means 48 dp and the margin defaults to 0; values are dp scaled by
        // density, so size 40 at density 2 gives 80 px.
        int px = (int) ((Double.isNaN(size) ? 48 : size) * dp), margin = (int) (intent.getDoubleExtra("margin", 0) * dp);
        // Position is read by substring: 'bottom left' gives BOTTOM|LEFT, and text lacking those
        // words gives TOP|RIGHT.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(px, px,
                (position.contains("bottom") ? Gravity.BOTTOM : Gravity.TOP) | (position.contains("left") ? Gravity.LEFT : Gravity.RIGHT));
        params.setMargins(margin, margin, margin, margin);
        ImageButton button = new ImageButton(this);
        button.setLayoutParams(params);
        button.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        button.setOnClickListener(v -> finish());
        // Loads the icon off the main thread; on failure or an undecodable image the stock close
        // icon stays.
        new Thread(() -> {
            try (InputStream stream = new URL(icon).openStream()) {
                Drawable drawable = Drawable.createFromStream(stream, icon);
                if (drawable != null) runOnUiThread(() -> button.setImageDrawable(drawable));
            } catch (IOException e) {
            }
        }).start();
        return button;
    }

    @Override
    protected void onDestroy() {
        open.remove(this);
        super.onDestroy();
    }
}
