/*
 * Static helpers around a native library loaded when the class initializes. generatorCheckCode
 * joins non-empty name=value pairs with & and passes that string to the native signer. The app id
 * also comes from native code. Two other helpers check whether a package is installed and split a
 * payment response string into its status and result parts.
 */
package com.tq.sdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.tq.sdk.data.AlixPayResponse;

import java.util.List;

import org.apache.http.NameValuePair;

public class TQHelper {

    /**
     * StringBuilder.append writes a null argument as the text "null".
     */
    static String mergeString(String str1, String str2) {
        StringBuilder sb = new StringBuilder();
        sb.append(str1).append(str2);
        return sb.toString();
    }

    static boolean checkAlipayInstalled(Context context) {
        boolean isAlipayClientInstalled = false;
        try {
            PackageManager packageManager = context.getPackageManager();
            // getPackageInfo throws when the package is absent; the catch then leaves the result
            // false.
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    TQField.PACKAGE_ALIPAY, 0);
            isAlipayClientInstalled = packageInfo != null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isAlipayClientInstalled;
    }

    /**
     * Each field is parsed in its own try block, so a failure on one still lets the other be read.
     * Example: "resultStatus={A};result={B}" gives resultStatus "A" and result "B".
     */
    static AlixPayResponse parseToAlixPayResponse(
            final String response) {
        final AlixPayResponse alixPayResp = new AlixPayResponse();
        try {
            final String prefix = "resultStatus={";
            int beginIndex = response.indexOf(prefix);
            beginIndex += prefix.length();
            // The status ends at "};" but the result ends at the next "}".
            int endIndex = response.indexOf("};", beginIndex);
            final String resultStatus = response.substring(beginIndex, endIndex);
            alixPayResp.resultStatus = resultStatus;
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            final String prefix = "result={";
            int beginIndex = response.indexOf(prefix);
            beginIndex += prefix.length();
            int endIndex = response.indexOf("}", beginIndex);
            final String result = response.substring(beginIndex, endIndex);
            alixPayResp.result = result;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return alixPayResp;
    }

    static final String generatorCheckCode(List<NameValuePair> params) {
        StringBuilder sb = new StringBuilder();
        int count = 0;
        for (NameValuePair nvp : params)
            if (!TextUtils.isEmpty(nvp.getValue()))// 空值不参与验证
            {
                // Counting only included pairs keeps skipped empty values from leaving extra
                // separators: appid=7, uid="", x=1 yields "appid=7&x=1".
                if (count > 0)
                    sb.append('&');
                sb.append(nvp.getName()).append('=').append(nvp.getValue());
                count++;
            }
        return generatorCheckCodeByNative(sb.toString());
    }

    static {
        // Runs at class initialization, before any native method can be called; a missing library
        // throws UnsatisfiedLinkError there.
        System.loadLibrary("tqjni");
    }

    /**
     * 生成request check_code
     */
    static native String generatorCheckCodeByNative(String src);

    /**
     * 取得appid
     */
    static native String getAppIdByNative();

}
