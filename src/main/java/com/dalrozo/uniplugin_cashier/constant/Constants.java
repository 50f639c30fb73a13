package com.dalrozo.uniplugin_cashier.constant;

/**
 * 常量类
 *
 */
public class Constants {

    /**外网生产*/
    public static final String PROD_CASHIER_WEB_URL = "https://pay.cashier-prod.example:11112/pages/indexSdk.html";

    /** 模拟环境 (模拟环境SIT)*/
    public static final String SIT_CASHIER_WEB_URL = "https://pay.cashier-test.example:11117/pages/indexSdk.html";

    /**模拟环境2 (模拟环境UAT)*/
    public static final String UAT_CASHIER_WEB_URL = "https://pay.cashier-test.example:11112/pages/indexSdk.html";

}
