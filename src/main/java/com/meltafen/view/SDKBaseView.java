/*
 * Wraps an inflated layout in a title-less Dialog and keeps a static list of the views on screen,
 * so closeAll can dismiss all of them. Subclasses build the dialog through the constructor and
 * then call show(). btnClose, a cancel and a call from code all close through close(), which drops
 * the view from the list before dismissing it. The other helpers find views of the layout by name
 * and validate the shared new-account form.
 */
package com.meltafen.view;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meltafen.Res;
import com.meltafen.utils.Comm_NetWork;
import com.meltafen.utils.module.dialog.GMDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * SDK界面基类：在当前 Activity 上以对话框显示指定的布局
 */
public class SDKBaseView {
    // 当前打开的所有SDK界面
    private static final List<SDKBaseView> openViews = new ArrayList<>();

    protected Context mContext;
    protected View _view;
    private Dialog mDialog;

    public SDKBaseView(Context context, String layout, boolean isShowClose, boolean isDisableBack) {
        this(context, layout, isShowClose, isDisableBack, false);
    }

    /**
     * @param isShowClose    the layout's btnClose closes this view
     * @param isDisableBack  the back key does not close this view
     * @param isOutsideClose a touch outside closes this view
     */
    public SDKBaseView(Context context, String layout, boolean isShowClose, boolean isDisableBack, boolean isOutsideClose) {
        this.mContext = context;
        this._view = LayoutInflater.from(context).inflate(Res.layout(context, layout), null);
        mDialog = new Dialog(context);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(_view);
        mDialog.setCanceledOnTouchOutside(isOutsideClose);
        // Routing cancel into close() keeps openViews in step with the screen and lets a
        // subclass's close() override run on a back key or outside touch.
        mDialog.setOnCancelListener(dialog -> close());
        // Returning true for every back-key event consumes it, so the dialog never gets the back
        // press that would cancel it.
        if (isDisableBack)
            mDialog.setOnKeyListener((dialog, keyCode, event) -> keyCode == KeyEvent.KEYCODE_BACK);
        // When true, the layout needs a btnClose view, since setOnClick calls a method on what
        // findViewById returns.
        if (isShowClose)
            setOnClick("btnClose", view -> close());
    }

    public void show() {
        // The contains check keeps a view from being listed twice when show() is called on it
        // again.
        if (!openViews.contains(this))
            openViews.add(this);
        mDialog.show();
    }

    public boolean isShowing() {
        return mDialog.isShowing();
    }

    protected void close() {
        openViews.remove(this);
        mDialog.dismiss();
    }

    protected void closeAll() {
        // Iterates a copy because each close() removes the view from openViews, which would
        // otherwise break iteration over that same list.
        for (SDKBaseView view : new ArrayList<>(openViews))
            view.close();
    }

    /**
     * 新账号表单（cbAgree、txtusername、txtpassword、txtpassword1）的校验：不通过时提示原因并返回 false
     */
    protected boolean checkNewAccountForm() {
        GMDialog dialog = GMDialog.init(mContext);
        // The checks run in the order agree, name, password, confirmation, network, and only the
        // first failing one is shown.
        if (!((CheckBox) _view.findViewById(Res.Id(mContext, "cbAgree"))).isChecked()) {
            dialog.tip(Res.getString(mContext, "sdk_pleaseagreeprivacy"));
            return false;
        }
        String password = getEditText("txtpassword").getText().toString();
        //验证用户名
        if (!getEditText("txtusername").getText().toString().matches("^[a-zA-Z][a-zA-Z0-9]{5,31}$")) {
            // Reached when the name does not start with a letter followed by 5 to 31 letters or
            // digits (6 to 32 in all). For example, "1abcdef" fails on its first character.
            dialog.tip(Res.getString(mContext, "sdk_tip_UserName"));
            return false;
        }
        // matches() tests the whole string, so this requires 6–32 non-whitespace
        // characters.
        if (!password.matches("[^\\s]{6,32}$")) {
            dialog.tip(Res.getString(mContext, "sdk_tip_Password"));
            return false;
        }
        // The confirmation must match exactly, so "secret1" against "secret2" fails here.
        if (!password.equals(getEditText("txtpassword1").getText().toString())) {
            dialog.tip(Res.getString(mContext, "sdk_tip_PasswordVerify"));
            return false;
        }
        // The network is checked last, so input errors are still reported while offline.
        if (!Comm_NetWork.isNetworkConnected(mContext)) {
            dialog.tip(Res.getString(mContext, "sdk_networkError"));
            return false;
        }
        return true;
    }

    public void setOnClick(String id, View.OnClickListener listener) {
        _view.findViewById(Res.Id(mContext, id)).setOnClickListener(listener);
    }

    /**
     * The generic findViewById result is cast to the declared type, so asking for a view of
     * another type throws ClassCastException.
     */
    public EditText getEditText(String id) {
        return _view.findViewById(Res.Id(mContext, id));
    }

    public TextView getTextView(String id) {
        return _view.findViewById(Res.Id(mContext, id));
    }

    public Button getButton(String id) {
        return _view.findViewById(Res.Id(mContext, id));
    }

    public LinearLayout getLinearLayout(String id) {
        return _view.findViewById(Res.Id(mContext, id));
    }
}
