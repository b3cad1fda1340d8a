/*
 * Loads in the background the unsupported-app list cached per user by the bind and order tasks,
 * returning null when the application is gone.
 */
package com.cn21.flowcon.task;

import com.cn21.flowcon.FlowControlApplication;
import com.cn21.flowcon.callback.CompletionCallback;
import com.cn21.flowcon.model.LocalAppEntity;
import com.cn21.flowcon.util.FlowCache;

import java.util.List;

public class LocalAppsTask extends InstalledAppTask<List<LocalAppEntity>> {

	@Override
	protected List<LocalAppEntity> doInBackground(Void... os) {
		return loadLocalApps(os);
	}

	public LocalAppsTask(FlowControlApplication application, CompletionCallback callback) {
		super(application, callback);
	}

	protected List<LocalAppEntity> loadLocalApps(Void... params) {
		FlowControlApplication fc = getApp();
		if (fc == null) {
			return null;
		}
		// Cleared so the callback sees no error even if the cache returns null.
		errorMessage = null;
		return new FlowCache(fc).loadNotSupportApps(fc.getCurrentUser());
	}

}
