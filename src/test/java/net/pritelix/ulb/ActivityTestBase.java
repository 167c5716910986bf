/*
 * Gives the Robolectric tests a shared MainActivity harness. start calls Start.prepareHost, then
 * builds and sets up the activity through a controller. launch also waits for the activity's
 * connected flag, and stopHelper tears the controller down after each test. The static helpers
 * drive the main looper and read the latest dialog, toast, popup menu and WebView shadow, or build
 * requests and picked-file intents. Tests must call start or launch first, because menu,
 * pickedFile and teardown all read the activity field.
 */
package net.pritelix.ulb;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.widget.EditText;
import android.widget.PopupMenu;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.function.BooleanSupplier;

import host.Start;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import unnamed.Tab;

/** Starts MainActivity as the launcher does, with the helper stand-in answering. */
@RunWith(RobolectricTestRunner.class)
public abstract class ActivityTestBase {
    ActivityController<MainActivity> controller;
    MainActivity activity;

    /** Starts the activity without waiting for the helper. */
    MainActivity start(Intent intent) {
        Start.prepareHost();
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        return activity;
    }

    MainActivity launch(Intent intent) {
        start(intent);
        // Blocks for up to 30000 ms of looper running; if connected never turns true, waitFor
        // fails the test.
        waitFor(() -> activity.connected);
        return activity;
    }

    MainActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN));
    }

    /** The network mode stored before the start ("net" preference). */
    static void storeMode(String mode) {
        // commit writes synchronously, so the stored mode is in place before a following start
        // reads the preferences.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit().putString("net", mode).commit();
    }

    @After
    public void stopHelper() {
        // Only tears down an activity that was started and is not yet destroyed.
        if (activity != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    static void waitFor(BooleanSupplier done) {
        Start.runLooperUntil(done, 30000);
        // Checks the condition again after the run, so a timeout surfaces as a failure instead of
        // letting the test continue.
        if (!done.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    static void idle() {
        // idle runs only tasks already due on the paused main looper; idleFor also advances the
        // clock so posts delayed up to that many milliseconds run too.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void clickItem(int index) {
        // clickItem and clickButton idle afterwards, so work the click posts to the main looper
        // has run before the caller asserts.
        shadowOf(dialog()).clickOnItem(index);
        idle();
    }

    static void clickButton(int which) {
        dialog().getButton(which).performClick();
        idle();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static String loaded(Tab tab) {
        return shadowOf(tab.webView).getLastLoadedUrl();
    }

    /** Picks an item of the main menu by its id, as a tap on it would. */
    void menu(int id) {
        // Depends on layout order: the fourth child of the bottom bar's third child must be the
        // menu button, so reordering the bar breaks every test that uses this.
        View menuButton = ((ViewGroup) ((ViewGroup) activity.bottomBar).getChildAt(2)).getChildAt(3);
        menuButton.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's listener directly with the item found by id, so ids must match those
        // the menu adds, e.g. 1 for a new tab.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
        idle();
    }

    /** The EditText fields of the latest dialog's custom view, in order. */
    static EditText field(int index) {
        View view = shadowOf(dialog()).getView();
        // A dialog whose custom view is a lone EditText returns it for any index; otherwise index
        // picks a child of the container.
        if (view instanceof EditText) {
            return (EditText) view;
        }
        return (EditText) ((ViewGroup) view).getChildAt(index);
    }

    /** A request as the WebView hands it to its client. */
    static WebResourceRequest request(String url, boolean mainFrame) {
        // Only url and mainFrame vary; every request is a GET with no headers, no redirect and a
        // user gesture.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** A file the document picker returns, readable through the content resolver. */
    Intent pickedFile(String name, String text) {
        Uri uri = Uri.parse("content://files/" + name);
        // After registration, opening the uri through the content resolver yields these UTF-8
        // bytes; the intent carries just the uri as data, as a picker result does.
        shadowOf(activity.getContentResolver()).registerInputStream(uri,
                new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        return new Intent().setData(uri);
    }
}
