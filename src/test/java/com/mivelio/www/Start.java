/*
 * Replays a file of bridge calls against a live MainActivity and prints what each call causes. The
 * link property supplies an optional deep link. Each line of the messages file is invoked on
 * WebBridge by reflection, and then any new load, reply, toast, return value or started intent is
 * printed.
 */
package com.mivelio.www;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.nio.file.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        String link = System.getProperty("link");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                link == null ? null : new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        ShadowWebView web = shadowOf(activity.webView);
        Object bridge = web.getJavascriptInterface("WebBridge");
        Object[] seen = {web.getLastLoadedUrl(), null, null};
        for (String line : Files.readAllLines(Path.of(System.getProperty("messages")))) {
            System.out.println("> " + line);
            // A line is a method name, a space, then the rest as one String argument; a line
            // without a space calls the no-argument method.
            String[] call = line.split(" ", 2);
            Object result = call.length > 1 ? WebBridge.class.getMethod(call[0], String.class).invoke(bridge, call[1])
                    : WebBridge.class.getMethod(call[0]).invoke(bridge);
            ShadowLooper.idleMainLooper();
            if (result != null) System.out.println("returned " + result);
            Object[] now = {web.getLastLoadedUrl(), web.getLastEvaluatedJavascript(), ShadowToast.getTextOfLatestToast()};
            // Compares by reference, so only a new object prints, and seen then tracks it.
            for (int i = 0; i < 3; i++) if (now[i] != seen[i]) System.out.println(new String[]{"loaded ", "sent ", "toast "}[i] + (seen[i] = now[i]));
            for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) System.out.println("started " + started.toUri(0));
        }
    }
}
