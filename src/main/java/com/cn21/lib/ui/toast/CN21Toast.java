/*
 * Shows short custom toast messages by adding an inflated view straight to the WindowManager as a
 * TYPE_TOAST window, either centred or near the bottom. Each static show method first hides the
 * toast in sCurrentToast. It then builds a new TN, whose view comes from ViewFactory in one of
 * three styles, stores it as sCurrentToast and calls show. TN does all window work on the main
 * looper through one shared Handler. Its show posts a task that adds the view and schedules its
 * removal after HIDE_DELAY; its hide cancels this TN's pending tasks and posts an immediate
 * removal. Removing the view runs the optional ICompletion callback.
 */
package com.cn21.lib.ui.toast;

import android.app.Application;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.cn21.lib.R;
import com.cn21.lib.log.AppUtils;
import com.cn21.lib.log.Logger;

import java.lang.ref.WeakReference;

public class CN21Toast {

    public interface ICompletion {
        void completion();
    }

    /**
     * Bottom offset in dp, converted by AppUtils.dp2px in getWindowParams; with bottom gravity,
     * the window's y offset counts up from the bottom edge.
     */
    static final int BOTTOM_Y = 70;

    /**
     * Milliseconds before the scheduled removal; for example, a toast shown at uptime 10000 is
     * removed at 12200.
     */
    static final int HIDE_DELAY = 2200;

    /**
     * Latest TN created by any show method; it is not cleared after its toast hides, so hideToast
     * may act on one that is already gone.
     */
    static TN sCurrentToast;

    /**
     * Harmless if the toast already hid: handleHide returns at once because its view was set to
     * null.
     */
    public static void hideToast(Context context) {
        if (sCurrentToast != null) {
            sCurrentToast.hide();
        }
    }

    public static void showToast(Context context, CharSequence message) {
        showToast(context, message, null);
    }

    /**
     * The show variants differ only in the view style and the isBottom flag they pass to TN.show.
     */
    public static void showToast(Context context, CharSequence message, ICompletion completion) {
        sCurrentToast = initNormalMessage(context, message);
        sCurrentToast.show(completion, false);
    }

    public static void showOKToast(Context context, CharSequence message) {
        showOKToast(context, message, null);
    }

    public static void showOKToast(Context context, CharSequence message, ICompletion completion) {
        sCurrentToast = initOkMessage(context, message);
        sCurrentToast.show(completion, false);
    }

    public static void showFailedToast(Context context, CharSequence message) {
        showFailedToast(context, message, null);
    }

    public static void showFailedToast(Context context, CharSequence message, ICompletion completion) {
        sCurrentToast = initFailMessage(context, message);
        sCurrentToast.show(completion, false);
    }

    public static void showBottomToast(Context context, CharSequence message) {
        showBottomToast(context, message, null);
    }

    public static void showBottomToast(Context context, CharSequence message, ICompletion completion) {
        sCurrentToast = initNormalMessage(context, message);
        sCurrentToast.show(completion, true);
    }

    public static void showBottomOKToast(Context context, CharSequence message) {
        showBottomOKToast(context, message, null);
    }

    public static void showBottomOKToast(Context context, CharSequence message, ICompletion completion) {
        sCurrentToast = initOkMessage(context, message);
        sCurrentToast.show(completion, true);
    }

    public static void showBottomFailedToast(Context context, CharSequence message) {
        showBottomFailedToast(context, message, null);
    }

    public static void showBottomFailedToast(Context context, CharSequence message, ICompletion completion) {
        sCurrentToast = initFailMessage(context, message);
        sCurrentToast.show(completion, true);
    }

    private static TN initNormalMessage(Context context, CharSequence message) {
        // The old toast's removal is posted before the new toast's show task, so it runs first on
        // the main looper.
        if (sCurrentToast != null) {
            sCurrentToast.hide();
        }
        TN tn = new TN(context);
        tn.mToastView = ViewFactory.createView(context, message, ViewFactory.NORMAL_MESSGE);
        return tn;
    }

    private static TN initOkMessage(Context context, CharSequence message) {
        if (sCurrentToast != null) {
            sCurrentToast.hide();
        }
        TN tn = new TN(context);
        tn.mToastView = ViewFactory.createView(context, message, ViewFactory.OK_MESSGE);
        return tn;
    }

    private static TN initFailMessage(Context context, CharSequence message) {
        if (sCurrentToast != null) {
            sCurrentToast.hide();
        }
        TN tn = new TN(context);
        tn.mToastView = ViewFactory.createView(context, message, ViewFactory.FAILED_MESSGE);
        return tn;
    }

    private final static class ViewFactory {
        public static final int NORMAL_MESSGE = 1; // 普通信息
        public static final int OK_MESSGE = 2; // 已完成信息
        public static final int FAILED_MESSGE = 3; // 失败信息

        /**
         * Any type other than the three constants leaves v null, and null is returned;
         * TN.handleShow then adds nothing. An empty message hides the text, so an OK or failed
         * toast shows just its icon.
         */
        public static View createView(Context context, CharSequence message, int type) {
            LayoutInflater inflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = null;
            TextView txt = null;
            if (type == NORMAL_MESSGE) {
                v = inflate.inflate(R.layout.toast_small_layout, null);
                txt = (TextView) v.findViewById(R.id.small_toast_tv);
            } else if (type == OK_MESSGE) {
                v = inflate.inflate(R.layout.toast_medium_layout, null);
                ImageView iv = (ImageView) v.findViewById(R.id.medium_toast_iv);
                iv.setImageResource(R.mipmap.toast_ok);

                txt = (TextView) v.findViewById(R.id.medium_toast_tv);
            } else if (type == FAILED_MESSGE) {
                v = inflate.inflate(R.layout.toast_medium_layout, null);
                ImageView iv = (ImageView) v.findViewById(R.id.medium_toast_iv);
                iv.setImageResource(R.mipmap.toast_failed);

                txt = (TextView) v.findViewById(R.id.medium_toast_tv);
            }
            if (txt != null) {
                if (TextUtils.isEmpty(message)) {
                    txt.setVisibility(View.GONE);
                } else {
                    txt.setVisibility(View.VISIBLE);
                    txt.setText(message);
                }
            }
            return v;
        }
    }


    static class TN {
        /**
         * Shared by every TN and bound to the main looper, so the posted tasks run on the main
         * thread whatever thread calls show or hide.
         */
        private static Handler mHandler;

        /**
         * Keeps only an application context, weakly; ViewFactory still inflates the view with the
         * caller's context.
         */
        private WeakReference<Context> mContextReference;

        private WindowManager mWM;
        private View mToastView;
        private ICompletion mCallback;
        /**
         * Per instance and false in each new TN; the static methods never call show twice on one
         * TN, so the check in show matters only to direct callers.
         */
        private boolean mShowing = false;


        TN(Context context) {
            if (mHandler == null) {
                mHandler = new Handler(Looper.getMainLooper());
            }

            if (context instanceof Application) {
                mContextReference = new WeakReference<Context>(context);
            } else {
                mContextReference = new WeakReference<Context>(context.getApplicationContext());
            }
        }

        /**
         * NOT_FOCUSABLE and NOT_TOUCHABLE let input pass to the app underneath; KEEP_SCREEN_ON
         * holds the screen on while the toast is up.
         */
        private WindowManager.LayoutParams getWindowParams(Context context, boolean isBottom) {
            WindowManager.LayoutParams mParams = new WindowManager.LayoutParams();
            mParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            mParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            mParams.format = PixelFormat.TRANSLUCENT;
            mParams.windowAnimations = R.style.toast_animation_style;
            mParams.type = WindowManager.LayoutParams.TYPE_TOAST;
            mParams.setTitle("Toast");
            mParams.gravity = Gravity.CENTER;
            mParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;

            if (isBottom) {
                mParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
                mParams.y = AppUtils.dp2px(context.getResources(), BOTTOM_Y);
            }

            return mParams;
        }

        public void show(final ICompletion callback, final boolean isBottom) {
            // Using this TN as the token lets hide() cancel the show task if it has not run yet.
            mHandler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    // Clears every pending task on the shared handler, whichever TN posted it,
                    // including earlier auto-hide timers.
                    mHandler.removeCallbacksAndMessages(null);
                    if (mShowing) {
                        handleHide();
                    }
                    handleShow(isBottom);
                    // Set after handleShow; if handleShow skipped the view because the context was
                    // gone or the view was null, handleHide later returns early and this callback
                    // is never called.
                    mCallback = callback;
                    mHandler.postAtTime(new Runnable() {
                        @Override
                        public void run() {
                            handleHide();
                        }
                    }, TN.this, SystemClock.uptimeMillis() + HIDE_DELAY);
                }
            }, this, SystemClock.uptimeMillis());
        }

        public void hide() {
            // Removes only the tasks tokened with this TN, then posts an untokened handleHide.
            mHandler.removeCallbacksAndMessages(this);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    handleHide();
                }
            });
        }

        private void handleShow(boolean isBottom) {
            try {
                // The weak reference can be cleared, in which case nothing is shown and mWM stays
                // null.
                Context context = mContextReference.get();
                if (context != null) {
                    if (mToastView == null) {
                        return;
                    }

                    // mWM is assigned before addView, so if addView throws, handleHide still
                    // clears the view and runs the callback.
                    mWM = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

                    mWM.addView(mToastView, getWindowParams(context, isBottom));
                    mShowing = true;
                }
            } catch (Exception bte) {
                Logger.logWithException("显示自定义Toast失败", bte);
            }
        }

        private void handleHide() {
            try {
                if (mToastView == null) {
                    return;
                }
                if (mWM == null) {
                    return;
                }
                // The parent check skips removeView for a view that was never attached, for
                // example after addView failed.
                if (mToastView.getParent() != null) {
                    mWM.removeView(mToastView);
                }
                // With the view cleared, a second handleHide (timer plus explicit hide) returns at
                // the first check, so completion runs at most once per TN.
                mToastView = null;
                mWM = null;

                if (mCallback != null) {
                    mCallback.completion();
                }
            } catch (Exception ex) {
                Logger.logWithException("隐藏自定义Toast失败", ex);
            } finally {
                // Runs even on an early return or an exception, so a failed removal does not leave
                // the TN marked as showing.
                mShowing = false;
            }
        }
    }
}
