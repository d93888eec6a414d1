/*
 * Checks that the app's launcher intent opens ControlActivity, that its Content field shows the
 * start-up info lines, and that the start-up check of unfinished orders completes.
 */
package com.meltafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.meltafen.view.ControlActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends SdkTestBase {

    @Test
    public void launcherOpensControlActivityWithAppInfoAndOrderCheck() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(ControlActivity.class.getName(), launch.getComponent().getClassName());
        waitForConfig();

        // The activity is built from the real launch intent, as the launcher would start it.
        ControlActivity activity = Robolectric.buildActivity(ControlActivity.class, launch).setup().get();
        waitFor("the app info", () -> content(activity).contains("versionCode"));

        String text = content(activity);
        // The info text begins with a header line, followed by key=value lines ending in "\r\n";
        // UserKey, giftcode and promoCode are empty because no one has logged in.
        assertTrue(text, text.startsWith("初始化\n"));
        for (String line : new String[]{"PackName=com.meltafen\r\n", "fbs=", "\r\nUserKey=\r\n", "giftcode=\r\n",
                "promoCode=\r\n", "versionName=1.0.0\r\n", "versionCode=1\r\n", "GameId=1001\r\n", "Version=1\r\n"})
            assertTrue(line + " in " + text, text.contains(line));
        // The start-up's abnormal-order check logs this line under the Test tag when it finishes.
        assertTrue(ShadowLog.getLogsForTag("Test").stream().anyMatch(log -> log.msg.contains("异常订单检查完毕")));
    }
}
