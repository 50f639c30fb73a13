/*
 * Carries what the cashier needs: the host context, a TzPayImpl, the cashier URL, WeChat app and
 * mini-program settings, a page router and a production flag. Builder collects these values
 * through chained setters, and builder() copies them into a new config. Later changes to the
 * builder do not reach an already built config. The config's own setters can still change it
 * afterwards.
 */
package com.dalrozo.uniplugin_cashier;

import android.content.Context;

public class PayRequestConfig {

    private Context mContext;
    private TzPayImpl mTzPay;
    private String mCashierWebUrl;
    private String mWXAppId;
    private String mWXMiniProgramId;
    /**
     * -1 marks the type as not set; PayModule always overwrites it, with 0 when the option is
     * missing.
     */
    private int mWXMiniProgramType = -1;
    private PageRouter mPageRouter;
    /**
     * Production is the default unless setProdEnv(false) is called.
     */
    private boolean mIsProdEnv = true;

    /**
     * Copies each builder field once. The context and TzPayImpl objects are shared with the
     * builder rather than duplicated.
     */
    public PayRequestConfig(Builder builder) {
        this.mContext = builder.mContext;
        this.mTzPay = builder.mTzPay;
        this.mCashierWebUrl = builder.mCashierWebUrl;
        this.mWXAppId = builder.mWXAppId;
        this.mWXMiniProgramId = builder.mWXMiniProgramId;
        this.mWXMiniProgramType = builder.mWXMiniProgramType;
        this.mPageRouter = builder.mPageRouter;
        this.mIsProdEnv = builder.mIsProdEnv;
    }

    /**
     * CashierManager.init reads this once and keeps its own reference.
     */
    public Context getContext() {
        return mContext;
    }

    /**
     * CashierManager copies the context and TzPayImpl when init runs, so changing them here
     * afterwards does not reach its own fields.
     */
    public void setContext(Context context) {
        mContext = context;
    }

    public TzPayImpl getTzPay() {
        return mTzPay;
    }

    public void setTzPay(TzPayImpl tzPay) {
        mTzPay = tzPay;
    }

    public String getCashierWebUrl() {
        return mCashierWebUrl;
    }

    public void setCashierWebUrl(String cashierWebUrl) {
        mCashierWebUrl = cashierWebUrl;
    }

    public String getWXAppId() {
        return mWXAppId;
    }

    public void setWXAppId(String WXAppId) {
        mWXAppId = WXAppId;
    }

    public String getWXMiniProgramId() {
        return mWXMiniProgramId;
    }

    public void setWXMiniProgramId(String WXMiniProgramId) {
        mWXMiniProgramId = WXMiniProgramId;
    }

    public int getWXMiniProgramType() {
        return mWXMiniProgramType;
    }

    public void setWXMiniProgramType(int WXMiniProgramType) {
        mWXMiniProgramType = WXMiniProgramType;
    }

    public PageRouter getPageRouter() {
        return mPageRouter;
    }

    public void setPageRouter(PageRouter pageRouter) {
        mPageRouter = pageRouter;
    }

    public boolean isProdEnv() {
        return mIsProdEnv;
    }

    public void setProdEnv(boolean isProdEnv) {
        mIsProdEnv = isProdEnv;
    }

    /**
     * The fields are public and can be assigned directly. Each setter returns this so that calls
     * can be chained.
     */
    public static class Builder {
        public Context mContext;
        public TzPayImpl mTzPay;
        public String mCashierWebUrl;
        public String mWXAppId;
        public String mWXMiniProgramId;
        /**
         * These defaults mirror the config's, so unset values come through as -1 and true.
         */
        public int mWXMiniProgramType = -1;
        public PageRouter mPageRouter;
        public boolean mIsProdEnv = true;

        public Builder setContext(Context context) {
            mContext = context;
            return this;
        }

        public Builder setTzPay(TzPayImpl tzPay) {
            mTzPay = tzPay;
            return this;
        }

        public Builder setCashierWebUrl(String cashierWebUrl) {
            mCashierWebUrl = cashierWebUrl;
            return this;
        }

        public Builder setWXAppId(String wXAppId) {
            mWXAppId = wXAppId;
            return this;
        }

        public Builder setWXMiniProgramId(String wXMiniProgramId) {
            mWXMiniProgramId = wXMiniProgramId;
            return this;
        }

        public Builder setWXMiniProgramType(int wXMiniProgramType) {
            mWXMiniProgramType = wXMiniProgramType;
            return this;
        }

        public Builder setPageRouter(PageRouter pageRouter) {
            mPageRouter = pageRouter;
            return this;
        }

        public Builder setProdEnv(boolean isProdEnv) {
            mIsProdEnv = isProdEnv;
            return this;
        }

        /**
         * Each call builds a new independent config, so one builder can be reused. Nothing is
         * validated here; a null TzPayImpl is rejected only later, by CashierManager.init.
         */
        public PayRequestConfig builder() {
            return new PayRequestConfig(this);
        }
    }
}
