/*
 * Shows the bind-account screen, sends the entered user name and password with a generated verify
 * code to PlatformAPI.SaveBind, stores the returned account in the local Users table and reports
 * it through the BindAccountCallback. The constructor shows the layout and then wires the
 * listeners in BtnEvent. A bind click must first pass checkNewAccountForm, then opens a loading
 * dialog that the SaveBind success or error handler settles. The agreement link opens
 * PrivacyWebView, and agreeing there ticks the cbAgree box.
 */
package com.meltafen.view;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.meltafen.AppData;
import com.meltafen.EnumDT;
import com.meltafen.GMInterface;
import com.meltafen.Res;
import com.meltafen.comm;
import com.meltafen.utils.PlatformAPI;
import com.meltafen.utils.UsersModel;
import com.meltafen.utils.module.dialog.GMDialog;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BindPlatformView extends SDKBaseView {
    private GMInterface.BindAccountCallback _cb;
    private GMDialog _dialog;
    private PlatformAPI _platformAPI;

    public BindPlatformView(Context context, GMInterface.BindAccountCallback cb) {
        // Super receives the layout name and three flags defined by SDKBaseView; show runs before
        // the callback and helpers are assigned.
        super(context, "sdk_bindplatformview", true, true, false);
        super.show();
        this._cb = cb;
        this._dialog = new GMDialog(context);
        this._platformAPI = new PlatformAPI(context);
        // Called last so the click handlers can use the dialog and API built just above.
        BtnEvent();
    }

    private void BtnEvent() {
        // Privacy agreement below ticks it, and the bind click's form check reads it.
        CheckBox cbAgree = _view.findViewById(Res.Id(mContext, "cbAgree"));
        setOnClick("btnBindAccount", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A failed form check returns silently here; any message is left to
                // checkNewAccountForm.
                if (!checkNewAccountForm())
                    return;
                String userName = getEditText("txtusername").getText().toString();
                String password = getEditText("txtpassword").getText().toString();
                // The verify code is generated locally as six random digits, for example 407193,
                // rather than typed by the user.
                String veriCode = comm.randomStr(6, "0123456789");
                _dialog.loading(mContext.getString(Res.string(mContext, "sdk_registering")));
                Map<String, Object> bindParmMap = new HashMap<>();
                bindParmMap.put("UserName", userName);
                bindParmMap.put("Password", password);
                bindParmMap.put("VerifyCode", veriCode);
                // The type sent is the UserLogin index; the loading dialog opened above is closed
                // in both handlers.
                _platformAPI.SaveBind(EnumDT.ENUserType.UserLogin.index, bindParmMap, new GMInterface.onResult() {
                    @Override
                    public void onSuccess(int code, Object data) {
                        _dialog.loadingClose();
                        try {
                            Log.i("BindPlatformView", "=== SDK Log ===: 平台账号绑定成功");
                            // UserKey comes from AppData, not from the response, so Save below
                            // updates the row for the current key if one exists or inserts a new
                            // one.
                            String UserKey = AppData.init().get("UserKey");
                            EnumDT.ENUserType RegisterType = EnumDT.ENUserType.UserLogin;
                            // data must be a JSON object string; a missing UserId, UserName or
                            // UserSign throws JSONException and lands in the catch.
                            JSONObject jsonObject = new JSONObject(data.toString());
                            String UserId = jsonObject.getString("UserId");
                            String UserName = jsonObject.getString("UserName");
                            String UserSign = jsonObject.getString("UserSign");
                            UsersModel usersModel = new UsersModel(mContext);
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("UserKey", UserKey);
                            contentValues.put("UserId", jsonObject.getString("UserId"));
                            contentValues.put("UserName", UserName);
                            contentValues.put("UserSign", UserSign);
                            contentValues.put("RegType", RegisterType.index);
                            // Save adds AddTime and LoginTime to contentValues itself.
                            usersModel.Save(contentValues);
                            // The callback gets the server's UserId and UserSign, the UserLogin
                            // type and an empty table of extra data, and closeAll is called only
                            // after it.
                            _cb.onSuccess(UserId, UserSign, RegisterType, new Hashtable<>());
                            closeAll();
                        } catch (JSONException e) {
                            Log.e("BindPlatformView", "=== SDK Log ===:  BindPlatform:" + e.getMessage());
                            _dialog.task("Login Error：" + e.getMessage());
                        }
                    }

                    @Override
                    public void onError(int code, String msg) {
                        _dialog.loadingClose();
                        _dialog.loadingClose();
                        _dialog.task(msg);
                        Log.i("BindPlatformView", "=== SDK Log ===: BindPlatform 绑定失败");
                    }
                });
            }
        });
        // Tapping the agreement text opens PrivacyWebView; its Agree callback ticks cbAgree,
        // captured from the enclosing method.
        TextView txtAgree = _view.findViewById(Res.Id(mContext, "txtAgree"));
        txtAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new PrivacyWebView(mContext, new GMInterface.PrivacyCallback() {
                    @Override
                    public void Agree() {
                        cbAgree.setChecked(true);
                    }
                });
            }
        });
    }
}
