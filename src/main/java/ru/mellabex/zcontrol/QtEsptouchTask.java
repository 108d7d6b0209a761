/*
 * Runs an Esptouch smart-config session for native Qt code and reports the outcome back through a
 * native callback. CreateTask converts the Wi-Fi SSID, BSSID and password into byte arrays and
 * starts an AsyncTask. That task builds an EsptouchTask on a background thread and collects its
 * results. onPostExecute turns the results into calls to setSmartConfigState, passing either a
 * status text or a device BSSID and IP. The static p_task field holds the current task, so
 * starting or cancelling a session cancels the previous one first.
 */
package ru.mellabex.zcontrol;

import android.app.Activity;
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

import org.qtproject.qt.android.QtNative;

public class QtEsptouchTask extends QtNative {

    private static final String TAG = "QtEsptouchTask";
    public static EsptouchAsyncTask4 p_task = null;
    native static private void staticSetSmartConfigState(String strState, String strDeviceId, String strDeviceIp);


    /**
     * Passes a state to the native side. If the native method is not linked, the
     * UnsatisfiedLinkError is caught and only logged, so callers never see it.
     */
    public static void  setSmartConfigState(String strState, String strDeviceId, String strDeviceIp){
        try {
            Log.w(TAG,"staticSetSmartConfigState" +strState + " " + strDeviceId + " " + strDeviceIp );
            staticSetSmartConfigState(strState, strDeviceId, strDeviceIp);
        }catch (UnsatisfiedLinkError e){
            Log.e(TAG,e.getMessage());
        }
    }



    public static  void CreateTask(String ssid, String bssid, String password){

        byte[] ssidBytes = ByteUtil.getBytesByString(ssid);

        byte[] passwordBytes = ByteUtil.getBytesByString(password);

        byte[] bssidBytes = TouchNetUtil.parseBssid2bytes(bssid);
        // doInBackground parses "1" as the expected result count, so the session asks for a single
        // device.
        byte[] countBytes = "1".getBytes();
        // A first byte of 1 turns on broadcast packets through setPackageBroadcast.
        byte[] broadcastBytes = {1};

        // Cancels a running session before replacing it, so two sessions do not run at the same
        // time.
        if(p_task != null) {
            p_task.cancelEsptouch();
        }

        Log.i(TAG, "CreateTask" + ssidBytes + "  " + bssidBytes + "  " + passwordBytes + "  " + countBytes + "  " + broadcastBytes);

        // The old task is handed to the new one only as a weak reference.
        p_task = new EsptouchAsyncTask4(p_task);
        p_task.execute(ssidBytes,bssidBytes,passwordBytes,countBytes,broadcastBytes);
    }

    public static  void CancelTask(){
        if(p_task != null) {
            p_task.cancelEsptouch();
            p_task = null;
        }
    }


    private static class EsptouchAsyncTask4 extends AsyncTask<byte[], IEsptouchResult, List<IEsptouchResult>>
    {
        private static final String TAG = "EsptouchAsyncTask4";

        private WeakReference<EsptouchAsyncTask4> mPreviousTask;

        // guards creation of the Esptouch task
        private final Object mLock = new Object();
        private IEsptouchTask mEsptouchTask;

        EsptouchAsyncTask4(EsptouchAsyncTask4 previousTask)
        {
            mPreviousTask = new WeakReference<>(previousTask);
        }

        /**
         * cancel(true) marks the AsyncTask cancelled and interrupts its thread. interrupt() also
         * stops the Esptouch task itself, once doInBackground has created it.
         */
        void cancelEsptouch()
        {
            cancel(true);
            if (mEsptouchTask != null)
            {
                mEsptouchTask.interrupt();
            }

        }

        @Override
        protected void onPreExecute()
        {
        }

        @Override
        protected void onProgressUpdate(IEsptouchResult... values)
        {
            Activity activity = QtNative.activity();
            if (activity.getApplicationContext() == null)
            {
                return;
            }
            IEsptouchResult result = values[0];
            Log.i(TAG, "EspTouchResult: " + result);
        }

        @Override
        protected List<IEsptouchResult> doInBackground(byte[]... params)
        {
            Log.i(TAG, "doInBackground: " + params);
            int taskResultCount;
            synchronized (mLock)
            {
                // The params arrive in the order CreateTask passes them: SSID, BSSID, password,
                // count, broadcast flag.
                byte[]  ssid = params[0];
                byte[]  bssid = params[1];
                byte[]  password = params[2];
                byte[] taskResultCountStr = params[3];
                byte[] broadcast = params[4];
                // An empty count array gives -1. Otherwise the bytes are read as a decimal string,
                // so "1" gives 1.
                taskResultCount = taskResultCountStr.length == 0 ? -1 : Integer.parseInt(new String(taskResultCountStr));
                Activity activity = QtNative.activity();
                Context context = activity.getApplicationContext();
                mEsptouchTask = new EsptouchTask(ssid, bssid, password, context);
                mEsptouchTask.setPackageBroadcast(broadcast[0] == 1);
            }

            // The session runs outside the lock, and the returned list goes to onPostExecute on
            // the UI thread.
            return mEsptouchTask.executeForResults(taskResultCount);
        }

        @Override
        protected void onPostExecute(List<IEsptouchResult> result)
        {
            // A null list reports a no-devices status with an empty id and IP.
            if (result == null)
            {
                setSmartConfigState("Устройства не найдены", "","");
                Log.w(TAG, "onPostExecute failed");
            }
            else if (result.get(0).isCancelled())
            {
                // Only the first result's cancelled flag decides the cancelled status.
                setSmartConfigState("Отменено пользователем", "","");
            }
            else
            {
                // Each successful result is reported with an empty status, its BSSID and its IP
                // address. Results that did not succeed are skipped.
                boolean success = false;
                // check whether the task is ok
                for (IEsptouchResult touchResult : result)
                {
                    if (touchResult.isSuc())
                    {
                        success = true;
                        Log.w(TAG, "touchResult.isSuc()" + touchResult.getBssid() + touchResult.getInetAddress().getHostAddress());
                        setSmartConfigState("", "" + touchResult.getBssid(), "" + touchResult.getInetAddress().getHostAddress());
                    }
                }
                // If no result succeeded, an error status is sent. Otherwise a final call with
                // three empty strings follows the per-device calls.
                if(success == false) {
                    setSmartConfigState("Ошибка процесса настройки", "","");
                }else{
                    setSmartConfigState("", "", "");
                }

            }

        }
    }
}
