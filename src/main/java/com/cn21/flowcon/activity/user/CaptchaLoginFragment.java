/*
 * Runs the captcha login screen inside LoginActivity: the user types a mobile number, requests a
 * code and logs in with the 6-digit code received. The send button checks the number and fires a
 * CaptchaRequest. Its callbacks report the result and, on success, start a 60-second countdown
 * that keeps sending disabled. Text watchers on both inputs toggle the clear icons and enable
 * login only while checkLoginAble passes. A login tap disables the button and hands both values to
 * the host's requestLoginByCaptcha; the host re-enables it through notifyLoginResult.
 */
package com.cn21.flowcon.activity.user;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cn21.flowcon.R;
import com.cn21.flowcon.activity.FCBaseFragment;
import com.cn21.flowcon.util.EventTracker;
import com.cn21.flowcon.net.CaptchaRequest;
import com.cn21.flowcon.net.NetworkController;
import com.cn21.lib.util.CommonUtil;
import com.cn21.lib.util.Logger;
import com.cn21.lib.ui.toast.CN21Toast;

/**
 * 验证码登录界面
 */
public class CaptchaLoginFragment extends FCBaseFragment<LoginActivity> {

    /**
     * Argument key for a mobile number that initData copies into the mobile field when present.
     */
    public static final String ARG_LAST_MOBILE = "arg_last_mobile";
    /**
     * Error code that onFailure maps to the local wrong-mobile message instead of showing the
     * server's message.
     */
    private final int ERR_MOBILE = 10003;

    /**
     * Created in initVariable; the send button's click handler uses it, so initVariable must have
     * run before a send can be tapped.
     */
    private CaptchaRequest mCaptchaRequest;
    private EditText mMobileInput;
    private EditText mCaptchaInput;
    private ImageView mMobileClearView;
    private ImageView mCaptchaClearView;
    private TextView mSendView;
    private TextView mLoginButton;

    //倒计时间 s
    private int mCountdown = 0;


    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container) {
        View convertView = inflater.inflate(R.layout.captcha_login_fragment, null);

        //绑定协议部分
        TextView agreementTv = (TextView) convertView.findViewById(R.id.captcha_login_agreement_tv);
        agreementTv.setText(getAgreementInstruction());
        // Without LinkMovementMethod the ClickableSpan in the agreement text would not receive
        // taps.
        agreementTv.setMovementMethod(LinkMovementMethod.getInstance());
        //手机号部分
        mMobileClearView = (ImageView) convertView.findViewById(R.id.login_mobile_clear_iv);
        mMobileClearView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing fires the mobile watcher, which hides this icon again and disables
                // login.
                mMobileInput.getText().clear();
            }
        });
        //验证码部分
        mCaptchaClearView = (ImageView) convertView.findViewById(R.id.login_captcha_clear_iv);
        mCaptchaClearView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCaptchaInput.getText().clear();
            }
        });
        // The watchers below read mLoginButton, which is only assigned near the end of this
        // method, so neither field may change text before initView returns.
        mMobileInput = (EditText) convertView.findViewById(R.id.login_mobile_input_et);
        mMobileInput.clearFocus();
        mCaptchaInput = (EditText) convertView.findViewById(R.id.login_captcha_input_et);
        mCaptchaInput.clearFocus();
        //验证码长度限定
        mCaptchaInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});

        mMobileInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Keeps the clear icon visible only while there is text; INVISIBLE keeps its
                // layout space, so the row does not shift.
                if (!TextUtils.isEmpty(s.toString())) {
                    mMobileClearView.setVisibility(View.VISIBLE);
                } else {
                    mMobileClearView.setVisibility(View.INVISIBLE);
                }

                // Re-evaluated from both fields on every edit, since a change to either one can
                // make the pair valid or invalid.
                mLoginButton.setEnabled(checkLoginAble(mMobileInput.getText().toString(), mCaptchaInput.getText().toString()));
            }
        });
        mCaptchaInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!TextUtils.isEmpty(s.toString())) {
                    mCaptchaClearView.setVisibility(View.VISIBLE);
                } else {
                    mCaptchaClearView.setVisibility(View.INVISIBLE);
                }

                mLoginButton.setEnabled(checkLoginAble(mMobileInput.getText().toString(), mCaptchaInput.getText().toString()));
            }
        });

        //发送验证码按钮
        mSendView = (TextView) convertView.findViewById(R.id.login_captcha_send_tv);
        mSendView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //校验手机号码格式 发送验证码
                String mobile = mMobileInput.getText().toString();
                if (TextUtils.isEmpty(mobile)) {
                    // Empty input and a malformed number get separate messages; neither sends a
                    // request.
                    CN21Toast.showFailedToast(getContext(), getString(R.string.login_mobile_null_text));
                } else if (CommonUtil.isMobile(mobile)) {
                    // Disabled before the request so repeated taps cannot send again; it comes
                    // back in onFailure or when the countdown reaches zero.
                    mSendView.setEnabled(false);
                    showLoadingToast(getString(R.string.login_captcha_send_waiting_text));
                    
                    mCaptchaRequest.sendCaptcha(mobile);
                } else {
                    CN21Toast.showFailedToast(getContext(), getString(R.string.login_mobile_wrong_text));
                }
            }
        });

        //提交部分
        mLoginButton = (TextView) convertView.findViewById(R.id.login_login_btn);
        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stays disabled until the host calls notifyLoginResult, which enables it again
                // only if the inputs still qualify.
                mLoginButton.setEnabled(false);
                mHostActivity.requestLoginByCaptcha(mMobileInput.getText().toString(), mCaptchaInput.getText().toString());
                EventTracker.track(getContext(), "login");
            }
        });

        return convertView;
    }

    @Override
    protected void initVariable(Bundle savedInstanceState) {
        mCaptchaRequest = new CaptchaRequest(mHostActivity) {
            @Override
            public void onSuccess(Void data) {
                // The success status, focus move and keyboard appear only once the loading toast
                // is dismissed, so they do not overlap it.
                hideLoadingToast(1300, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        //发送成功 弹出状态对话框 获取焦点
                        showStatusToast(true, getString(R.string.login_captcha_send_success_text));

                        mCaptchaInput.requestFocus();
                        CommonUtil.showSoftInput(mCaptchaInput);//自动弹出软键盘
                    }
                });

                // The countdown starts immediately rather than after the dismiss, so the send
                // label changes while the loading toast is still fading.
                mCountdown = 60;
                changeCaptchaLabel(mCountdown);
            }

            @Override
            public void onFailure(final int errorCode, final String errorMessage) {
                // Re-enabled at once so the user can retry; a failure starts no countdown.
                mSendView.setEnabled(true);

                hideLoadingToast(1300, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Maps -2 to the network-failure message and ERR_MOBILE to the
                        // wrong-mobile message; any other code shows the server-supplied text.
                        if (errorCode == -2) {
                            //网络不给力
                            showStatusToast(false, getString(R.string.login_captcha_network_fail_text));
                        } else if (errorCode == ERR_MOBILE) {
                            showStatusToast(false, getString(R.string.login_mobile_wrong_text));
                        } else {
                            //其他错误
                            showStatusToast(false, errorMessage);
                        }
                    }
                });
            }
        };
    }

    @Override
    protected void initData() {
        mHostActivity.setTitle(R.string.login_captcha_toolbar_text);
        Bundle args = getArguments();
        // With no arguments or no stored number the field stays empty; setText fires the mobile
        // watcher, so the clear icon and login state follow the prefilled value.
        if (args != null) {
            String lastMobile = args.getString(ARG_LAST_MOBILE);
            if (lastMobile != null) {
                mMobileInput.setText(lastMobile);
            }
        }
    }

    /**
     * 检测是否有登录资格，手机号格式正确，且验证码长度为6
     *
     * @param inputMobile  输入的手机号
     * @param inputCaptcha 输入的验证码
     * @return 是否满足登录条件
     */
    private boolean checkLoginAble(String inputMobile, String inputCaptcha) {
        // Both conditions must hold: for example, a valid number with the code "12345" (5
        // characters) returns false.
        return CommonUtil.isMobile(inputMobile)
                && !TextUtils.isEmpty(inputCaptcha)
                && inputCaptcha.length() == 6;
    }

    /**
     * 改变验证码发送状态
     *
     * @param count 倒计时剩余时间
     */
    private void changeCaptchaLabel(int count) {
        // Each tick reschedules itself whether or not the fragment is shown; the wait text is only
        // refreshed while it is shown, and the send text and button always return at zero.
        if (count > 0) {
            if (isShowed()) {
                mSendView.setText(getString(R.string.login_captcha_wait_text, count));
            }
            // The decremented value is kept in the field so the posted task reads it: a start of
            // 60 shows 60 and stores 59, and after 60 one-second ticks a call with 0 restores the
            // send label.
            mCountdown = count - 1;

            postRunning(new Runnable() {
                @Override
                public void run() {
                    changeCaptchaLabel(mCountdown);
                }
            }, 1000);
        } else {
            mSendView.setText(getString(R.string.login_captcha_send_text));
            mSendView.setEnabled(true);
        }
    }

    /**
     * Called by the host after a login attempt; the result values are not used, and the button's
     * state depends only on the current inputs.
     */
    protected void notifyLoginResult(int resultCode, String errorMessage) {
        //根据输入判断是否可点击
        mLoginButton.setEnabled(checkLoginAble(mMobileInput.getText().toString(), mCaptchaInput.getText().toString()));
    }

    /**
     * 获取用户绑定协议说明
     *
     * @return 协议说明
     */
    private Spannable getAgreementInstruction() {
        String part1 = getString(R.string.login_captcha_protocal_part1_text);
        String part2 = getString(R.string.login_captcha_protocal_part2_text);
        // Only part2 is clickable. The span runs from the end of part1 to the end of the whole
        // string: with a part1 of 4 characters and a part2 of 6, it covers [4, 10).
        SpannableString agreementString = new SpannableString(part1 + part2);

        agreementString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Logger.log("点击跳转流量控协议");
                // The agreement page address is the NetworkController base URL plus a fixed path,
                // so it follows whichever server that controller is set to.
                mHostActivity.gotoAgreement(NetworkController.getInstance(getContext()).getBaseUrl() + "/jsp/mine/agreement.jsp");
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // The theme color and the underline apply only to the span range, setting the link
                // apart from the plain part1 text.
                ds.setColor(getResources().getColor(R.color.app_theme_color));
                ds.setUnderlineText(true);
            }
        }, part1.length(), (part1 + part2).length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        return agreementString;
    }
}
