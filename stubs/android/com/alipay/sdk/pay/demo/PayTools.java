// Stand-in for the Alipay payment SDK's PayTools (payment SDK, can't be had here): pay posts the result
// message (what 1) to the handler at once; the result is unpaid (6001, cancelled) unless a test called
// setPaid(true), then paid (9000).
package com.alipay.sdk.pay.demo;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

public class PayTools {

	// what of the pay result message
	private static final int SDK_PAY_FLAG = 1;

	private static boolean paid;

	private Handler handler;

	public PayTools(Activity activity, Handler handler) {
		this.handler = handler;
	}

	/** Whether the following payments succeed. */
	public static void setPaid(boolean isPaid) {
		paid = isPaid;
	}

	public void pay(String orderNo, String needMoney, String notifyUrl) {
		System.out.println("PayTools.pay orderNo:" + orderNo + " needMoney:" + needMoney + " notifyUrl:" + notifyUrl);
		String result;
		if (paid) {
			result = "resultStatus={9000};result={out_trade_no=\"" + orderNo + "\"&total_fee=\"" + needMoney
					+ "\"&success=\"true\"};memo={}";
		} else {
			result = "resultStatus={6001};result={};memo={用户中途取消}";
		}
		Message msg = handler.obtainMessage(SDK_PAY_FLAG, result);
		handler.sendMessage(msg);
	}
}
