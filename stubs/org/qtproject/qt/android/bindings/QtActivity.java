// Stand-in for Qt for Android's QtActivity: Qt's runtime is native Android code that cannot run here.
// As Qt does when it starts, onCreate loads the app's native library, here the stand-in built from
// stubs/qt_native.c.
package org.qtproject.qt.android.bindings;

import android.app.Activity;
import android.os.Bundle;

public class QtActivity extends Activity
{
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.loadLibrary("huilingdun");
    }
}
