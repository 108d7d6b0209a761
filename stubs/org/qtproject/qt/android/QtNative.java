// Stand-in for Qt for Android's Java runtime (QtNative), a host that this repo does not have and
// no registry serves. It holds only what the app's code uses: the running activity.
package org.qtproject.qt.android;

import android.app.Activity;

public class QtNative
{
    private static Activity activity;

    public static Activity activity()
    {
        return activity;
    }

    public static void setActivity(Activity qtActivity)
    {
        activity = qtActivity;
    }
}
