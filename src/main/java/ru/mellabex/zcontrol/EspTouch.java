/*
 * Runs ESP-Touch Wi-Fi provisioning for nearby devices and reports each stage to native code as an
 * integer state, with a device's BSSID and IP where known. execute cancels any earlier run, turns
 * the SSID, BSSID and password into bytes, and starts an AsyncTask. The task builds and runs the
 * ESP-Touch job in the background, then maps the outcome to codes on the UI thread: 1 at start, 2
 * per device found, 4 for overall success, and -1, -2, -3 or -4 for a null result, no results,
 * cancellation or no successful device. The one running task is kept in a static field so
 * interrupt can stop it.
 */
package ru.mellabex.zcontrol;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.espressif.iot.esptouch.EsptouchTask;
import com.espressif.iot.esptouch.IEsptouchResult;
import com.espressif.iot.esptouch.IEsptouchTask;
import com.espressif.iot.esptouch.util.ByteUtil;
import com.espressif.iot.esptouch.util.TouchNetUtil;

import java.lang.ref.WeakReference;
import java.util.List;

public class EspTouch {
    private static final String TAG = EspTouch.class.getSimpleName();
    
    // НАТИВНЫЙ метод
    private static native void state(int state, String bssid, String ip);
    
    // ЖАВА обертка для вызова нативного метода
    protected static void setState(int state, String bssid, String ip) {
        // Catching UnsatisfiedLinkError lets state changes be logged instead of crashing when the
        // native method is not linked.
        try {
            Log.d(TAG, "state code = " + state);
            state(state, bssid, ip);
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, e.getMessage());
        }
    }
    
    /**
     * Holds the only tracked task: execute replaces it, and interrupt stops it and clears it.
     */
    private static EsptouchAsyncTask4 espTouchTask;
    
    public static void interrupt() {
        if (espTouchTask != null) {
            espTouchTask.interrupt();
            espTouchTask = null;
        }
    }
    
    public static void execute(Context context, String ssid, String bssid, String password) {
        // Stops any earlier run before a new one is started.
        interrupt();
        
        Log.d(TAG, "=== ESP-Touch v1 Parameters ===");
        Log.d(TAG, "SSID: " + ssid);
        Log.d(TAG, "BSSID: " + bssid);
        // Logs only the password's length, never its characters.
        Log.d(TAG, "Password: " + (password.isEmpty() ? "[empty]" : "[" + password.length() + " chars]"));
        
        try {
            byte[] ssidBytes = ByteUtil.getBytesByString(ssid);
            
            byte[] passBytes = ByteUtil.getBytesByString(password);
            
            byte[] bssidBytes = TouchNetUtil.parseBssid2bytes(bssid);
            
            // стандартные параметры v1
            byte[] countBytes = {'1'}; // count = 1 (в виде ASCII-строки)
            // The count is stored as ASCII text because doInBackground parses it with
            // Integer.parseInt(new String(count)), so '1' asks for one result; byte 1 becomes
            // setPackageBroadcast(true).
            byte[] broadcastBytes = {1}; // broadcast = true
            
            // BSSID должен состоять из 6 байт
            if (bssidBytes == null || bssidBytes.length != 6) {
                // Returning here starts no task and sends no state code; the earlier task was
                // already cleared at the start of execute.
                Log.e(TAG, "Invalid BSSID: " + bssid);
                return;
            }
            
            espTouchTask = new EsptouchAsyncTask4(context);
            // The argument order must match args[0] to args[4] in doInBackground.
            espTouchTask.execute(ssidBytes, bssidBytes, passBytes, countBytes, broadcastBytes);
            
            Log.d(TAG, "Task started successfully");
            
        } catch (Exception e) {
            // Conversion or start-up failures are only logged, and no state code reaches native
            // code.
            Log.e(TAG, "Error starting task: " + e.getMessage());
        }
    }
    
    private static class EsptouchAsyncTask4 extends AsyncTask<byte[], IEsptouchResult, List<IEsptouchResult>> {
        // Поле для хранения WeakReference на контекст
        private final WeakReference<Context> mContext;
        // Поле для хранения задачи ESP-Touch
        private IEsptouchTask mEsptouchTask;
        // Объект для синхронизации
        private final Object mLock = new Object();

        /**
         * The weak reference lets the context be collected, so mContext.get() may return null when
         * the task is built.
         */
        EsptouchAsyncTask4(Context context) {
            // Сохраняем контекст в WeakReference, чтобы избегать утечек памяти
            mContext = new WeakReference<>(context);
        }

        // Метод для прерывания задачи
        public void interrupt() {
            // cancel(true) makes AsyncTask call onCancelled instead of onPostExecute.
            // mEsptouchTask is still null if doInBackground has not built it yet.
            cancel(true); // Отменяем задачу
            if (mEsptouchTask != null) {
                mEsptouchTask.interrupt(); // Прерываем ESP-Touch задачу
                Log.d(TAG, "Task interrupt");
            }
        }

        @Override
        protected List<IEsptouchResult> doInBackground(byte[]... args) {
            int expectedTaskResultCount;
            synchronized (mLock) {
                byte[] apSsid = args[0];
                byte[] apBssid = args[1];
                byte[] apPassword = args[2];
                byte[] count = args[3];
                byte[] broadcast = args[4];

                // An empty count gives -1. With the bytes {'1'}, it parses to 1.
                expectedTaskResultCount = (count.length == 0) ? -1 : Integer.parseInt(new String(count));

                mEsptouchTask = new EsptouchTask(apSsid, apBssid, apPassword, mContext.get());
                mEsptouchTask.setPackageBroadcast(broadcast[0] == 1); // Устанавливаем broadcast
                // Each device found is passed through publishProgress to onProgressUpdate on the
                // UI thread, where it is only logged.
                mEsptouchTask.setEsptouchListener(result -> {
                    this.publishProgress(result); // Обновляем прогресс
                });
            }
            // Выполняем задачу с ожидаемым числом результатов
            return mEsptouchTask.executeForResults(expectedTaskResultCount);
        }

        // Метод, вызываемый перед выполнением задачи
        @Override
        protected void onPreExecute() {
            setState(1, "", ""); // Устанавливаем состояние
            Log.d(TAG, "Task preexecute");
        }

        // Метод для обновления прогресса
        @Override
        protected void onProgressUpdate(IEsptouchResult... values) {
            IEsptouchResult result = values[0];
            Log.d(TAG, "Task progress update " + result);
        }

        // Метод, вызываемый после завершения задачи
        @Override
        protected void onPostExecute(List<IEsptouchResult> result) {
            // Used as a flag: it is set to 1 once any entry succeeds.
            int count = 0;
            if (result == null) {
                Log.d(TAG, "Task post execute: result == null");
                setState(-1, "", ""); // Устанавливаем состояние ошибки
                return;
            }
            
            // проверка на пустой список
            if (result.isEmpty()) {
                Log.d(TAG, "Task onPostExecute: No results received");
                setState(-2, "", "");
                return;
            }
            
            // проверка на отмену
            if (result.get(0).isCancelled()) {
                Log.d(TAG, "Task onPostExecute: Task was cancelled");
                setState(-3, "", "");
                return;
            }
            
            for (IEsptouchResult resultInList : result) {
                if (resultInList.isSuc()) {
                    Log.d(TAG, "Device found - IP: " + resultInList.getInetAddress().getHostAddress() +
                            ", BSSID: " + resultInList.getBssid());
                    // Sends code 2 for every successful device, so several may arrive before the
                    // final code.
                    setState(2, "" + resultInList.getBssid(), "" + resultInList.getInetAddress().getHostAddress());
                    count = 1;
                } else {
                    Log.e(TAG, "Failure: " + resultInList.toString());
                }
            }
            // Sends 4 when at least one device succeeded, and -4 when every entry failed.
            if (1 == count) {
                Log.d( TAG, "✅ SUCCESS!");
                setState(4, "", "");
            } else {
                Log.e(TAG, "❌ FAILED");
                setState(-4, "", "");
            }
        }

        // Метод, вызываемый при отмене задачи
        @Override
        protected void onCancelled() {
            // Sends -3 only if the ESP-Touch task was already created. A cancel that comes before
            // doInBackground builds it sends no code.
            if (mEsptouchTask != null) {
                Log.d(TAG, "Task cancelled");
                setState(-3, "", "");
                mEsptouchTask.interrupt(); // Прерываем задачу ESP-Touch
            }
        }
    }
}
