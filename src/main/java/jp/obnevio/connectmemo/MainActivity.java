/*
 * Hosts a single-page web UI from the app's assets in a WebView and bridges it to Android for
 * backup export and import, screen capture, fullscreen and back handling. Page scripts call
 * BackupBridge, whose methods post to the UI thread and then either launch a document picker or
 * capture the view. Results come back through onActivityResult or the single background executor.
 * They reach the page by evaluating window functions such as restoreBackup, backupStatus and
 * frameCaptured. Imports that arrive by intent wait in pendingImport until onPageFinished sets
 * pageReady, and export text waits in pendingCsv until the picker returns.
 */
package jp.obnevio.connectmemo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.AtomicFile;
import android.util.Base64;
import android.view.DisplayCutout;
import android.view.KeyEvent;
import android.view.PixelCopy;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class MainActivity extends Activity {
    private WebView web;
    /**
     * Export text waiting for the create-document result; it is set by exportBackup and cleared
     * after the next result for request 41, and is carried across recreation through a cache file.
     */
    private String pendingCsv;
    /**
     * Content URI from a VIEW or SEND intent, held until the page has loaded; consumeImport clears
     * it before reading, so each URI is read once.
     */
    private Uri pendingImport;
    /**
     * Set by onPageFinished; until then the page's callback functions may not exist, so imports
     * are deferred.
     */
    private boolean pageReady;
    private boolean fullscreen;
    /**
     * Insets in physical pixels, converted by publishInsets; insetBottom is only ever assigned
     * zero, so the page gets no bottom padding.
     */
    private int insetTop;
    private int insetBottom;
    private int insetLeft;
    private int insetRight;
    /**
     * One thread, so intent imports and PNG encodes run one at a time in submission order;
     * onDestroy shuts it down and encodeCapture checks for that.
     */
    private final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();

    @SuppressLint("SetJavaScriptEnabled")
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) getWindow().setStatusBarContrastEnforced(false);
        getWindow().setNavigationBarColor(Color.rgb(16, 20, 30));
        web = new WebView(this) {
            // Back is caught before the keyboard consumes it, so a back press with the keyboard
            // open still reaches onBackPressed; down and up are both consumed, and only an
            // uncanceled ACTION_UP triggers it.
            @Override public boolean onKeyPreIme(int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) onBackPressed();
                    return true;
                }
                return super.onKeyPreIme(keyCode, event);
            }
        };
        web.setBackgroundColor(Color.rgb(16, 20, 30));
        web.getSettings().setSupportZoom(false);
        web.getSettings().setBuiltInZoomControls(false);
        web.getSettings().setDisplayZoomControls(false);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        web.getSettings().setAllowFileAccess(false);
        web.getSettings().setAllowContentAccess(false);
        // The page reaches BackupBridge as window.AndroidBackup; its methods are not called on the
        // UI thread, which is why each one posts there.
        web.addJavascriptInterface(new BackupBridge(), "AndroidBackup");
        web.setWebViewClient(new WebViewClient() {
            // Pushes the insets again now that the document exists, then marks the page ready and
            // delivers any import that arrived while it was loading.
            @Override public void onPageFinished(WebView view, String url) {
                publishInsets();
                pageReady = true;
                consumeImport();
            }
        });
        setContentView(web);
        // For each of top, left and right, the larger of the window inset and the cutout safe
        // inset wins, e.g. a 24px status bar beside an 80px notch gives insetTop 80.
        web.setOnApplyWindowInsetsListener((view, insets) -> {
            insetTop = insets.getSystemWindowInsetTop();
            insetBottom = 0;
            insetLeft = insets.getSystemWindowInsetLeft();
            insetRight = insets.getSystemWindowInsetRight();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && insets.getDisplayCutout() != null) {
                DisplayCutout cutout = insets.getDisplayCutout();
                insetTop = Math.max(insetTop, cutout.getSafeInsetTop());
                insetLeft = Math.max(insetLeft, cutout.getSafeInsetLeft());
                insetRight = Math.max(insetRight, cutout.getSafeInsetRight());
            }
            publishInsets();
            return insets;
        });
        // Runs before the page loads, so the listener may publish insets to an empty document;
        // onPageFinished publishes them again.
        applySystemBars();
        web.loadUrl("file:///android_asset/index.html");
        // After recreation only the pending export text is restored, from the cache file that
        // onSaveInstanceState wrote. The launch intent is read only on a fresh create, so a
        // rotation does not import the same shared file again.
        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean("pendingCsv")) {
                // If this read fails, pendingCsv stays null and a later successful pick for
                // request 41 reports a save failure.
                try { pendingCsv = new String(new AtomicFile(pendingCsvFile()).readFully(), StandardCharsets.UTF_8); } catch (IOException ignored) { }
            }
        } else {
            receiveBackup(getIntent());
        }
    }

    @Override protected void onStart() {
        super.onStart();
        // Remote WebView debugging is enabled only when the app is built debuggable.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) WebView.setWebContentsDebuggingEnabled(true);
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The export text can run to megabytes, past binder's limit for saved state, so it is
        // written to a cache file and the bundle only records that the file holds it.
        if (pendingCsv == null) return;
        // The flag is put only after the write succeeds; on IOException the bundle has no flag and
        // the text is not restored.
        try (OutputStream output = new FileOutputStream(pendingCsvFile())) {
            output.write(pendingCsv.getBytes(StandardCharsets.UTF_8));
            outState.putBoolean("pendingCsv", true);
        } catch (IOException ignored) {
        }
    }

    /**
     * A fixed name in the cache directory; onActivityResult deletes the file once request 41 is
     * answered.
     */
    private File pendingCsvFile() {
        return new File(getCacheDir(), "pendingCsv");
    }

    private void callback(String function, String value) {
        // JSONObject.quote turns the value into a quoted, escaped JavaScript string literal, so
        // text such as a whole backup file passes as one argument.
        web.evaluateJavascript("window." + function + "(" + JSONObject.quote(value) + ")", null);
    }

    private void publishInsets() {
        if (web == null) return;
        // Converts physical pixels to CSS pixels: a 96px top inset at density 3.0 becomes
        // --system-top 32.0px.
        float density = getResources().getDisplayMetrics().density;
        web.evaluateJavascript("(function(){var s=document.documentElement.style;s.setProperty('--system-top','" + (insetTop / density) + "px');s.setProperty('--system-bottom','" + (insetBottom / density) + "px');s.setProperty('--system-left','" + (insetLeft / density) + "px');s.setProperty('--system-right','" + (insetRight / density) + "px');})()", null);
    }

    private void applySystemBars() {
        // Fullscreen hides the navigation bar in sticky immersive mode; otherwise the bars stay
        // visible but the layout still extends under the status bar, which is why the top inset
        // goes to the page.
        int flags = fullscreen
            ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            : View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        getWindow().getDecorView().setSystemUiVisibility(flags);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            android.view.WindowManager.LayoutParams params = getWindow().getAttributes();
            // Short-edges mode lets content extend into a cutout, which is why the listener folds
            // in the cutout safe insets.
            params.layoutInDisplayCutoutMode = android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(params);
        }
        // Asks for insets again so the listener recomputes and republishes them under the new
        // flags.
        if (web != null) web.requestApplyInsets();
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplies the flags whenever focus returns, so fullscreen holds after another window has
        // had focus.
        if (hasFocus) applySystemBars();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes getIntent return the newest intent.
        setIntent(intent);
        receiveBackup(intent);
    }

    private void receiveBackup(Intent intent) {
        if (intent == null) return;
        Uri uri = null;
        // VIEW carries the file as its data URI and SEND as EXTRA_STREAM; only content-scheme URIs
        // go on to be imported.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) uri = intent.getData();
        else if (Intent.ACTION_SEND.equals(intent.getAction())) uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (uri != null && ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            pendingImport = uri;
            // If the page is still loading this returns at once, and onPageFinished delivers the
            // URI instead.
            consumeImport();
        }
    }

    private void consumeImport() {
        if (!pageReady || pendingImport == null) return;
        Uri uri = pendingImport;
        // Cleared before the background read, so a later call such as onPageFinished after a
        // reload does not read the same URI again.
        pendingImport = null;
        backgroundExecutor.execute(() -> {
            try (InputStream input = getContentResolver().openInputStream(uri); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                if (input == null) throw new IOException();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Caps the import at 10 MiB (10,485,760 bytes). The check runs before each
                    // write, so the buffer never passes the cap, and going over it follows the
                    // same path as an unreadable file.
                    if (output.size() + read > 10 * 1024 * 1024) throw new IOException();
                    output.write(buffer, 0, read);
                }
                // Decoding with this String constructor replaces malformed UTF-8 bytes instead of
                // failing.
                String data = new String(output.toByteArray(), StandardCharsets.UTF_8);
                // The isDestroyed check skips delivery if the activity went away during the read.
                runOnUiThread(() -> { if (!isDestroyed()) callback("restoreBackup", data); });
            } catch (Exception e) {
                runOnUiThread(() -> { if (!isDestroyed()) callback("backupStatus", "バックアップを開けませんでした。アプリのメニューから読み込んでください。"); });
            }
        });
    }

    /**
     * Replies to the page's request id through window.frameCaptured, where an empty dataUri means
     * failure; it is posted to the UI thread because the executor calls it too.
     */
    private void captureResult(String requestId, String dataUri) {
        if (isDestroyed()) return;
        runOnUiThread(() -> {
            if (!isDestroyed()) web.evaluateJavascript("window.frameCaptured(" + JSONObject.quote(requestId) + "," + JSONObject.quote(dataUri) + ")", null);
        });
    }

    private void encodeCapture(String requestId, Bitmap bitmap) {
        // The bitmap is owned from here on: it is recycled either here, when no encode can run
        // (and no reply is sent), or after compression.
        if (isDestroyed() || backgroundExecutor.isShutdown()) {
            bitmap.recycle();
            return;
        }
        backgroundExecutor.execute(() -> {
            String dataUri = "";
            try {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                // PNG is lossless, so the quality argument does not change the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
                dataUri = "data:image/png;base64," + Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
            } catch (Exception ignored) {
            } finally {
                bitmap.recycle();
            }
            // A compression failure leaves dataUri empty, so the page still gets a reply.
            captureResult(requestId, dataUri);
        });
    }

    public class BackupBridge {
        /**
         * Captures what the WebView shows, shrunk to fit within 540x1400 and never enlarged, and
         * answers asynchronously through frameCaptured.
         */
        @JavascriptInterface public void captureFrame(String requestId) {
            runOnUiThread(() -> {
                try {
                    int sourceWidth = web.getWidth();
                    int sourceHeight = web.getHeight();
                    if (sourceWidth <= 0 || sourceHeight <= 0) throw new IOException();
                    // Example: a 1080x2340 view gives min(1, min(0.5, 0.598)) = 0.5, so the bitmap
                    // is 540x1170; a view already inside the bounds keeps scale 1.
                    float scale = Math.min(1f, Math.min(540f / sourceWidth, 1400f / sourceHeight));
                    Bitmap bitmap = Bitmap.createBitmap(
                        Math.max(1, Math.round(sourceWidth * scale)),
                        Math.max(1, Math.round(sourceHeight * scale)),
                        Bitmap.Config.ARGB_8888
                    );
                    // From API 26, PixelCopy reads the rendered window region where the view sits
                    // and scales it into the smaller bitmap. Its result arrives on the main
                    // looper.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        int[] location = new int[2];
                        web.getLocationInWindow(location);
                        Rect rect = new Rect(location[0], location[1], location[0] + sourceWidth, location[1] + sourceHeight);
                        PixelCopy.request(getWindow(), rect, bitmap, result -> {
                            if (result == PixelCopy.SUCCESS) encodeCapture(requestId, bitmap);
                            else {
                                bitmap.recycle();
                                captureResult(requestId, "");
                            }
                        }, new Handler(Looper.getMainLooper()));
                    } else {
                        // Below API 26 the view is drawn into a scaled canvas instead.
                        Canvas canvas = new Canvas(bitmap);
                        canvas.scale(scale, scale);
                        web.draw(canvas);
                        encodeCapture(requestId, bitmap);
                    }
                } catch (Exception e) {
                    captureResult(requestId, "");
                }
            });
        }

        @JavascriptInterface public void openDefaultSettings() {
            runOnUiThread(() -> {
                try {
                    // Opens this app's details page in system settings; if it cannot start, the
                    // page shows a status message instead.
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                } catch (Exception e) {
                    callback("backupStatus", "Androidの設定から、このアプリの情報を開いてください。");
                }
            });
        }

        @JavascriptInterface public void finishApp() { runOnUiThread(() -> finish()); }

        @JavascriptInterface public void setFullscreen(final boolean enabled) {
            runOnUiThread(() -> {
                // The flag is written only on the UI thread, where applySystemBars reads it.
                fullscreen = enabled;
                applySystemBars();
            });
        }

        @JavascriptInterface public void exportBackup(final String csv, final String name) {
            runOnUiThread(() -> {
                // The text waits here until the document picker returns. It is kept through the
                // saved state because the activity may be recreated while the picker is open.
                pendingCsv = csv;
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("application/vnd.connectid.note");
                intent.putExtra(Intent.EXTRA_TITLE, name);
                // 41 tags the export in onActivityResult; if the picker cannot start, no result
                // will arrive, so pendingCsv is dropped here.
                try { startActivityForResult(intent, 41); } catch (Exception e) { pendingCsv = null; callback("backupStatus", "保存先を開けませんでした。"); }
            });
        }

        @JavascriptInterface public void importBackup() {
            runOnUiThread(() -> {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                // Any MIME type may be picked; under request 42 the file is checked only for size
                // before it reaches restoreBackup.
                intent.setType("*/*");
                try { startActivityForResult(intent, 42); } catch (Exception e) { callback("backupStatus", "ファイルを開けませんでした。"); }
            });
        }
    }

    @Override protected void onDestroy() {
        // shutdownNow interrupts a running import or encode and drops queued ones; their UI posts
        // are already guarded by isDestroyed.
        backgroundExecutor.shutdownNow();
        super.onDestroy();
    }

    @Override public void onBackPressed() {
        // The page decides first. evaluateJavascript returns the result as JSON, so a handled back
        // step yields the string true, and then the keyboard is hidden. Otherwise, unless the
        // activity is finishing, the page is asked to show its exit confirmation. A missing
        // handleAppBack counts as not handled.
        web.evaluateJavascript("Boolean(window.handleAppBack && window.handleAppBack())", value -> {
            if ("true".equals(value)) {
                InputMethodManager input = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                input.hideSoftInputFromWindow(web.getWindowToken(), 0);
            }
            if (!"true".equals(value) && !isFinishing()) web.evaluateJavascript("window.showExitConfirmation && window.showExitConfirmation()", null);
        });
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only the two picker requests are handled here.
        if (requestCode != 41 && requestCode != 42) return;
        try {
            // A cancel or an empty result returns without a message, but finally still clears the
            // export text and its file.
            if (resultCode != Activity.RESULT_OK || intent == null || intent.getData() == null) return;
            String text = "";
            if (requestCode == 41) {
                if (pendingCsv == null) throw new IOException();
                // Mode wt truncates the target, so overwriting a longer file leaves none of its
                // old tail.
                try (OutputStream output = getContentResolver().openOutputStream(intent.getData(), "wt")) {
                    if (output == null) throw new IOException();
                    output.write(pendingCsv.getBytes(StandardCharsets.UTF_8));
                }
                text = "バックアップを保存しました";
            } else {
                try (InputStream input = getContentResolver().openInputStream(intent.getData()); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    if (input == null) throw new IOException();
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        if (output.size() + read > 10 * 1024 * 1024) throw new IOException();
                        output.write(buffer, 0, read);
                    }
                    // Unlike intent imports, this read runs on the UI thread, with the same 10 MiB
                    // cap.
                    callback("restoreBackup", new String(output.toByteArray(), StandardCharsets.UTF_8));
                }
            }
            if (!text.isEmpty()) callback("backupStatus", text);
        } catch (Exception e) {
            // Any exception lands here with a message for its request, including the size cap and
            // a missing pendingCsv.
            callback("backupStatus", requestCode == 41 ? "保存できませんでした。保存先を確認してください。" : "読み込めませんでした。10MB以下の.connectidまたは以前のCSVを選択してください。");
        } finally {
            // The export text and its cache file are cleared after every result for request 41,
            // including cancel and failure.
            if (requestCode == 41) { pendingCsv = null; pendingCsvFile().delete(); }
        }
    }
}
