/*
 * Drives a retried step by polling a shared status on the main looper every 100 ms. Start resets
 * the count and calls Run, which raises the count, sets the status to 0 and fires the Continue
 * listener that starts the work. The work then sets handler_Status from any thread; mWatch keeps
 * rescheduling itself while it is 0, then fires Finish, or fires Error and either retries or stops
 * at the limit.
 */
package com.meltafen.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * 流程监控：每次尝试触发 Continue 事件，然后在主线程上观察 handler_Status。
 * 0=进行中，1=本次失败（触发 Error 事件后进行下一次尝试），2=完成（触发 Finish 事件）。
 * 尝试次数超过构造时给定的次数后触发 Orther 事件并停止。
 */
public class ProcessMonitor {
    private static final long WATCH_INTERVAL = 100;

    /**
     * Volatile so a status written on a worker thread is seen by the main-thread poll.
     */
    public volatile int handler_Status = 0;
    public volatile int handler_RunCount = 0;

    private final int mMaxRunCount;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private OnMonitorError_Event mErrorEvent;
    private OnMonitorFinish_Event mFinishEvent;
    private OnMonitorContinue_Event mContinueEvent;
    private OnMonitorOrther_Event mOrtherEvent;

    public ProcessMonitor(int maxRunCount) {
        this.mMaxRunCount = maxRunCount;
    }

    public void setMonitorError_EventListener(OnMonitorError_Event event) {
        this.mErrorEvent = event;
    }

    public void setMonitorFinish_EventListener(OnMonitorFinish_Event event) {
        this.mFinishEvent = event;
    }

    public void setMonitorContinue_EventListener(OnMonitorContinue_Event event) {
        this.mContinueEvent = event;
    }

    public void setMonitorOrther_EventListener(OnMonitorOrther_Event event) {
        this.mOrtherEvent = event;
    }

    public void Start() {
        handler_RunCount = 0;
        Run();
    }

    private void Run() {
        handler_RunCount++;
        // Reset before Continue fires, so a status that the listener sets synchronously is not
        // overwritten.
        handler_Status = 0;
        if (mContinueEvent != null)
            mContinueEvent.run();
        // The first check happens 100 ms after the attempt starts, not immediately.
        mHandler.postDelayed(mWatch, WATCH_INTERVAL);
    }

    private final Runnable mWatch = new Runnable() {
        @Override
        public void run() {
            switch (handler_Status) {
                case 0:
                    mHandler.postDelayed(this, WATCH_INTERVAL);
                    break;
                case 2:
                    if (mFinishEvent != null)
                        mFinishEvent.run();
                    break;
                // Any status other than 0 or 2 counts as a failed attempt.
                default:
                    if (mErrorEvent != null)
                        mErrorEvent.run();
                    // With a limit of 3, attempts 1 to 3 each fire Error, and after the third
                    // Orther(3) fires and no fourth attempt starts; a limit of 0 or 1 allows a
                    // single attempt.
                    if (handler_RunCount >= mMaxRunCount) {
                        if (mOrtherEvent != null)
                            mOrtherEvent.run(handler_RunCount);
                        break;
                    }
                    Run();
            }
        }
    };

    public interface OnMonitorError_Event {
        void run();
    }

    public interface OnMonitorFinish_Event {
        void run();
    }

    public interface OnMonitorContinue_Event {
        void run();
    }

    public interface OnMonitorOrther_Event {
        void run(long runCount);
    }
}
