package com.meltafen;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Not a test: the app's start under Robolectric for run-app.sh. Android has created SDKApp (its
 * start-up fetches the config); the launcher activity is then started as Android starts it, and
 * what its Content box shows is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppMain {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        SdkTestBase.waitForConfig();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        SdkTestBase.waitFor("the app info", () -> SdkTestBase.content((com.meltafen.view.ControlActivity) activity).contains("versionCode"));
        System.out.println("==== " + launcher.getSimpleName() + " Content ====");
        System.out.println(SdkTestBase.content((com.meltafen.view.ControlActivity) activity).replace("\r\n", "\n"));
        ShadowLog.getLogs().stream().filter(log -> log.msg.contains("异常订单"))
                .forEach(log -> System.out.println("==== " + log.tag + ": " + log.msg));
    }
}
