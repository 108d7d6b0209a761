/*
 * Connects an Android activity hosting a Qt application to its C++ side through static native
 * methods, and builds this app's notifications. The FCM token, notification tap actions, Wi-Fi
 * SSID/BSSID and the location settings result go to native methods. While the natives are not
 * bound, the UnsatisfiedLinkError is logged, and the token and last action are held in static
 * fields until completeAssignCppSide replays them. onCreate sets up the Wi-Fi callbacks, the scan
 * receiver, the token fetch and handling of the launch intent, and onDestroy removes the callback
 * and receiver. sendNotification adds action buttons that relaunch this activity with an action
 * and extras, which onNewIntent turns back into a PendingAction.
 */
package ru.mellabex.zcontrol;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;

import java.util.List;

import org.qtproject.qt.android.bindings.QtActivity;

public class ZActivity extends QtActivity
{
    private static native void staticResponseGoogleLocationService(boolean response);

    private static native void staticSetCurrentWiFiInfo(String ssid, String bssid);

    /**
     * Request code passed to startResolutionForResult; onActivityResult matches it to route the
     * location dialog result.
     */
    static final int REQUEST_LOCATION_SERVICE = 1702;

    private static native void fcmToken(String token);

    private static native void pendingAction(String action);

    private static final String TAG = "ZActivity";

    /**
     * Latest token from emitFCMToken. It is set before the native call, so it stays after a
     * successful delivery until completeAssignCppSide clears it.
     */
    public static String pendingFCMToken = "";

    /**
     * JSON of the last action that could not be delivered. A newer failed action overwrites an
     * older one, so only one is ever kept.
     */
    private static String pendingActionJSON = "";

    /**
     * Button label for the accept action of group_shared notifications, taken from this field
     * rather than from string resources.
     */
    private static String groupsharedEnterActionTitle = "Принять";

    private static String groupsharedIgnoreActionTitle = "Отказаться";

    /**
     * Id counter for sendNotification. Each notification takes three consecutive values: one for
     * the notification and its content intent, and two for the action request codes.
     */
    private static int nextNotifyId = 10000;

    /**
     * Last values given to setCurrentWiFiInfo. They are kept even when the native call fails.
     */
    public String currentWiFiSSID;

    public String currentWiFiBSSID;

    /**
     * Last location settings result, stored before it is forwarded.
     */
    public boolean googleLocationServiceResult = false;

    /**
     * Long-lived callback from registerCurrentWiFiInfoCallback. It stays null below S, which
     * onDestroy checks.
     */
    private ConnectivityManager.NetworkCallback wiFiInfoCallback;

    private BroadcastReceiver wiFiScanReceiver;

    /**
     * Replays buffered values to C++ once the natives exist, skipping values that are empty. If a
     * native call throws, the clearing lines are skipped, so the buffers survive for a later call.
     * A token that emitFCMToken already delivered is sent again here.
     */
    public static void completeAssignCppSide()
    {
        try
        {
            if ( (null != pendingFCMToken) && ( !pendingFCMToken.isEmpty()) )
            {
                fcmToken(pendingFCMToken);
            }

            if ( !pendingActionJSON.isEmpty() )
            {
                pendingAction(pendingActionJSON);
            }

            // Reached only after both sends succeed.
            pendingFCMToken = "";
            pendingActionJSON = "";
        }
        catch (UnsatisfiedLinkError e)
        {
            Log.w(TAG, e.getMessage());
        }
    }

    /**
     * Обработка ошибки, если приложение не подключило корректно библиотки имплементации нативных методов.
     */
    public static void emitFCMToken(String token)
    {
        try
        {
            // Buffered first, so completeAssignCppSide can still deliver the token if the native
            // call below throws.
            pendingFCMToken = token;
            fcmToken(token);
        }
        catch (UnsatisfiedLinkError e)
        {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Payload for C++ that describes a notification tap. Gson serializes its public fields, for
     * example {"action":"ACTION_JRN","type":"device","id":"42","nid":10000}. Gson's default
     * settings leave null fields out.
     */
    public class PendingAction
    {
        public String action;

        public String type;

        public String id;

        /**
         * -1 when the intent carried no id extra, which cancelNotification treats as cancel all.
         */
        public int nid;
    };

    /**
     * QT-приложение может находиться в неполной инициализации, это означает что
     * нативные методы пока могут быть не доступны, поэтому "эмитер" формирует строку JSON из объекта
     * команды, и если метод имплементации не доступен, то сохраняет JSON в локальном статическом
     * поле. Сохранённая команда передаётся позже в completeAssignCppSide().
     */
    public static void emitPendingAction(PendingAction command)
    {
        try
        {
            // Serialized once, so the same string can be sent or buffered.
            String json = new Gson().toJson(command);
            try
            {
                pendingAction(json);
            }
            catch (UnsatisfiedLinkError e)
            {
                Log.w(TAG, e.getMessage());
                pendingActionJSON = json;
            }
        }
        catch (Exception e)
        {
            // Any other failure, such as in serialization, is logged and the action is dropped.
            Log.w(TAG, e.getMessage());
        }
    }

    /**
     * Перенаправление результата соответсвующему нативному методу
     */
    public void responseGoogleLocationService(boolean response)
    {
        // Stored before the native call, so the field holds the result even when the natives are
        // not bound.
        googleLocationServiceResult = response;
        try
        {
            staticResponseGoogleLocationService(response);
        }
        catch (UnsatisfiedLinkError e)
        {
            Log.e(TAG, e.getMessage());
        }
    }

    public void setCurrentWiFiInfo(WifiInfo info)
    {
        try
        {
            currentWiFiSSID = info.getSSID();
            currentWiFiBSSID = info.getBSSID();
            staticSetCurrentWiFiInfo(currentWiFiSSID, currentWiFiBSSID);
        }
        catch (UnsatisfiedLinkError e)
        {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * On S and later, SSID and BSSID come from a network callback, because
     * FLAG_INCLUDE_LOCATION_INFO is needed to get them unredacted. The callback unregisters itself
     * after the first read. Older versions read the connection info once.
     */
    public void requestCurrentWiFiInfo()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback(ConnectivityManager.NetworkCallback.FLAG_INCLUDE_LOCATION_INFO)
            {
                @Override
                public void onAvailable(Network network)
                {
                    // Nothing to do here; the Wi-Fi details arrive in onCapabilitiesChanged.
                    ;
                }

                @Override
                public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities)
                {
                    // For a TRANSPORT_WIFI request, the transport info is a WifiInfo.
                    WifiInfo wifiInfo = (WifiInfo) networkCapabilities.getTransportInfo();
                    setCurrentWiFiInfo(wifiInfo);
                    // Unregistering after the first capabilities update makes this a one-shot
                    // read.
                    getSystemService(ConnectivityManager.class).unregisterNetworkCallback(this);
                }
            };
            final NetworkRequest networkRequest = new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build();
            ConnectivityManager connectivityManager = getSystemService(ConnectivityManager.class);
            // requestNetwork asks for a Wi-Fi network, and the callback fires once one matches.
            connectivityManager.requestNetwork(networkRequest, networkCallback);
        }
        else
        {
            WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            // Below S the connection info is read synchronously, with no callback.
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            setCurrentWiFiInfo(wifiInfo);
        }
    }

    /**
     * Does nothing below S. onDestroy() unregisters the listener of the last call.
     */
    public void registerCurrentWiFiInfoCallback()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            final NetworkRequest networkRequest = new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build();
            wiFiInfoCallback = new ConnectivityManager.NetworkCallback(ConnectivityManager.NetworkCallback.FLAG_INCLUDE_LOCATION_INFO)
            {
                @Override
                public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities)
                {
                    // Called on every capabilities change of a Wi-Fi network while registered, so
                    // the C++ side follows network switches.
                    WifiInfo wifiInfo = (WifiInfo) networkCapabilities.getTransportInfo();
                    setCurrentWiFiInfo(wifiInfo);
                }

                @Override
                public void onAvailable(Network network)
                {
                    ;
                }
            };
            ConnectivityManager connectivityManager = getSystemService(ConnectivityManager.class);
            // registerNetworkCallback only listens. Unlike requestNetwork in
            // requestCurrentWiFiInfo, it does not ask for a network.
            connectivityManager.registerNetworkCallback(networkRequest, wiFiInfoCallback);
        }
    }

    /**
     * Регистрирует приёмник окончания сканирования WiFi-точек. onDestroy() снимает его.
     */
    public void registerWiFiScanBroadcastReceiver()
    {
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        wiFiScanReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // EXTRA_RESULTS_UPDATED is false when the scan produced no new results, and that
                // case is reported as a failure.
                boolean success = intent.getBooleanExtra(
                        WifiManager.EXTRA_RESULTS_UPDATED, false);
                if (success)
                {
                    onWiFiScanResult(true);
                }
                else
                {
                    onWiFiScanResult(false);
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        registerReceiver(wiFiScanReceiver, intentFilter);
    }

    private void onWiFiScanResult(boolean success)
    {
        Log.d(TAG, "onWiFiScanResult(" + success + ")");
        // On success the results are only logged; nothing is sent to C++.
        if (true == success)
        {
            WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            List<ScanResult> nearSSIDs = wifiManager.getScanResults();
            String nearSSIDsString = "";
            for (ScanResult nearSSID : nearSSIDs)
            {
                // Each SSID is followed by a semicolon: networks Home and Lab give "Home;Lab;",
                // and no results give an empty string.
                nearSSIDsString = nearSSIDsString + nearSSID.SSID + ";";
            }
            Log.d(TAG, "onWiFiScanResult near ssids: " + nearSSIDsString);
        }
    }

    public void requestWiFiScan()
    {
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // startScan returns false when no scan was started. The failure then goes straight to
        // onWiFiScanResult, since no scan broadcast may follow.
        boolean success = wifiManager.startScan();
        if (!success)
        {
            onWiFiScanResult(false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Order: the persistent Wi-Fi callback, an immediate one-shot read, the scan receiver,
        // then the asynchronous token fetch.
        registerCurrentWiFiInfoCallback();

        requestCurrentWiFiInfo();

        registerWiFiScanBroadcastReceiver();

        // The token arrives asynchronously, and emitFCMToken buffers it if C++ is not ready.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>()
        {
            @Override
            public void onComplete(Task<String> task)
            {
                if (!task.isSuccessful())
                {
                    // On failure nothing is sent to C++, and the buffered token stays as it was.
                    Log.w(TAG, "Fetching FCM registration token failed", task.getException());

                    return;
                }

                // Get new FCM registration token
                String token = task.getResult();

                emitFCMToken(token);
            }
        });

        // The launch intent goes through onNewIntent, so an action button tap that starts the
        // activity is handled the same way as one delivered to a running activity.
        Intent intent = getIntent();
        if (null != intent)
        {
            onNewIntent(intent);
        }
    }

    @Override
    protected void onDestroy()
    {
        // Null below S, where no callback was registered.
        if (null != wiFiInfoCallback)
        {
            getSystemService(ConnectivityManager.class).unregisterNetworkCallback(wiFiInfoCallback);
        }
        // Receiver registered in onCreate by registerWiFiScanBroadcastReceiver.
        unregisterReceiver(wiFiScanReceiver);

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the location dialog's request code is handled. RESULT_OK becomes true, and anything
        // else, such as a cancel, becomes false.
        if (REQUEST_LOCATION_SERVICE == requestCode)
        {
            responseGoogleLocationService(Activity.RESULT_OK == resultCode);
        }

        // Other request codes still reach the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Проверяет настройки геолокации и, если их можно исправить, показывает пользователю диалог.
     * Результат диалога приходит в onActivityResult().
     */
    public void requestGoogleLocationService()
    {
        // Balanced-power request with a 30000 ms interval, used only to describe which settings to
        // check.
        LocationRequest locationRequest = new LocationRequest.Builder(Priority.PRIORITY_BALANCED_POWER_ACCURACY, 30000).build();
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        // Asks Play services to always show the dialog when a resolution is needed.
        builder.setAlwaysShow(true);
        Task<LocationSettingsResponse> task =
                LocationServices.getSettingsClient(this).checkLocationSettings(builder.build());

        task.addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>()
        {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse)
            {
                // The settings already satisfy the request, so success is reported without a
                // dialog.
                responseGoogleLocationService(true);
            }
        });

        task.addOnFailureListener(this, new OnFailureListener()
        {
            @Override
            public void onFailure(Exception e)
            {
                // A non-resolvable failure, or a failed dialog launch below, sends no result to
                // C++.
                if (e instanceof ResolvableApiException)
                {
                    // Location settings are not satisfied, but this can be fixed
                    // by showing the user a dialog.
                    try
                    {
                        // Show the dialog by calling startResolutionForResult(),
                        // and check the result in onActivityResult().
                        ResolvableApiException resolvable = (ResolvableApiException) e;
                        // The dialog result comes back to onActivityResult with
                        // REQUEST_LOCATION_SERVICE.
                        resolvable.startResolutionForResult(ZActivity.this, REQUEST_LOCATION_SERVICE);
                    }
                    catch (IntentSender.SendIntentException sendEx)
                    {
                        // Ignore the error.
                    }
                }
            }
        });
    }

    public void openApplicationDetailSettings()
    {
        Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A package URI of this application id opens this app's details page.
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        settingsIntent.setData(uri);
        startActivity(settingsIntent);
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        // Intents without an action, such as the content intent that sendNotification sets, stop
        // here.
        String action = intent.getAction();

        if (null == action)
        {
            return;
        }

        PendingAction pendingAction = new PendingAction();
        pendingAction.action = action;

        // Extra keys are built from the action and match the ones sendNotification writes: action
        // ACTION_JRN reads ACTION_JRN_SOURCE_TYPE, ACTION_JRN_SOURCE_ID and ACTION_JRN_NID.
        String source_type_key = action + "_SOURCE_TYPE";
        String source_id_key = action + "_SOURCE_ID";
        String nid_key = action + "_NID";

        pendingAction.type = intent.getStringExtra(source_type_key);
        pendingAction.id = intent.getStringExtra(source_id_key);
        // -1 when the extra is absent, for example for an intent with some other action.
        pendingAction.nid = intent.getIntExtra(nid_key, -1);

        emitPendingAction(pendingAction);
    }

    /**
     * nid -1 clears every notification of the app; any other value cancels only that id.
     */
    public static void cancelNotification(Context context, int nid)
    {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (-1 == nid)
        {
            mNotificationManager.cancelAll();
        }
        else
        {
            mNotificationManager.cancel(nid);
        }
    }

    static public void sendNotification(Context context, String notifyJSON)
    {
        // Wraps the counter before use. Values go 10000, 10003, ..., 59998, and the next value,
        // 60001, resets to 10000, so ids stay within 10000..60000.
        if (nextNotifyId > 60000)
        {
            nextNotifyId = 10000;
        }

        Gson gson = new Gson();

        // The JSON is parsed into a ZNotification, whose getters supply the level, title, body,
        // extend and source fields.
        ZNotification notification = gson.fromJson(notifyJSON, ZNotification.class);

        int level = notification.getLevel();
        String title = notification.getTitle();
        String body = notification.getBody();
        String extend = notification.getExtend();

        // Level 0 uses a separate high-importance channel; every other level uses the default
        // channel.
        String channelId = (0 == level) ? "Mellabex Importance" : "Mellabex";
        String channelName = (0 == level) ? "ZControl importance notification channel" : "ZControl notification channel";
        int importance = (0 == level) ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_DEFAULT;

        int iconId = R.drawable.icon_notify;
        Intent intent = new Intent(context, ZActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The content intent uses nextNotifyId as its request code. It has no action, so a tap
        // only opens the activity and onNewIntent forwards nothing.
        PendingIntent activity = PendingIntent.getActivity(context, nextNotifyId, intent, PendingIntent.FLAG_IMMUTABLE);

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(iconId)
                .setColorized(true)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setSound(soundUri)
                .setContentIntent(activity);

        // Accent color by level: levels 0 and 1 each get their own color, and all other levels
        // share one.
        switch (level)
        {
            case 0:
                notificationBuilder.setColor(0xFFFF4256);
                break;

            case 1:
                notificationBuilder.setColor(0xFFFFBD00);
                break;

            default:
                notificationBuilder.setColor(0xFF0066FF);
                break;
        }

        // A non-empty extend becomes expandable big text.
        if ( !extend.isEmpty() )
        {
            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(extend));
        }

        String sourceType = notification.getSourceType();
        String sourceId = notification.getSourceId();

        // Source type device gets journal and control buttons; compareToIgnoreCase makes the match
        // case-insensitive.
        if (0 == sourceType.compareToIgnoreCase("device"))
        {
            Intent journalIntent = new Intent(context, ZActivity.class);
            journalIntent.setAction("ACTION_JRN");
            journalIntent.putExtra("ACTION_JRN_SOURCE_TYPE", sourceType);
            journalIntent.putExtra("ACTION_JRN_SOURCE_ID", sourceId);
            // Each extra key is the action name plus a suffix, the scheme onNewIntent decodes. The
            // nid is the id this notification is posted under.
            journalIntent.putExtra("ACTION_JRN_NID", nextNotifyId);
            // Request codes +1 and +2 keep each notification's PendingIntents distinct. With an
            // equal intent and request code, getActivity would return an existing PendingIntent
            // that carries the older extras.
            PendingIntent journalPendingIntent = PendingIntent.getActivity(context,
                    nextNotifyId + 1, journalIntent, PendingIntent.FLAG_IMMUTABLE);
            notificationBuilder.addAction(0, context.getString(R.string.journal_btn), journalPendingIntent);

            Intent dashboardIntent = new Intent(context, ZActivity.class);
            dashboardIntent.setAction("ACTION_HMI");
            dashboardIntent.putExtra("ACTION_HMI_SOURCE_TYPE", sourceType);
            dashboardIntent.putExtra("ACTION_HMI_SOURCE_ID", sourceId);
            dashboardIntent.putExtra("ACTION_HMI_NID", nextNotifyId);
            PendingIntent dashboardPendingIntent = PendingIntent.getActivity(context,
                    nextNotifyId + 2, dashboardIntent, PendingIntent.FLAG_IMMUTABLE);
            notificationBuilder.addAction(0, context.getString(R.string.control_btn), dashboardPendingIntent);
        }

        // group_shared gets accept and decline buttons labeled from the static titles; other
        // source types get no buttons.
        if (0 == sourceType.compareToIgnoreCase("group_shared"))
        {
            Intent enterIntent = new Intent(context, ZActivity.class);
            enterIntent.setAction("ACTION_GSY");
            enterIntent.putExtra("ACTION_GSY_SOURCE_TYPE", sourceType);
            enterIntent.putExtra("ACTION_GSY_SOURCE_ID", sourceId);
            enterIntent.putExtra("ACTION_GSY_NID", nextNotifyId);
            PendingIntent enterPendingIntent = PendingIntent.getActivity(context,
                    nextNotifyId + 1, enterIntent, PendingIntent.FLAG_IMMUTABLE);
            notificationBuilder.addAction(0, groupsharedEnterActionTitle, enterPendingIntent);

            Intent ignoreIntent = new Intent(context, ZActivity.class);
            ignoreIntent.setAction("ACTION_GSN");
            ignoreIntent.putExtra("ACTION_GSN_SOURCE_TYPE", sourceType);
            ignoreIntent.putExtra("ACTION_GSN_SOURCE_ID", sourceId);
            ignoreIntent.putExtra("ACTION_GSN_NID", nextNotifyId);
            PendingIntent ignorePendingIntent = PendingIntent.getActivity(context,
                    nextNotifyId + 2, ignoreIntent, PendingIntent.FLAG_IMMUTABLE);
            notificationBuilder.addAction(0, groupsharedIgnoreActionTitle, ignorePendingIntent);
        }

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            // The channel is created on every call, and the platform accepts an existing channel
            // id again.
            NotificationChannel channel = new NotificationChannel(channelId,
                    channelName, importance);
            notificationManager.createNotificationChannel(channel);
        }

        // The notification id equals the nid in the action extras, so cancelNotification with that
        // nid removes it.
        notificationManager.notify(nextNotifyId, notificationBuilder.build());

        // Three ids are used per notification: the notification itself and two action request
        // codes.
        nextNotifyId += 3;
    }
}
