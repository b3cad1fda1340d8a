/*
 * Serves as the base for fragments hosted by an FCBaseActivity. It reads its position from the
 * arguments, tracks whether its view currently exists and whether this is the first view creation,
 * and forwards loading-toast calls to the host while attached. It acts as a java.util.Observer
 * with an empty update for subclasses to fill, and holds back one toast message until the view
 * exists.
 */
package com.cn21.flowcon.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cn21.flowcon.R;
import com.cn21.flowcon.model.LoginToken;
import com.cn21.lib.activity.BaseFragment;
import com.cn21.lib.log.Logger;

import java.util.Observable;
import java.util.Observer;

/**
 * Description: 基本Fragment
 */
public abstract class FCBaseFragment<T extends FCBaseActivity> extends BaseFragment<T> implements Observer {
    protected static final String FRAGMENT_INDEX = "fragment_index";

    /**
     * Stays -1 until onCreate reads the arguments. Arguments that lack the key yield 0, which is
     * the Bundle default.
     */
    private int mPosition = -1;
    private boolean mShowed = false;
    private boolean mFirstTime = true;
    private CharSequence mLastToast;

    public static FCBaseFragment newFragment(Class<? extends FCBaseFragment> myClass, int position) {
        FCBaseFragment fragment = null;
        try {
            Bundle args = new Bundle();
            args.putInt(FRAGMENT_INDEX, position);
            // Reflection needs a public no-argument constructor. Any failure is logged and null is
            // returned, so callers must check for null.
            fragment = myClass.newInstance();
            fragment.setArguments(args);
        } catch (Exception e) {
            Logger.logWithException("初始化fragment失败", e);
            fragment = null;
        }
        return fragment;
    }

    public int getPosition() {
        return mPosition;
    }

    /**
     * 标记当前页，是否已经加载
     *
     * @return
     */
    public boolean isShowed() {
        return mShowed;
    }
    /**
     * 标记当前页，是否第一次加载
     *
     * @return
     */
    public boolean isFirstTime() {
        return mFirstTime;
    }

    public void registerDataSetObserver(Observable observable) {
        // The observable holds a reference to this fragment until unregisterDataSetObserver is
        // called.
        observable.addObserver(this);
    }

    public void unregisterDataSetObserver(Observable observable) {
        observable.deleteObserver(this);
    }

    @Override
    public void update(Observable observable, Object data) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.logDebug(getClass().getName() + " onCreate");
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            mPosition = bundle.getInt(FRAGMENT_INDEX);
        }
        // Set back to true on every onCreate. It is cleared in onDestroyView, so a later view
        // creation on the same instance sees false.
        mFirstTime = true;
    }

    @Override
    public void onDestroy() {
        Logger.logDebug(getClass().getName() + " onDestroy");
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.logDebug(getClass().getName() + " onCreateView");
        mShowed = true;
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        Logger.logDebug(getClass().getName() + " onDestroyView");
        super.onDestroyView();
        // Set false after the view is destroyed, so showLastToast keeps the buffered message until
        // onCreateView runs again.
        mShowed = false;
        mFirstTime = false;
    }

    public LoginToken getUser() {
        // Returns null when the fragment is not attached to a host.
        return mHostActivity==null?null:((FCBaseActivity)mHostActivity).getFlowControlApplication().getCurrentUser();
    }

    public void showLoadingToast() {
        showLoadingToast(getString(R.string.loading_text));
    }

    public void showLoadingToast(CharSequence message) {
        showLoadingToast(message, true);
    }

    public void showLoadingToast(CharSequence message, boolean cancelable) {
        // Does nothing when detached, so no toast appears and no error is raised.
        if (mHostActivity != null) {
            ((FCBaseActivity) mHostActivity).showLoadingToast(message, cancelable);
        }
    }

    public void hideLoadingToast() {
        hideLoadingToast(0, null);
    }

    public void hideLoadingToast(int leastShowTime, DialogInterface.OnDismissListener listener) {
        if (mHostActivity != null) {
            ((FCBaseActivity) mHostActivity).hideLoadingToast(leastShowTime, listener);
        }
    }

    /**
     * 缓存Toast信息，当界面可见时在处理
     * @param value
     */
    public void setLastNotToast(final CharSequence value) {
        // Only the latest message is kept, and each call overwrites the previous one.
        this.mLastToast = value;
    }

    /**
     * 显示缓存Toast
     */
    public void showLastToast() {
        // The message is shown only while the view exists, then cleared so it appears once.
        if (mShowed && !TextUtils.isEmpty(mLastToast)) {
            showToast(mLastToast);
            mLastToast = null;
        }
    }
}
