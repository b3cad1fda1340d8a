package com.cn21.ued.apm;

import com.cn21.ued.apm.constants.UedApplicaionData;
import com.cn21.ued.apm.util.StringUtils;

public class Agent {

	/** The id sent in the X-UxApm-ID header: "apmid;sid", null before the device has an APM id. */
	public static String getCrossProcessId() {
		return StringUtils.isBlank(UedApplicaionData.apmid) ? null
				: UedApplicaionData.apmid + ";" + UedApplicaionData.sid;
	}
}
