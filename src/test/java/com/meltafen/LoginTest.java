package com.meltafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.EditText;

import com.meltafen.view.ControlActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends SdkTestBase {

    @Test
    public void registeredAccountLogsIn() {
        waitForConfig();
        ControlActivity activity = startControlActivity();
        activity.findViewById(Res.Id(activity, "btnGMLogin")).performClick();
        Dialog login = ShadowDialog.getLatestDialog();
        view(login, "txtregister").performClick();
        Dialog reg = ShadowDialog.getLatestDialog();
        String name = "u" + System.currentTimeMillis();
        ((EditText) view(reg, "txtusername")).setText(name);
        ((EditText) view(reg, "txtpassword")).setText("secret1");
        ((EditText) view(reg, "txtpassword1")).setText("secret1");
        ((CheckBox) view(reg, "cbAgree")).setChecked(true);
        List<String> logins = new ArrayList<>();
        view(reg, "btnRegister").performClick();
        waitFor("the login", () -> !AppData.init().get("UserKey").isEmpty());
        Map<String, String> user = new com.meltafen.utils.UsersModel(activity).getCurrentLogin("");
        assertEquals(name, user.get("UserName"));
        assertTrue(!login.isShowing());
    }
}
