/*
 * Shows SDK messages in three forms: a short toast, an alert with a single OK button, and a
 * progress dialog that stays up until loadingClose. Only the loading dialog keeps state, in
 * mLoading, which ties loading and loadingClose to the same GMDialog instance.
 */
package com.meltafen.utils.module.dialog;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

import com.meltafen.Res;

/**
 * SDK提示框：tip 为短提示，task 为需要确认的消息，loading/loadingClose 为加载中提示
 */
public class GMDialog {
    private Context mContext;
    private ProgressDialog mLoading;

    public GMDialog(Context context) {
        this.mContext = context;
    }

    public static GMDialog init(Context context) {
        // Returns a new instance on every call, so loadingClose only closes a loading dialog
        // opened through the same instance.
        return new GMDialog(context);
    }

    public void tip(String msg) {
        Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
    }

    public void task(String msg) {
        new AlertDialog.Builder(mContext)
                .setMessage(msg)
                .setPositiveButton(Res.getString(mContext, "sdk_ok"), null)
                .show();
    }

    public void loading(String msg) {
        // Closes any earlier spinner first, so one instance shows at most one loading dialog.
        loadingClose();
        // Indeterminate and not cancelable, so it stays until loadingClose is called.
        mLoading = ProgressDialog.show(mContext, null, msg, true, false);
    }

    public void loadingClose() {
        if (mLoading != null) {
            mLoading.dismiss();
            mLoading = null;
        }
    }
}
