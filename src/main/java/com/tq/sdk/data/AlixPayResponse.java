/*
 * Holds one payment response as two public strings, a status code and a result, next to named
 * constants for the status code strings and their meanings. toString shows both fields on one
 * line.
 */
package com.tq.sdk.data;

/**
 * 通用响应
 * 
 *
 */
public class AlixPayResponse {

	/**
	 * 1、普通的网络错误; 2）Mobile SDK错误; 3）wap网关的错误
	 */
	public static final String STATUS_SDKEXCEPTION = "3000";

	/**
	 * 4000、系统繁忙，请稍后再试。
	 */
	public static final String STATUS_SYSEXCEPTION = "4000";

	/**
	 * 4001	数据格式不正确
	 */
	public static final String STATUS_DATAFORMATERROR = "4001";

	/**
	 * 4003、该用户绑定的账户已被冻结
	 */
	public static final String STATUS_ACCOUNTFREEZE = "4003";

	/**
	 * 4004	解除绑定失败
	 */
	public static final String STATUS_RELIEVEBINDING = "4004";

	/**
	 * 4005、用户未绑定支付宝
	 */
	public static final String STATUS_UNBINDED = "4005";

	/**
	 * 4006	订单支付失败
	 */
	public static final String STATUS_ORDERFAIL = "4006";

	/**
	 * 4010、重新绑定账户
	 */
	public static final String STATUS_REBIND = "4010";

	/**
	 * 6000	支付服务正在进行升级操作。
	 */
	public static final String STATUS_SERVICEUPDATE = "6000";

	/**
	 * 6001	用户中途取消
	 */
	public static final String STATUS_CANCELPAYMENT = "6001";

	/**
	 * 6002	网络连接出错
	 */
	public static final String STATUS_NETWORKEXCEPTION = "6002";

	/**
	 * 9000	支付成功，交易满足自身条件已经执行成功
	 */
	public static final String STATUS_SUCCESS = "9000";

	/**
	 * Status code string. The constants above list its known values, for example 9000 for success
	 * or 6001 for a payment the user cancelled.
	 */
	public String resultStatus;

	public String result;

	/*
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// A null field prints as the text null, since StringBuffer.append writes null that way,
		// giving for example "resultStatus=null; ".
		StringBuffer sb = new StringBuffer();
		sb.append("AlixPayResponse: ");
		sb.append("resultStatus=").append(resultStatus).append("; ");
		sb.append("result=").append(result).append("; ");
		return sb.toString();
	}
}
