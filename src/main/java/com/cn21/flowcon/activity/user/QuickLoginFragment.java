/*
 * Runs the one-tap login screen inside LoginActivity: a mobile number and token arrive as fragment
 * arguments and go unchanged to the host's requestLoginByQuick when the login button is tapped.
 * That button stays disabled until the host calls notifyLoginResult. A second button asks the host
 * to switch to captcha login. The agreement text below contains two clickable links.
 */
package com.cn21.flowcon.activity.user;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cn21.flowcon.R;
import com.cn21.flowcon.activity.FCBaseFragment;
import com.cn21.flowcon.util.EventTracker;
import com.cn21.flowcon.net.NetworkController;

/**
 * 快速登录界面
 */
public class QuickLoginFragment extends FCBaseFragment<LoginActivity> {

    private TextView mLoginBtn;

    /**
     * Read from the arguments in initVariable; it stays null if there are no arguments or no such
     * key, and is then passed as null to the login request.
     */
    private String mQuickMobile;
    private String mQuickToken;

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container) {
        View convertView = inflater.inflate(R.layout.quick_login_fragment, null);

        //绑定协议部分
        TextView agreementTv = (TextView) convertView.findViewById(R.id.quick_login_agreement_tv);
        agreementTv.setText(getAgreementInstruction());
        agreementTv.setMovementMethod(LinkMovementMethod.getInstance());

        //登录按钮
        mLoginBtn = (TextView) convertView.findViewById(R.id.quick_login_btn);
        mLoginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled so that repeat taps cannot start a second request while one is pending.
                mLoginBtn.setEnabled(false);
                mHostActivity.requestLoginByQuick(mQuickMobile, mQuickToken);
                EventTracker.track(getContext(), "Oneclick_login");
            }
        });

        //切换验证码登录界面
        convertView.findViewById(R.id.quick_change_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHostActivity.changeCaptchaLogin();
                EventTracker.track(getContext(), "changelogin");
            }
        });

        return convertView;
    }

    @Override
    protected void initVariable(Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            mQuickMobile = args.getString("args_quick_mobile");
            mQuickToken = args.getString("args_quick_token");
        }
    }

    @Override
    protected void initData() {
        mHostActivity.setTitle(R.string.login_quick_toolbar_text);
    }

    protected void notifyLoginResult(int resultCode, String errorMessage) {
        //恢复可点击
        mLoginBtn.setEnabled(true);
    }

    /**
     * 获取用户绑定协议说明
     *
     * @return 协议说明
     */
    private Spannable getAgreementInstruction() {
        String part1 = getString(R.string.login_quick_protocal_part1_text);
        String part2 = getString(R.string.login_quick_protocal_part2_text);
        String part3 = getString(R.string.login_quick_protocal_part3_text);
        String part4 = getString(R.string.login_quick_protocal_part4_text);
        // part1 and part4 stay plain; part2 and part3 each get their own link. With lengths 3, 4,
        // 5 and 2, the spans cover [3, 7) and [7, 12).
        SpannableString agreementString = new SpannableString(part1 + part2 + part3 + part4);

        agreementString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Opens a fixed external agreement page, unlike the second link, which is built
                // from the app's own server address.
                mHostActivity.gotoAgreement("https://e.189.cn/help/agreement.do?hideTop=true&hideBottom=true");
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(getResources().getColor(R.color.app_theme_color));
                // Links here use only the theme color, with no underline, unlike the captcha
                // screen's underlined link.
                ds.setUnderlineText(false);
            }
        }, part1.length(), (part1 + part2).length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        agreementString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // The app's own agreement page, built from the NetworkController base URL in the
                // same way as on the captcha screen.
                mHostActivity.gotoAgreement(NetworkController.getInstance(getContext()).getBaseUrl() + "/jsp/mine/agreement.jsp");
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(getResources().getColor(R.color.app_theme_color));
                ds.setUnderlineText(false);
            }
        }, (part1 + part2).length(), (part1 + part2 + part3).length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        return agreementString;
    }
}
