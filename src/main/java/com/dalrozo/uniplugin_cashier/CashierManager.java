/*
 * Keeps the payment state shared across the process in one lazily created instance. init stores
 * the config and copies out its context and TzPayImpl. launchPayment then opens the cashier screen
 * with order JSON and keeps the caller's callback. init must run first, or launchPayment throws. A
 * result string set later is stored, and its orderStatus field is rebroadcast locally under action
 * "callBack" through the stored context.
 */
package com.dalrozo.uniplugin_cashier;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

public class CashierManager {

    //返回信息
    private String tzCardPayForResult;

    //PaymentCallback为回调
    TzPayImpl mTzPay;
    PaymentCallback mPaymentCallback;

    PayRequestConfig mPayRequestConfig;
    private Context mContext;

    private CashierManager() {
    }

    private volatile static CashierManager sCashierManager;

    /**
     * Double-checked locking: the volatile field lets a second thread see a fully built instance
     * without taking the lock.
     */
    public static CashierManager getInstance() {
        if (sCashierManager == null) {
            synchronized (CashierManager.class) {
                if (sCashierManager == null) {
                    sCashierManager = new CashierManager();
                }
            }
        }
        return sCashierManager;
    }

    public void init(PayRequestConfig payRequestConfig) {
        mPayRequestConfig = payRequestConfig;
        mContext = payRequestConfig.getContext();
        mTzPay = payRequestConfig.getTzPay();
       // This check runs after the fields are assigned, so a config without TzPayImpl still leaves
       // its context and config stored when the exception is thrown.
       if(mTzPay == null){
            throw new RuntimeException("请在调用的时候需实现TzPayImpl接口来完成一些功能");
        }

    }



    //传入json，跳转到收银台页面
    public void launchPayment(String json, PaymentCallback paymentCallback) {
        // Only mContext is checked, and init sets it before its TzPayImpl check.
        if (mContext == null) {
            throw new RuntimeException("请先调用初始化(init())方法");
        }
        // Each launch replaces the callback, so only the most recent caller's callback is kept.
        mPaymentCallback = paymentCallback;

        ShowCashierActivity.jumpShowCashier(mContext, json);

    }

    public String getTzCardPayForResult() {
        return tzCardPayForResult;
    }

    public void setTzCardPayForResult(String tzCardPayForResult) {
        this.tzCardPayForResult = tzCardPayForResult;
        try {
            // If the string is not valid JSON, the field above is still updated but no broadcast
            // is sent; a missing orderStatus is sent as "" because optString is used.
            JSONObject jsonObject = new JSONObject(tzCardPayForResult);
            Intent intent = new Intent("callBack");
            Bundle bundle = new Bundle();
            bundle.putString("result", jsonObject.optString("orderStatus"));
            intent.putExtras(bundle);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public JSONObject getTzCardPayForResult(JSONObject command) {


        return command;
    }

    public TzPayImpl getTzPay() {
        return mTzPay;
    }
}
