/*
 * About screen: shows the app name with its version and three menu rows, for a WeChat public
 * account, the user agreement and a replay of the guide. Each row reuses a shared menu layout, so
 * initView reaches its label and divider views through the row's own findViewById. onClick
 * dispatches by view id: the agreement opens WebViewActivity on a server page, the guide opens
 * GuideActivity flagged as coming from here, and the WeChat row copies the account name and offers
 * to launch WeChat. Each click also records an analytics event.
 */
package com.cn21.flowcon.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.cn21.flowcon.R;
import com.cn21.flowcon.activity.FCBaseActivity;
import com.cn21.flowcon.activity.main.WebViewActivity;
import com.cn21.flowcon.activity.splash.GuideActivity;
import com.cn21.flowcon.callback.LifecycleListener;
import com.cn21.flowcon.net.NetworkController;
import com.cn21.flowcon.util.AnalyticsHelper;
import com.cn21.lib.log.AppUtils;
import com.cn21.lib.log.Logger;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class AboutActivity extends FCBaseActivity implements View.OnClickListener {

	@Override
	protected void initView() {
		setContentView(R.layout.about_activity);
		setTitle(R.string.setting_about_title_text);

		final TextView mLogoTextView = (TextView) findViewById(R.id.about_logo_text);

		final StringBuilder stringBuilder = new StringBuilder();
		// Builds the label as the app_name string, then " v", then the version name that AppUtils
		// reads for this app.
		stringBuilder.append(getResources().getString(R.string.app_name)).append(" v").append(AppUtils.getVersionName(this));
        final String logoText = stringBuilder.toString();
		mLogoTextView.setText(logoText);

		final View mItemUserAgreement = findViewById(R.id.itemUserAgreement);
		final View mItemGuide = findViewById(R.id.itemGuide);
		final View mItemWx = findViewById(R.id.itemWxPublic);

        // Looking up through mItemWx keeps the lookup inside that row, since the shared ids repeat
        // in every row.
        mItemWx.findViewById(R.id.common_menu_top_line).setVisibility(View.VISIBLE);
        mItemWx.findViewById(R.id.common_menu_bottom_line).setVisibility(View.VISIBLE);
        final TextView menuName = (TextView) mItemWx.findViewById(R.id.common_menu_name_tv);
        menuName.setText(R.string.about_wx_publlic);

        final TextView wxPublicSignalTv = (TextView) findViewById(R.id.common_menu_right_tv);
        wxPublicSignalTv.setText(getString(R.string.wx_public_signal));

        mItemUserAgreement.findViewById(R.id.common_menu_top_line).setVisibility(View.VISIBLE);
        mItemUserAgreement.findViewById(R.id.common_menu_bottom_line).setVisibility(View.VISIBLE);
        final TextView userAgreementName = (TextView) mItemUserAgreement.findViewById(R.id.common_menu_name_tv);
        userAgreementName.setText(R.string.about_user_agreement);

        mItemGuide.findViewById(R.id.common_menu_top_line).setVisibility(View.VISIBLE);
        mItemGuide.findViewById(R.id.common_menu_bottom_line).setVisibility(View.VISIBLE);
        final TextView guideName = (TextView) mItemGuide.findViewById(R.id.common_menu_name_tv);
        guideName.setText(R.string.about_welcome);

        mItemWx.setOnClickListener(this);
        mItemUserAgreement.setOnClickListener(this);
        mItemGuide.setOnClickListener(this);
	}

	@Override
	protected void initVariable(final Bundle savedInstanceState) {}

	@Override
	protected void initData() {}

	@Override
	public void onClick(final View v) {
		final int id = v.getId();
		// The intent and bundle are built on every click, but only the agreement and guide
		// branches fill and send them.
		final Intent i = new Intent();
		final Bundle bundle = new Bundle();
		switch (id) {
			case R.id.itemWxPublic : {
				wxPublicHandle();
				AnalyticsHelper.trackEvent(this, "My_wechat");
				break;
			}
			case R.id.itemUserAgreement : {
				final StringBuilder stringBuilder = new StringBuilder();
				// The agreement page sits under the server base URL from NetworkController and is
				// handed to WebViewActivity as "WEB_URL".
				stringBuilder.append(NetworkController.getInstance(mFCContext).getBaseUrl()).append("/jsp/mine/agreement.jsp");
				final String url = stringBuilder.toString();
				bundle.putString("WEB_URL", url);
				i.putExtras(bundle);
				i.setClass(this, WebViewActivity.class);
				startActivity(i);
				AnalyticsHelper.trackEvent(this, "My_agreement");
				break;
			}
			case R.id.itemGuide : {
				// Makes GuideActivity simply finish on exit rather than start MainActivity again.
				bundle.putBoolean("intent_from_about", true);
				i.putExtras(bundle);
				i.setClass(this, GuideActivity.class);
				startActivity(i);
				AnalyticsHelper.trackEvent(this, "My_welcome");
				break;
			}
			default :
				break;
		}
	}

	/**
	 * 微信公众号操作：先将公众号拷贝到剪切板，再提示是否打开微信
	 */
	private void wxPublicHandle() {
        // Copying happens before the dialog, so the account name is on the clipboard whichever
        // choice the user makes.
        AppUtils.copyToClipboard(this, getString(R.string.wx_public_signal));
        showConfirm(getString(R.string.default_dialog_title_text)
                , getString(R.string.wx_copy_message)
                , getString(R.string.default_dialog_confirm_text), getString(R.string.launch_wx), new LifecycleListener() {
                    @Override
                    public void onStart() {
                        try {
                            final IWXAPI api = WXAPIFactory.createWXAPI(AboutActivity.this, null);
                            // Both checks must pass, WeChat installed and supporting the SDK API;
                            // otherwise a long toast with the uninstalled message is shown.
                            if (api.isWXAppInstalled() && api.isWXAppSupportAPI()) {
                                api.openWXApp();
                            } else {
                                showToast(getString(R.string.wx_uninstalled), Toast.LENGTH_LONG);
                            }
                        } catch (final Exception e) {
                            // An exception from the SDK goes to Logger.ignoreException and the
                            // screen carries on.
                            Logger.ignoreException(e);
                        }
                    }

                    @Override
                    public void onStop() {

                    }

                    @Override
                    public void onDestroy() {

                    }
                });

    }
}
