/*
 * Builds the signed headers and optional form body for an HTTP request through IMakeHttpRequest.
 * The constructor does all the work once: it adds uid and app id headers, sorts them together with
 * the params by name, and appends a check code computed from that sorted list. makeHttpHead copies
 * the headers onto a request, and also the params for GET. getHttpPost returns a form body only
 * for POST.
 */
package com.tq.sdk;

import com.android.comment.loader.IMakeHttpRequest;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;

public class MakeHttpRequest implements IMakeHttpRequest {

    private boolean mIsPost = false;
    private String mUserId = null;
    private List<NameValuePair> mHeaders = new ArrayList<NameValuePair>();
    /**
     * May be null or empty; both request paths and the check code treat that as having no params.
     */
    private List<NameValuePair> mParams = null;

    public MakeHttpRequest(String userId, boolean isPost,
            List<NameValuePair> params) {
        mIsPost = isPost;
        mUserId = userId;
        mParams = params;
        // Runs only here, so the check code covers the params as they are at construction.
        generatorHeadersAndParams();
    }

    private void generatorHeadersAndParams() {
        if (mHeaders == null)
            mHeaders = new ArrayList<NameValuePair>();

        mHeaders.add(new BasicNameValuePair(TQField.KEY_UID, mUserId));
        mHeaders.add(new BasicNameValuePair(TQField.KEY_APPID, TQHelper
                .getAppIdByNative()));

        // Works on a copy so that sorting does not reorder mHeaders, and so the check code is not
        // part of its own input.
        List<NameValuePair> list = new ArrayList<NameValuePair>(mHeaders);
        if (mParams != null && !mParams.isEmpty())
            list.addAll(mParams);
        // Orders by name with String.compareTo, e.g. uid, appid, amount becomes amount, appid,
        // uid; equal names keep their order because Collections.sort is stable.
        Collections.sort(list, new Comparator<NameValuePair>() {

            @Override
            public int compare(NameValuePair object1, NameValuePair object2) {
                return object1.getName().compareTo(object2.getName());
            }
        });
        String checkCode = TQHelper.generatorCheckCode(list);
        // Added last, so headers go out as uid, appid, check_code.
        mHeaders.add(new BasicNameValuePair(TQField.KEY_CHECKCODE, checkCode));

    }

    @Override
    public void makeHttpHead(HttpRequestBase httpRequest) {
        for (NameValuePair nvp : mHeaders)
            httpRequest.addHeader(nvp.getName(), nvp.getValue());

        // For GET requests the parameters are sent as headers
        if (!mIsPost && mParams != null && !mParams.isEmpty())
            for (NameValuePair nvp : mParams)
                httpRequest.addHeader(nvp.getName(), nvp.getValue());
    }

    @Override
    public HttpHost getProxy(String targetUrl) {
        // Gives no proxy for any target URL.
        return null;
    }

    @Override
    public HttpEntity getHttpPost() {
        UrlEncodedFormEntity formEntity = null;
        // Returns null for GET or when there are no params; an UnsupportedEncodingException is
        // printed and also leaves null.
        if (mIsPost && mParams != null && !mParams.isEmpty()) {
            try {
                formEntity = new UrlEncodedFormEntity(mParams, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return formEntity;
    }

}
