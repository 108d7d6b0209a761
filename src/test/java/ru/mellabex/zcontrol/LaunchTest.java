/*
 * Holds the launch helpers the other Robolectric test classes share, plus a test of the launch
 * itself. launch() creates FirebaseInitProvider, then builds ZActivity from the package's launcher
 * intent. logOf and awaitLog read ShadowLog for one tag, and awaitLog pumps the main looper while
 * it waits. field and setField reach ZActivity's static fields by reflection, so tests can read or
 * reset its state.
 */
package ru.mellabex.zcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Android starts ZActivity from the manifest's launcher entry. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest
{
    /** What Android does at a launch: Firebase's provider starts first, then the launcher activity. */
    static ZActivity launch()
    {
        Application app = RuntimeEnvironment.getApplication();
        // The provider's authority is the package name plus ".firebaseinitprovider", the form
        // FirebaseInitProvider is registered under.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, app.getPackageName() + ".firebaseinitprovider");
        // The intent is resolved from the manifest's launcher entry, and setup() takes the
        // activity through create, start and resume.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(ZActivity.class, launcher).setup().get();
    }

    static String logOf(String tag)
    {
        // Joins every message logged under the tag, one per line and in logged order, so callers
        // can use contains and indexOf on the whole log.
        StringBuilder text = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
        {
            text.append(item.msg).append('\n');
        }
        return text.toString();
    }

    /** Runs the main looper until the log of tag holds text, for at most timeoutMs. */
    static void awaitLog(String tag, String text, long timeoutMs) throws InterruptedException
    {
        long deadline = System.currentTimeMillis() + timeoutMs;
        // Sleeps 20 ms between looper passes so background threads can log. The final assert puts
        // the whole log in the failure message when the text never appears.
        while (!logOf(tag).contains(text) && System.currentTimeMillis() < deadline)
        {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(tag + " log lacks " + text + ":\n" + logOf(tag), logOf(tag).contains(text));
    }

    static Object field(String name) throws Exception
    {
        // get(null) works only for static fields; the name must be declared on ZActivity itself,
        // and private fields work too.
        return staticField(name).get(null);
    }

    static void setField(String name, Object value) throws Exception
    {
        staticField(name).set(null, value);
    }

    private static java.lang.reflect.Field staticField(String name) throws Exception
    {
        // getDeclaredField throws NoSuchFieldException for an unknown name, which fails the
        // calling test.
        java.lang.reflect.Field field = ZActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    @Test
    public void launcherStartsZActivity() throws Exception
    {
        // Echoes every Robolectric log line to standard output.
        ShadowLog.stream = System.out;
        ZActivity activity = launch();

        Application app = RuntimeEnvironment.getApplication();
        // Launch is expected to have registered two network callbacks and a receiver for Wi-Fi
        // scan results.
        int callbacks = shadowOf(app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().size();
        boolean scanReceiver = shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(r -> r.intentFilter.hasAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // Waits up to 5 s until the failed token fetch is logged, so launch's asynchronous work
        // has finished before the asserts run.
        awaitLog("ZActivity", "Fetching FCM registration token failed", 5000);
        System.out.println("Started " + activity + ": " + callbacks + " Wi-Fi callbacks, scan receiver "
                + scanReceiver + ", pendingActionJSON " + field("pendingActionJSON"));

        assertEquals(2, callbacks);
        assertTrue(scanReceiver);
        // A plain launch leaves a pending action built from the MAIN intent, with nid -1 for no
        // notification.
        assertEquals("{\"action\":\"android.intent.action.MAIN\",\"nid\":-1}", field("pendingActionJSON"));
    }
}
