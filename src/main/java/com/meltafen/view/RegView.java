/*
 * Shows the registration form as soon as it is built. A tap on txtAgree opens the privacy page,
 * which ticks cbAgree when accepted. btnRegister runs the shared form checks of SDKBaseView and
 * then sends the name and password through PlatformAPI. On success it records a registration for
 * the returned UserId, closes this view and hands the name and password to the caller. On failure
 * the form stays open and shows the server's message.
 */
package com.meltafen.view;

import android.content.Context;
import android.widget.CheckBox;

import com.meltafen.EnumDT;
import com.meltafen.GMInterface;
import com.meltafen.Res;
import com.meltafen.utils.AnalyUtil;
import com.meltafen.utils.PlatformAPI;
import com.meltafen.utils.module.dialog.GMDialog;

import org.json.JSONObject;

/**
 * 注册平台账号：注册成功后返回用户名和密码
 */
public class RegView extends SDKBaseView {
    private GMDialog _dialog;

    public RegView(Context context, GMInterface.RegisterCallback cb) {
        super(context, "sdk_regview", true, false);
        super.show();
        _dialog = new GMDialog(context);
        CheckBox cbAgree = _view.findViewById(Res.Id(mContext, "cbAgree"));
        setOnClick("txtAgree", view -> new PrivacyWebView(mContext, () -> cbAgree.setChecked(true)));
        setOnClick("btnRegister", view -> {
            // checkNewAccountForm has already shown the reason, so a failing form just ends the
            // click.
            if (!checkNewAccountForm())
                return;
            String userName = getEditText("txtusername").getText().toString();
            String password = getEditText("txtpassword").getText().toString();
            _dialog.loading(Res.getString(mContext, "sdk_registering"));
            new PlatformAPI(mContext).Register(userName, password, new GMInterface.onResult() {
                @Override
                public void onSuccess(int code, Object data) {
                    _dialog.loadingClose();
                    // The success data must be a JSONObject for this cast; optString does not
                    // throw when UserId is absent.
                    AnalyUtil.init(mContext).Register(EnumDT.ENUserType.UserLogin, ((JSONObject) data).optString("UserId"));
                    // close() runs before the callback, so this view is already dismissed and out
                    // of the open-views list when the caller's code runs.
                    close();
                    cb.onSuccess(userName, password);
                }

                @Override
                public void onError(int code, String msg) {
                    _dialog.loadingClose();
                    _dialog.task(msg);
                }
            });
        });
    }
}
