// Stand-in for the XM log SDK's XMLogManager: a tracker that only logs each report it receives
// with Log.i under the tag "XMLogManager".
package com.xm.xmlog;

import android.util.Log;

import com.xm.xmlog.bean.XMActivityBean;

public class XMLogManager {
    private static final String TAG = "XMLogManager";
    private static final XMLogManager INSTANCE = new XMLogManager();

    private XMLogManager() {
    }

    public static XMLogManager getInstance() {
        return INSTANCE;
    }

    public void reportActivityLog(XMActivityBean bean) {
        Log.i(TAG, "reportActivityLog " + bean);
    }
}
