/*
 * Lists the locally installed apps that LocalAppsTask returns, in one of two modes read from the
 * launching intent: order or bind. The mode picks the toolbar title and the message shown when any
 * row is tapped. initView builds the list and shade views, and initVariable, which needs mListView
 * from initView, reads the mode and attaches the adapter. initData shows a loading shade and
 * starts the task, whose callback either fills the adapter or shows an empty status.
 */
package com.cn21.flowcon.activity.order;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cn21.flowcon.R;
import com.cn21.flowcon.activity.FCBaseActivity;
import com.cn21.flowcon.adapter.NotSupportAppAdapter;
import com.cn21.flowcon.callback.CompletionCallback;
import com.cn21.flowcon.model.LocalAppEntity;
import com.cn21.flowcon.task.LocalAppsTask;
import com.cn21.flowcon.ui.FCShadeView;

import java.util.List;

public class NotSupportAppActivity extends FCBaseActivity {
	
	public final static int TYPE_ORDER = 0;
	public final static int TYPE_BIND = 1;
	
	/**
	 * Intent extra key holding TYPE_ORDER or TYPE_BIND; a missing extra falls back to TYPE_ORDER.
	 */
	public final static String INTENT_TYPE = "intent_type";
	
	private ListView mListView;
	private NotSupportAppAdapter mAdapter;
	private FCShadeView mShadeView;
	
	private LocalAppsTask mTask;
	
	private int mType = TYPE_ORDER;
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops a load started in initData that may still be running; mTask stays null if initData
		// never ran.
		if (mTask != null) {
			mTask.cancel(true);
		}
	}

	@Override
	protected void initView() {
		setContentView(R.layout.not_support_app_activity);
		mListView = (ListView) findViewById(R.id.not_support_app_content_lv);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// A type value other than the two constants shows no dialog at all.
				if (mType == TYPE_ORDER) {
					showConfirm(getString(R.string.not_support_order_toast_text), null);
				} else if (mType == TYPE_BIND) {
					showConfirm(getString(R.string.not_support_bind_toast_text), null);
				}
			}
		});
		mShadeView = (FCShadeView) findViewById(R.id.not_support_status_sv);
	}

	@Override
	protected void initVariable(Bundle savedInstanceState) {
		// An unknown value leaves the title unset and makes row taps do nothing.
		mType = getIntent().getIntExtra(INTENT_TYPE, TYPE_ORDER);
		if (mType == TYPE_ORDER) {
			//如果是订购业务，toolbar上显示不能订购；如果是绑定业务，toolbar上显示不支持绑定
			setTitle(R.string.not_support_order_toolbar_text);
		} else if (mType == TYPE_BIND) {
			setTitle(R.string.not_support_bind_toolbar_text);
		}
		mAdapter = new NotSupportAppAdapter(this);
		mListView.setAdapter(mAdapter);
	}

	@Override
	protected void initData() {
		mShadeView.showLoading(getString(R.string.loading_text));
		mTask = new LocalAppsTask(mFCContext, new CompletionCallback<List<LocalAppEntity>>() {

			@Override
			public void onComplete(List<LocalAppEntity> result, String errorString) {
				// A null result and an empty list both end in the empty status, and errorString is
				// not shown; the shade then stays over the list.
				if (result == null || result.isEmpty()) {
					mShadeView.showStatus(R.mipmap.status_empty_list, null, getString(R.string.not_support_empty_text));
					return;
				}
				mAdapter.setData(result);
				mShadeView.hide();
			}

			// Nothing happens on cancel, so the loading shade stays; the only cancel shown here is
			// issued from onDestroy.
			@Override
			public void onCancelled() {

			}
		});
		mTask.execute();
	}
}
