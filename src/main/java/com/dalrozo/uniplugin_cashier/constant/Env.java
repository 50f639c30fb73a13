/*
 * Maps each cashier environment to the web address its cashier page loads, which getCashierWebUrl
 * returns.
 */
package com.dalrozo.uniplugin_cashier.constant;

/**
 * 收银台环境
 */
public enum Env {
    PROD(Constants.PROD_CASHIER_WEB_URL),
    UAT(Constants.UAT_CASHIER_WEB_URL),
    REG(Constants.SIT_CASHIER_WEB_URL);

    private final String mCashierWebUrl;

    Env(String cashierWebUrl) {
        mCashierWebUrl = cashierWebUrl;
    }

    public String getCashierWebUrl() {
        return mCashierWebUrl;
    }
}
