/*
 * Keeps one floating button for the current activity: init replaces the instance whenever a
 * different context is passed, and show builds the button on first use, adds it to the activity's
 * content frame, and afterwards only makes it visible. Clicking the button hides it and opens a
 * FloatMenuView.
 */
package com.meltafen.utils.module;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.meltafen.Res;
import com.meltafen.view.FloatMenuView;

/**
 * 悬浮球：当前界面上的一个悬浮按钮，点击后隐藏自己并打开悬浮菜单
 */
public class FloatMenuButton {
    /**
     * Holds the button of the last context passed to init.
     */
    private static FloatMenuButton instance;
    private final Context mContext;
    private Button mButton;

    private FloatMenuButton(Context context) {
        this.mContext = context;
    }

    /**
     * One button per activity: a new activity gets a new button.
     */
    public static FloatMenuButton init(Context context) {
        // Contexts are compared by identity, so any other context, even one of the same activity
        // class, gets a fresh instance.
        if (instance == null || instance.mContext != context)
            instance = new FloatMenuButton(context);
        return instance;
    }

    public void show() {
        // The button is built and attached only once per instance; later calls just make it
        // visible again.
        if (mButton == null) {
            mButton = new Button(mContext);
            mButton.setText("SDK");
            mButton.setBackgroundResource(Res.drawable(mContext, "sdk_icon_float"));
            mButton.setOnClickListener(view -> {
                // The button is hidden, not removed, so a later show() brings back the same
                // button.
                mButton.setVisibility(View.GONE);
                new FloatMenuView(mContext);
            });
            // The context must be an Activity; the cast throws ClassCastException otherwise.
            FrameLayout content = ((Activity) mContext).findViewById(android.R.id.content);
            // 160 by 160 pixels, placed at the start edge and vertically centered.
            content.addView(mButton, new FrameLayout.LayoutParams(160, 160, Gravity.START | Gravity.CENTER_VERTICAL));
        }
        mButton.setVisibility(View.VISIBLE);
    }
}
