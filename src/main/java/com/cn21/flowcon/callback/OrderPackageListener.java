/*
 * Listener invoked with the order package entity the user tapped.
 */
package com.cn21.flowcon.callback;

import com.cn21.flowcon.model.OrderPackageEntity;

public interface OrderPackageListener {
	/**
	 * 点击可流量控制的订购项时
	 */
	void onOrderPackage(OrderPackageEntity orderPackage);
}
