/*
 * Exposes two methods to uni-app JavaScript. add sums two integers. pay turns its options into a
 * PayRequestConfig, initialises the CashierManager singleton, and opens the cashier with order
 * JSON. The resulting orderStatus is reported back through the JS callback. The numeric env option
 * picks both the production flag and the fallback cashier URL.
 */
package com.dalrozo.uniplugin_cashier;

import android.app.Activity;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.dalrozo.uniplugin_cashier.constant.Env;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class PayModule extends UniModule {

  @UniJSMethod
  public void add(JSONObject options, UniJSCallback callback) {
    // getIntValue gives 0 for a missing key, so options {a:2,b:3} return {code:0,result:5} and {}
    // returns a result of 0.
    int a = options.getIntValue("a");
    int b = options.getIntValue("b");
    callback.invoke(new JSONObject() {
      {
        put("code", 0);
        put("result", a + b);
      }
    });
  }

  @UniJSMethod
  public void pay(JSONObject options, UniJSCallback callback) {

    // When the host context is not an Activity, nothing is launched and the callback is never
    // invoked.
    if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {

      Activity activity = (Activity) mUniSDKInstance.getContext();

      // A missing env reads as 0, which selects production both here and in
      // getCashierWebUrlApplied.
      int env = options.getIntValue("env");
      //支付中心的地址
      String cashierWebUrl = options.getString("cashierWebUrl");
      //所获取的微信AppId
      String wxAppId = options.getString("wxAppId");
      //所获取的微信小程序Id
      String wxMiniProgramId = options.getString("wxMiniProgramId");
      //所获取的微信小程序版本类型
      int wxMiniProgramType = options.getIntValue("wxMiniProgramType");

      // Only the four order fields go into the cashier JSON; the other options go into the config
      // instead.
      String json = parseAsOrderJsonString(options);

      // setProdEnv is true only for env 0, so env 1 gives UAT with isProdEnv false, and env 2 is
      // also treated as non-production.
      PayRequestConfig payRequestConfig = new PayRequestConfig.Builder()
              //在具体哪个页面就传哪个页面
              .setContext(activity)
              //调用的地址
              .setCashierWebUrl(getCashierWebUrlApplied(cashierWebUrl, env))
              //填写申请的AppId
              .setWXAppId(wxAppId)
              //填写申请的小程序id
              .setWXMiniProgramId(wxMiniProgramId)
              //微信小程序 - 版本类型
              .setWXMiniProgramType(wxMiniProgramType)
              //跳转生产环境还是UAT环境，默认为true（true=生产、false=UAT）
              .setProdEnv(env == 0)
              .setTzPay(new TzPayImpl() {
                @Override
                public void goTzCardPay(org.json.JSONObject jsonObject) {
                }
              })
              .builder();

      // Every pay call re-initialises the singleton, replacing the previous call's context and
      // config, and this must happen before launchPayment.
      CashierManager.getInstance().init(payRequestConfig);

      CashierManager.getInstance().launchPayment(json, new PaymentCallback() {
            @Override
            public void paymentResult(String orderStatus) {
              // The orderStatus string is passed to the JS side unchanged.
              if (callback != null) callback.invoke(new JSONObject() {
                {
                  put("orderStatus", orderStatus);
                }
              });
            }
          });
        }
  }

  /**
   * An explicit non-empty URL always wins over env; an unknown env such as 5 falls back to the
   * production URL.
   */
  private String getCashierWebUrlApplied(String cashierWebUrl, int env) {
    if (!TextUtils.isEmpty(cashierWebUrl)) return cashierWebUrl;
    if (env == 0) {
      return Env.PROD.getCashierWebUrl();
    } else if (env == 1) {
      return Env.UAT.getCashierWebUrl();
    } else if (env == 2) {
      return Env.REG.getCashierWebUrl();
    }
    return Env.PROD.getCashierWebUrl();
  }

  /**
   * Null options produce "{}". Keys missing from options are put as null values, which fastjson's
   * default serialization leaves out.
   */
  private String parseAsOrderJsonString(JSONObject jsonObj) {
    JSONObject jsonObject = new JSONObject();

    if (jsonObj != null) {
      /* 平台订单流水号 */
      String orderFlowNo = jsonObj.getString("orderFlowNo");
      /* 业务客户号 */
      String businessCstNo = jsonObj.getString("businessCstNo");
      /* 调用方平台商户客户号 */
      String platMerCstNo = jsonObj.getString("platMerCstNo");
      /* 返回业务处理页面路径 */
      String frontBackUrl = jsonObj.getString("frontBackUrl");

      jsonObject.put("orderFlowNo", orderFlowNo);
      jsonObject.put("businessCstNo", businessCstNo);
      jsonObject.put("platMerCstNo", platMerCstNo);
      jsonObject.put("frontBackUrl", frontBackUrl);
    }
    return jsonObject.toJSONString();
  }
}
