/*
 * Starts MainActivity under Robolectric and prints what its WebView loaded, so the app can be run
 * from Maven without a device. start uses the package's launch intent or, when the backup property
 * names a file, a VIEW intent for a content URI that the shadow content resolver serves from that
 * file. loadPage and await are shared with MainActivityTest: loadPage must run before await, since
 * the page only starts calling back once its load is finished.
 */
package jp.obnevio.connectmemo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.FileInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Starts the app under Robolectric, which stands in for Android: mvn -B test -Dtest=Launcher [-Dbackup=FILE]
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        String backup = System.getProperty("backup");
        if (backup != null) {
            Uri uri = Uri.parse("content://jp.obnevio.connectmemo.files/backup.connectid");
            // FileInputStream throws at once if the named file is missing, before any activity is
            // built.
            shadowOf(context.getContentResolver()).registerInputStream(uri, new FileInputStream(backup));
            intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.connectid.note");
            // Makes the intent explicit with the activity the manifest resolves for this data and
            // type, as the system would when delivering it.
            intent.setComponent(intent.resolveActivity(context.getPackageManager()));
        }
        WebView web = loadPage(Robolectric.buildActivity(MainActivity.class, intent).setup().get());
        System.out.println(shadowOf(web).getLastLoadedUrl());
        // Only a run with a backup waits, because only then does the activity read a file and
        // answer the page with a restore or a status.
        if (backup != null) System.out.println(await(web, "window.restoreBackup", "window.backupStatus"));
    }

    // Finds the activity's WebView and completes its page load, which ShadowWebView does not do itself.
    static WebView loadPage(Activity activity) {
        // Assumes the WebView is the first child of the content view; any other layout fails here
        // with a ClassCastException.
        WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Hands the client the URL the activity last loaded, so it reacts as it would to that page
        // finishing.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        return web;
    }

    // Runs the main looper until the page is called with one of the prefixes, for at most five seconds.
    static String await(WebView web, String... prefixes) throws InterruptedException {
        // 500 rounds of 10 ms sleep give about five seconds, plus the time spent idling.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String script = shadowOf(web).getLastEvaluatedJavascript();
            // Only the latest evaluated script is inspected, so a matching call that a later
            // script replaces between two rounds is not seen.
            for (String prefix : prefixes) if (script != null && script.startsWith(prefix)) return script;
            Thread.sleep(10);
        }
        throw new AssertionError("no call on the page: " + shadowOf(web).getLastEvaluatedJavascript());
    }
}
