// Stand-in for Qt for Android's QtActivity, a host that this repo does not have and no registry
// serves. Once created, it is the activity that QtNative.activity() returns.
package org.qtproject.qt.android.bindings;

import android.app.Activity;
import android.os.Bundle;

import org.qtproject.qt.android.QtNative;

public class QtActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        QtNative.setActivity(this);
    }
}
