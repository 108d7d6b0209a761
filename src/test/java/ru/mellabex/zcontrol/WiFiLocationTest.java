/*
 * Checks ZActivity's Wi-Fi and location entry points on an activity launched fresh for each test.
 * Network callbacks are fired by hand with built WifiInfo data, while scans are driven through
 * ShadowWifiManager and broadcasts, and results are read from the activity's fields or its log.
 * Location-dialog results arrive through onActivityResult, and the settings page through the next
 * started activity.
 */
package ru.mellabex.zcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.mellabex.zcontrol.LaunchTest.logOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

/** Wi-Fi, location settings and the app's settings page. */
@RunWith(RobolectricTestRunner.class)
public class WiFiLocationTest
{
    /**
     * Launched anew in setUp, so each test starts with launch's two network callbacks and the scan
     * receiver.
     */
    private ZActivity activity;

    /**
     * Shadow of the activity's WifiManager, used to control startScan and the scan results.
     */
    private ShadowWifiManager wifi;

    @Before
    public void setUp()
    {
        activity = LaunchTest.launch();
        wifi = shadowOf(activity.getSystemService(WifiManager.class));
    }

    @Test
    public void capabilityChangeSetsCurrentWiFi()
    {
        // After both calls, four network callbacks are registered, as the loop count checks.
        activity.registerCurrentWiFiInfoCallback();
        activity.requestCurrentWiFiInfo();

        ShadowConnectivityManager connectivity = shadowOf(activity.getSystemService(ConnectivityManager.class));
        int n = 0;
        // Iterates over a copy because callbacks unregister themselves while they are being
        // called, which would disturb the live list.
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(connectivity.getNetworkCallbacks()))
        {
            WifiInfo info = ShadowWifiInfo.newInstance();
            shadowOf(info).setSSID("Home" + n);
            shadowOf(info).setBSSID("aa:bb:cc:dd:ee:0" + n);
            NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
            shadowOf(capabilities).setTransportInfo(info);

            callback.onCapabilitiesChanged(ShadowNetwork.newInstance(n), capabilities);
            // The SSID is stored in quotes and the BSSID as given. Each callback overwrites both,
            // so values are checked after every call.
            assertEquals("\"Home" + n + "\"", activity.currentWiFiSSID);
            assertEquals("aa:bb:cc:dd:ee:0" + n, activity.currentWiFiBSSID);
            n++;
        }
        assertEquals(4, n);
        // The two callbacks of requestCurrentWiFiInfo() go after their read.
        assertEquals(2, connectivity.getNetworkCallbacks().size());
    }

    @Test
    public void scanFailureAndScanBroadcastAreLogged()
    {
        // A refused startScan logs the false result right away, without a broadcast.
        wifi.setStartScanSucceeds(false);
        activity.requestWiFiScan();
        assertTrue(logOf("ZActivity").contains("onWiFiScanResult(false)"));

        wifi.setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("Home", "aa:bb:cc:dd:ee:01", "", -50, 2412),
                ShadowScanResult.newInstance("Office", "aa:bb:cc:dd:ee:02", "", -60, 2437)));
        // With EXTRA_RESULTS_UPDATED true, the scan list is logged with ";" after each SSID,
        // giving "Home;Office;".
        activity.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
                .putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true));
        // Delivers the broadcast to the registered receiver before the log is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(logOf("ZActivity").contains("onWiFiScanResult near ssids: Home;Office;"));

        // Records the log so far, so only the lines the next broadcast adds are compared.
        String before = logOf("ZActivity");
        // A broadcast without the extra counts as not updated and adds only the false line.
        activity.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        String added = logOf("ZActivity").substring(before.length());
        assertEquals("onWiFiScanResult(false)\n", added);
    }

    @Test
    public void locationDialogResultReachesTheResponse()
    {
        // Only REQUEST_LOCATION_SERVICE changes the flag: OK sets it, and an unrelated request
        // code leaves it as it was.
        activity.onActivityResult(ZActivity.REQUEST_LOCATION_SERVICE, Activity.RESULT_OK, null);
        assertTrue(activity.googleLocationServiceResult);

        activity.onActivityResult(42, Activity.RESULT_CANCELED, null);
        assertTrue(activity.googleLocationServiceResult);

        activity.onActivityResult(ZActivity.REQUEST_LOCATION_SERVICE, Activity.RESULT_CANCELED, null);
        assertFalse(activity.googleLocationServiceResult);
    }

    @Test
    public void locationCheckWithoutPlayServicesCallsNothing()
    {
        // Here the request starts no activity for result and leaves the flag false.
        activity.requestGoogleLocationService();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(activity.googleLocationServiceResult);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void openApplicationDetailSettingsStartsTheAppsPage()
    {
        // Opens the app's own details page, named by a "package:" URI for the package.
        activity.openApplicationDetailSettings();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        assertEquals("package:ru.mellabex.zcontrol", started.getDataString());
    }
}
