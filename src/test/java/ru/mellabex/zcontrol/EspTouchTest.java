/*
 * Drives ESP-Touch Wi-Fi provisioning through both entry points, EspTouch.execute/interrupt and
 * QtEsptouchTask.CreateTask/CancelTask, against an EspDeviceStandIn that answers on loopback. Each
 * test starts a task, then pumps the main looper through LaunchTest.awaitLog until the expected
 * result line appears under the tag. Success runs keep the device open for the whole block and
 * check what it received, while the failure runs open no device and wait past the task's time-out.
 * The Qt tests launch ZActivity first, as Android would, before creating the task.
 */
package ru.mellabex.zcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.mellabex.zcontrol.LaunchTest.awaitLog;
import static ru.mellabex.zcontrol.LaunchTest.logOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.espressif.iot.esptouch.EspDeviceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * ESP-Touch provisioning as the native side starts it, with the device stand-in
 * on loopback (the pom points the task at 127.0.0.1 with a 3 s time-out).
 */
@RunWith(RobolectricTestRunner.class)
public class EspTouchTest
{
    /**
     * The six bytes EspDeviceStandIn answers with, which the first test expects in the log as the
     * colon-separated hex BSSID 24:0a:c4:11:22:33.
     */
    private static final byte[] DEVICE = {0x24, 0x0a, (byte) 0xc4, 0x11, 0x22, 0x33};

    /**
     * Log tag of QtEsptouchTask, read with logOf and awaitLog.
     */
    private static final String QT = "QtEsptouchTask";

    @Test
    public void executeReportsTheDeviceThatAnswered() throws Exception
    {
        // The device listens only inside this block; try-with-resources closes it afterwards, so
        // the tests without a device block find nothing answering.
        try (EspDeviceStandIn device = new EspDeviceStandIn(DEVICE))
        {
            // The SSID, BSSID and password passed here are what the device must have received, as
            // checked at the end of the block.
            EspTouch.execute(RuntimeEnvironment.getApplication(), "Home", "aa:bb:cc:dd:ee:ff", "secret");
            awaitLog("EspTouch", "state code = 4", 3000);

            String log = logOf("EspTouch");
            // State 1 must be logged before state 2; a success run then ends with state 4.
            assertTrue(log, log.indexOf("state code = 1") < log.indexOf("state code = 2"));
            assertTrue(log, log.contains("Device found - IP: 127.0.0.1, BSSID: 24:0a:c4:11:22:33"));
            assertEquals("Home", device.ssid);
            assertEquals("aa:bb:cc:dd:ee:ff", device.apBssid);
            assertEquals("secret", device.password);
        }
    }

    @Test
    public void executeWithoutDeviceFailsAndInterruptCancels() throws Exception
    {
        EspTouch.execute(RuntimeEnvironment.getApplication(), "Home", "aa:bb:cc:dd:ee:ff", "secret");
        // Without a device the run reports -4, so the 5 s wait is kept longer than the task's
        // time-out.
        awaitLog("EspTouch", "state code = -4", 5000);
        assertTrue(logOf("EspTouch").contains("state code = 1"));

        // A second run is interrupted after 300 ms, well inside the time-out, so the -3 it reports
        // comes from interrupt() and not from a failure.
        EspTouch.execute(RuntimeEnvironment.getApplication(), "Home", "aa:bb:cc:dd:ee:ff", "secret");
        Thread.sleep(300);
        EspTouch.interrupt();
        awaitLog("EspTouch", "state code = -3", 1000);
    }

    @Test
    public void invalidBssidStartsNothing() throws Exception
    {
        try (EspDeviceStandIn device = new EspDeviceStandIn(DEVICE))
        {
            // "zz" is rejected before any task runs: only the invalid-BSSID line is logged, no
            // state code appears and the device receives no SSID.
            EspTouch.execute(RuntimeEnvironment.getApplication(), "Home", "zz", "secret");
            Thread.sleep(300);
            // Runs any work posted to the main looper, so a late state line would be in the log
            // before the asserts.
            shadowOf(Looper.getMainLooper()).idle();

            assertTrue(logOf("EspTouch").contains("Invalid BSSID: zz"));
            assertFalse(logOf("EspTouch").contains("state code"));
            assertNull(device.ssid);
        }
    }

    @Test
    public void qtTaskReportsTheDeviceThenTheEmptyTriple() throws Exception
    {
        LaunchTest.launch();
        try (EspDeviceStandIn device = new EspDeviceStandIn(DEVICE))
        {
            QtEsptouchTask.CreateTask("Home", "aa:bb:cc:dd:ee:ff", "secret");
            // The two trailing spaces match the empty BSSID and IP that follow the found device's
            // line, so this waits for the end of the run.
            awaitLog(QT, "staticSetSmartConfigState  ", 3000);

            assertTrue(logOf(QT).contains("staticSetSmartConfigState 24:0a:c4:11:22:33 127.0.0.1"));
            assertEquals("secret", device.password);
        }
    }

    @Test
    public void qtTaskWithoutDeviceFailsAndCancelStopsIt() throws Exception
    {
        LaunchTest.launch();
        QtEsptouchTask.CreateTask("Home", "aa:bb:cc:dd:ee:ff", "secret");
        // A failed run logs the error text straight after the method name, with no space between
        // them.
        awaitLog(QT, "staticSetSmartConfigStateОшибка процесса настройки", 5000);

        QtEsptouchTask.CreateTask("Home", "aa:bb:cc:dd:ee:ff", "secret");
        // The task is taken right after creation, because CancelTask clears p_task, as the last
        // assert checks.
        AsyncTask<?, ?, ?> running = QtEsptouchTask.p_task;
        Thread.sleep(300);
        QtEsptouchTask.CancelTask();
        // Polls for up to 1 s, pumping the main looper so the cancelled AsyncTask can reach
        // FINISHED.
        long deadline = System.currentTimeMillis() + 1000;
        while (running.getStatus() != AsyncTask.Status.FINISHED && System.currentTimeMillis() < deadline)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(AsyncTask.Status.FINISHED, running.getStatus());
        assertTrue(running.isCancelled());
        assertNull(QtEsptouchTask.p_task);
    }
}
