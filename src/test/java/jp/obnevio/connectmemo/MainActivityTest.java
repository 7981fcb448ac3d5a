/*
 * Drives MainActivity under Robolectric through its WebView and the JavaScript object registered
 * as "AndroidBackup", and checks what the activity does in return: the intents it starts, the
 * bytes it reads and writes through the shadow content resolver, and the scripts it evaluates on
 * the page. Every test calls start first, which sets the controller and web fields that the other
 * helpers read. page idles the main looper before reading the latest script, so work the activity
 * posts has run. Picker results come back either through receiveResult on a started intent or
 * through a direct callOnActivityResult.
 */
package jp.obnevio.connectmemo;

import static jp.obnevio.connectmemo.Launcher.await;
import static jp.obnevio.connectmemo.Launcher.loadPage;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.provider.Settings;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * One header line and one quoted field holding a comma, doubled quotes and a line break, so
     * the escaping into a JavaScript string literal is exercised; the field reads a, "b" then c on
     * the next line.
     */
    private static final String CSV = "memo\n\"a, \"\"b\"\"\nc\"\n";
    /**
     * Registered with the shadow content resolver both as a stream to read and as a stream to
     * write.
     */
    private static final Uri FILE = Uri.parse("content://files/backup.connectid");
    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private WebView web;

    /**
     * Replaces controller and web on every call, so a second call in one test works on a fresh
     * activity and the old one is no longer checked.
     */
    private MainActivity start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        web = loadPage(controller.get());
        return controller.get();
    }

    /**
     * The cast fails if the activity registers an object of another type under this name.
     */
    private MainActivity.BackupBridge bridge() {
        return (MainActivity.BackupBridge) shadowOf(web).getJavascriptInterface("AndroidBackup");
    }

    /**
     * Scripts evaluated before the latest one are lost, so each call answers only the last thing
     * the activity sent.
     */
    private String page() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    /**
     * Idles first because bridge calls may post their work to the main thread; each call takes the
     * next started activity off the shadow's queue.
     */
    private static IntentForResult picked(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /**
     * Each registration replaces the previous stream for FILE, and a stream can be read only once,
     * so tests register again before every read.
     */
    private void file(byte[] data) {
        shadowOf(context.getContentResolver()).registerInputStream(FILE, new ByteArrayInputStream(data));
    }

    private static Intent view(Uri uri) {
        return new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.connectid.note");
    }

    @Test public void launcherStartsPageEdgeToEdgeWithoutActionBar() {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity activity = start(launch);
        assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
        assertNull(activity.getActionBar());
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) != 0);
        assertTrue((activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    }

    /**
     * At xxhdpi the density is 3, so top 96 → 32.0px, left 30 → 10.0px and right 60 → 20.0px,
     * while the bottom inset of 144 still reaches the page as 0.0px.
     */
    @Test @Config(qualifiers = "xxhdpi") public void insetsReachThePageInCssPixelsBottomAsZero() {
        start(null);
        web.dispatchApplyWindowInsets(new WindowInsets.Builder().setSystemWindowInsets(Insets.of(30, 96, 60, 144)).build());
        assertEquals("(function(){var s=document.documentElement.style;s.setProperty('--system-top','32.0px');s.setProperty('--system-bottom','0.0px');"
            + "s.setProperty('--system-left','10.0px');s.setProperty('--system-right','20.0px');})()", page());
    }

    @Test public void backupOfSomeMegabytesIsSavedAfterRecreationWhilePickerIsOpen() {
        // Each "メモ\n" is 7 UTF-8 bytes, so this is about 2.8 MB, well over the 1 MiB parcel limit
        // checked below; the text must survive recreation without being carried in the Bundle in
        // full.
        String csv = CSV + "メモ\n".repeat(400_000);
        MainActivity activity = start(null);
        bridge().exportBackup(csv, "connectmemo-20261216.connectid");
        Intent picker = picked(activity).intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals("application/vnd.connectid.note", picker.getType());
        assertEquals("connectmemo-20261216.connectid", picker.getStringExtra(Intent.EXTRA_TITLE));
        Bundle state = new Bundle();
        controller.pause().stop().saveInstanceState(state).destroy();
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        // Saved state travels through binder, whose transactions are limited to 1 MiB.
        assertTrue(parcel.dataSize() < 1024 * 1024);
        // A new activity is built from the saved state, and the picker's result goes to it, not to
        // the destroyed one that started the picker.
        controller = Robolectric.buildActivity(MainActivity.class).setup(state);
        web = loadPage(controller.get());
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(context.getContentResolver()).registerOutputStream(FILE, saved);
        shadowOf(controller.get()).callOnActivityResult(41, Activity.RESULT_OK, new Intent().setData(FILE));
        // The file must receive exactly the UTF-8 bytes of the text given to exportBackup, with
        // nothing added.
        assertArrayEquals(csv.getBytes(StandardCharsets.UTF_8), saved.toByteArray());
        assertEquals("window.backupStatus(\"バックアップを保存しました\")", page());
    }

    @Test public void cancelledOrFailedSaveWritesNothingAndSaysSo() {
        MainActivity activity = start(null);
        bridge().exportBackup(CSV, "connectmemo-20261216.connectid");
        IntentForResult picker = picked(activity);
        // Cancelling ends the pending save; the OK result that follows arrives with no save
        // pending, so nothing may be written and the page is told the save failed.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(context.getContentResolver()).registerOutputStream(FILE, saved);
        shadowOf(activity).callOnActivityResult(41, Activity.RESULT_OK, new Intent().setData(FILE));
        assertEquals(0, saved.size());
        assertEquals("window.backupStatus(\"保存できませんでした。保存先を確認してください。\")", page());
        bridge().exportBackup(CSV, "connectmemo-20261216.connectid");
        // Every write throws, so the second save fails while writing and must report the same
        // message as the cancelled one.
        shadowOf(context.getContentResolver()).registerOutputStream(FILE, new OutputStream() {
            @Override public void write(int b) throws IOException { throw new IOException(); }
        });
        shadowOf(activity).receiveResult(picked(activity).intent, Activity.RESULT_OK, new Intent().setData(FILE));
        assertEquals("window.backupStatus(\"保存できませんでした。保存先を確認してください。\")", page());
    }

    @Test public void menuReadsPickedBackupAndRefusesOneOver10MiB() {
        MainActivity activity = start(null);
        bridge().importBackup();
        IntentForResult picker = picked(activity);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        file(CSV.getBytes(StandardCharsets.UTF_8));
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(FILE));
        // Quotes in the content become \" and line breaks become \n inside the single string
        // argument.
        assertEquals("window.restoreBackup(\"memo\\n\\\"a, \\\"\\\"b\\\"\\\"\\nc\\\"\\n\")", page());
        bridge().importBackup();
        // 10 MiB plus one byte, one byte over the largest accepted file.
        file(new byte[10 * 1024 * 1024 + 1]);
        shadowOf(activity).receiveResult(picked(activity).intent, Activity.RESULT_OK, new Intent().setData(FILE));
        assertEquals("window.backupStatus(\"読み込めませんでした。10MB以下の.connectidまたは以前のCSVを選択してください。\")", page());
    }

    @Test public void openedAndSharedFilesAreReadOnceThePageHasLoaded() throws Exception {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/csv");
        // Both the VIEW of the note type and a shared CSV resolve to MainActivity in single-task
        // mode, so a later file reaches the running activity through onNewIntent instead of a new
        // instance.
        for (Intent intent : new Intent[] {view(FILE), send}) {
            ActivityInfo info = context.getPackageManager().getActivityInfo(intent.resolveActivity(context.getPackageManager()), 0);
            assertEquals(MainActivity.class.getName(), info.name);
            assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, info.launchMode);
        }
        file(CSV.getBytes(StandardCharsets.UTF_8));
        start(view(FILE));
        assertTrue(await(web, "window.restoreBackup").contains("a, "));
        Uri shared = Uri.parse("content://files/shared.csv");
        shadowOf(context.getContentResolver()).registerInputStream(shared, new ByteArrayInputStream("memo\nshared\n".getBytes(StandardCharsets.UTF_8)));
        controller.newIntent(send.putExtra(Intent.EXTRA_STREAM, shared));
        // The prefix includes the shared text, so the earlier restore call cannot satisfy the
        // wait.
        assertEquals("window.restoreBackup(\"memo\\nshared\\n\")", await(web, "window.restoreBackup(\"memo\\nshared"));
    }

    @Test public void openedFileIsReadOnceAndOnlyFromContent() throws Exception {
        file(CSV.getBytes(StandardCharsets.UTF_8));
        start(view(FILE));
        await(web, "window.restoreBackup");
        // Recreation redelivers the same VIEW intent; the page must not be given the file a second
        // time.
        controller.recreate();
        web = loadPage(controller.get());
        // The sleep gives a background read time to post a restore; the latest script still being
        // the insets one shows none came.
        Thread.sleep(100);
        assertTrue(page().contains("--system-top"));
        // A file URI is not read; only content URIs are accepted.
        start(view(Uri.parse("file:///sdcard/backup.connectid")));
        Thread.sleep(100);
        assertTrue(page().contains("--system-top"));
        file(new byte[10 * 1024 * 1024 + 1]);
        // A too-large file opened from outside gets its own status message, pointing to the import
        // in the app's menu.
        controller.newIntent(view(FILE));
        assertEquals("window.backupStatus(\"バックアップを開けませんでした。アプリのメニューから読み込んでください。\")", await(web, "window.backupStatus"));
    }

    @Test public void captureAnswersPngOrEmptyOnFailure() throws Exception {
        start(null);
        // Robolectric's WebView ignores its frame: it is given the size that a 1080×2400 screen gives it.
        ReflectionHelpers.setField(web, "mRight", 1080);
        ReflectionHelpers.setField(web, "mBottom", 2400);
        bridge().captureFrame("7");
        String answer = await(web, "window.frameCaptured(");
        // "window.frameCaptured(" is 21 characters; cutting it and the closing parenthesis leaves
        // the two JSON-encoded arguments, which are parsed as an array.
        JSONArray arguments = new JSONArray("[" + answer.substring(21, answer.length() - 1) + "]");
        assertEquals("7", arguments.getString(0));
        assertTrue(arguments.getString(1).startsWith("data:image/png;base64,"));
        // Skips the 22 characters of "data:image/png;base64," to decode the PNG bytes.
        byte[] png = Base64.decode(arguments.getString(1).substring(22), Base64.DEFAULT);
        Bitmap picture = BitmapFactory.decodeByteArray(png, 0, png.length);
        // The capture is half the view's size: 1080×2400 gives 540×1200.
        assertEquals(540, picture.getWidth());
        assertEquals(1200, picture.getHeight());
        // With a width of zero the capture fails and the page gets the request id with an empty
        // string.
        ReflectionHelpers.setField(web, "mRight", 0);
        bridge().captureFrame("8");
        assertEquals("window.frameCaptured(\"8\",\"\")", await(web, "window.frameCaptured(\"8\""));
    }

    @Test public void fullscreenHidesBarsAgainWhenFocusReturns() {
        MainActivity activity = start(null);
        View decor = activity.getWindow().getDecorView();
        bridge().setFullscreen(true);
        page();
        // Clearing the flags by hand stands for the system showing the bars again; regaining focus
        // must hide the navigation bar once more while fullscreen is on.
        decor.setSystemUiVisibility(0);
        activity.onWindowFocusChanged(true);
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
        bridge().setFullscreen(false);
        page();
        assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    @Test public void defaultSettingsOpenOrSayWhereToFindThem() {
        MainActivity activity = start(null);
        bridge().openDefaultSettings();
        page();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:jp.obnevio.connectmemo"), settings.getData());
        // From here starting an activity that nothing resolves throws, so the second request falls
        // back to telling the page where to find the settings.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        bridge().openDefaultSettings();
        assertEquals("window.backupStatus(\"Androidの設定から、このアプリの情報を開いてください。\")", page());
    }

    @Test public void backClosesWhatIsOpenOrAsksBeforeExit() {
        MainActivity activity = start(null);
        InputMethodManager input = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        input.showSoftInput(web, 0);
        // Robolectric's WebView takes no size, so the key is handed to it as the focused view would be.
        assertTrue(web.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        // With the keyboard up, the key-down is consumed without asking the page anything.
        assertFalse(page().startsWith("Boolean"));
        web.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("Boolean(window.handleAppBack && window.handleAppBack())", page());
        // The page answering true means it handled back itself: the keyboard is hidden and no exit
        // confirmation is asked for.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(shadowOf(input).isSoftInputVisible());
        assertFalse(page().contains("showExitConfirmation"));
        web.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The page answering false leads to asking it to show the exit confirmation; only
        // finishApp from the page then finishes the activity.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals("window.showExitConfirmation && window.showExitConfirmation()", page());
        bridge().finishApp();
        page();
        assertTrue(activity.isFinishing());
    }
}
