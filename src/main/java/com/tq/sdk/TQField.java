/*
 * Holds shared string constants: a log tag, the package name whose installation TQHelper checks,
 * and the key names used as header or parameter names when building signed requests and payment
 * data.
 */
package com.tq.sdk;

public class TQField {

    public static final String TAG = "TQSDK";

    public static final String PACKAGE_ALIPAY = "com.alipay.android.app";


    /**
     * 用户id
     */
    public static final String KEY_UID = "uid";

    /**
     * 产生CHECKCODE的键
     */
    public static final String KEY_CHECKCODE = "check_code";

    /**
     * appid
     */
    public static final String KEY_APPID = "appid";



    public static final String KEY_APP_PAY_KEY = "app_pay_key";

    public static final String KEY_SUBJECT = "subject";

    public static final String KEY_TOTAL_FEE = "total_fee";

    public static final String KEY_BODY = "body";

    public static final String KEY_AMOUNT = "amount";

    public static final String KEY_CONTENT = "content";
}
