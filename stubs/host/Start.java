/*
 * Host launcher (the part Android plays), run by the README's start command: it launches
 * MainActivity in Robolectric with nativeLibraryDir pointed at the helper stand-in, the real
 * process id, the glue shadow (robolectric.properties) and, when -Durl=... is given, a VIEW intent
 * carrying it. It runs the main looper until the status reads connected or 30 s pass, prints the
 * status, each tab's loaded URL and the proxy rules in force, and writes target/start.png.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.util.Arrays;

import net.pritelix.ulb.MainActivity;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowProcess;

import unnamed.Tab;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    /** What Android provides before the activity starts: the helper's folder and the real pid. */
    public static void prepareHost() {
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = System.getProperty("ulb.stubs");
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
    }

    /** Runs the main looper while the helper answers, until done says so or timeoutMillis pass. */
    public static void runLooperUntil(java.util.function.BooleanSupplier done, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    @Test
    public void start() throws Exception {
        prepareHost();
        String url = System.getProperty("url", "");
        Intent intent = url.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        runLooperUntil(() -> activity.connected, 30000);

        System.out.println("status: " + activity.statusText);
        for (Tab tab : activity.tabs) {
            System.out.println("tab: " + shadowOf(tab.webView).getLastLoadedUrl());
        }
        String[][] rules = SupportLibReflectionUtil.proxyRules;
        System.out.println("proxy rules: " + (rules == null ? "none" : Arrays.deepToString(rules)));

        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("window: target/start.png");
    }
}
