/*
 * Help and feedback menu with four rows: a beginners tutorial and a help center opened as server
 * pages in WebViewActivity, a feedback screen opened through FlowUtils, and a QQ group row that
 * opens QQ's scanner. initView labels each shared-layout row and picks its divider lines, initData
 * fills the QQ group number from the loaded config, and onClick routes by view id after recording
 * an analytics event.
 */
package com.cn21.flowcon.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.cn21.flowcon.R;
import com.cn21.flowcon.activity.FCBaseActivity;
import com.cn21.flowcon.activity.main.WebViewActivity;
import com.cn21.flowcon.net.NetworkController;
import com.cn21.flowcon.util.AnalyticsHelper;
import com.cn21.flowcon.util.FlowUtils;
import com.cn21.flowcon.util.ShareHelper;

public class HelpFeedbackActivity extends FCBaseActivity implements View.OnClickListener {

	/**
	 * Kept as fields because initData sets the group text and the row visibility after initView
	 * has found the views.
	 */
	private View itemQQGroup;
	private TextView mQQTv;

	@Override
	protected void initView() {
		setContentView(R.layout.help_feedback_activity);
		setTitle(R.string.help_feedback);

		final View itemFreshMan = findViewById(R.id.fresh_man);				// 新手教程
		final View itemHelp = findViewById(R.id.help_center);				// 帮助中心
		final View itemFeedback = findViewById(R.id.user_feedback);			// 意见反馈
		itemQQGroup = findViewById(R.id.qq_group);

		itemFreshMan.setOnClickListener(this);
		itemHelp.setOnClickListener(this);
		itemFeedback.setOnClickListener(this);

		final TextView freshManNameTv = (TextView) itemFreshMan.findViewById(R.id.common_menu_name_tv);
		freshManNameTv.setText(R.string.fresh_man);
		// Rows show different divider views (top, short bottom, full bottom) so the first three
		// read as one block; the QQ row shows both its top and bottom lines.
		itemFreshMan.findViewById(R.id.common_menu_top_line).setVisibility(View.VISIBLE);
		itemFreshMan.findViewById(R.id.common_menu_short_bottom_line).setVisibility(View.VISIBLE);

		final TextView helpNameTv = (TextView) itemHelp.findViewById(R.id.common_menu_name_tv);
		helpNameTv.setText(R.string.help_center);
		itemHelp.findViewById(R.id.common_menu_short_bottom_line).setVisibility(View.VISIBLE);

		final TextView feedbackNameTv = (TextView) itemFeedback.findViewById(R.id.common_menu_name_tv);
		feedbackNameTv.setText(R.string.user_feedback);
		itemFeedback.findViewById(R.id.common_menu_bottom_line).setVisibility(View.VISIBLE);

		final TextView qqGroupTv = (TextView) itemQQGroup.findViewById(R.id.common_menu_name_tv);
		qqGroupTv.setText(R.string.order_detail_qq_text);
		itemQQGroup.findViewById(R.id.common_menu_top_line).setVisibility(View.VISIBLE);
		itemQQGroup.findViewById(R.id.common_menu_bottom_line).setVisibility(View.VISIBLE);

		// INVISIBLE rather than GONE keeps the right-hand slot's space; the group number is shown
		// in the extra text view instead.
		itemQQGroup.findViewById(R.id.common_menu_right_tv).setVisibility(View.INVISIBLE);
		mQQTv = (TextView) itemQQGroup.findViewById(R.id.common_menu_name_extra_tv);
		mQQTv.setVisibility(View.VISIBLE);
		itemQQGroup.setOnClickListener(this);
	}

	@Override
	protected void initVariable(final Bundle savedInstanceState) {

	}

	@Override
	protected void initData() {
		final String qqGroup = FlowUtils.loadConfig(this).getClientQQGroup();
		// The text is set before the check, so an empty group leaves the label blank and the row
		// invisible; INVISIBLE still reserves the row's space in the layout.
		mQQTv.setText(qqGroup);
		if (!TextUtils.isEmpty(qqGroup)) {
			itemQQGroup.setVisibility(View.VISIBLE);
		} else {
			itemQQGroup.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onClick(final View v) {

		final Intent i = new Intent();
		final Bundle bundle = new Bundle();
		// Declared final with no value: each case assigns them once, which Java allows because
		// only one branch runs per click.
		final StringBuilder stringBuilder;
		final String url;

		switch (v.getId()) {
			case R.id.fresh_man: {
				AnalyticsHelper.trackEvent(this, "My_fresh_man");
				
				stringBuilder = new StringBuilder();
				// Each page URL is the server base from NetworkController plus a fixed path,
				// handed over under "WEB_URL".
				stringBuilder.append(NetworkController.getInstance(mFCContext).getBaseUrl()).append("/jsp/mine/beginners.jsp");
				url = stringBuilder.toString();
				bundle.putString("WEB_URL", url);
				i.putExtras(bundle);
				i.setClass(this, WebViewActivity.class);
				startActivity(i);
				break;
			}

			case R.id.help_center: {
				AnalyticsHelper.trackEvent(this, "My_faq");
				
				stringBuilder = new StringBuilder();
				stringBuilder.append(NetworkController.getInstance(mFCContext).getBaseUrl()).append("/jsp/mine/faq_list.jsp");
				url = stringBuilder.toString();
				bundle.putString("WEB_URL", url);
				i.putExtras(bundle);
				i.setClass(this, WebViewActivity.class);
				startActivity(i);
				break;
			}

			case R.id.user_feedback: {
				AnalyticsHelper.trackEvent(this, "My_feedback");
				
				FlowUtils.openFeedback(this);
				break;
			}

			case R.id.qq_group: {
				AnalyticsHelper.trackEvent(this, "My_qq");
				
				// When openQqScan returns false, a long toast with the QQ uninstalled message is
				// shown.
				if (!ShareHelper.openQqScan(HelpFeedbackActivity.this)) {
					showToast(getString(R.string.qq_uninstalled), Toast.LENGTH_LONG);
				}
				break;
			}

			default: {
				break;
			}
		}
	}
}
