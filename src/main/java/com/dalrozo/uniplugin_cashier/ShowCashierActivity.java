/*
 * Hosts the cashier web page in a WebView and connects it to native payment channels. onCreate
 * reads the JSON order extra, builds and loads the cashier URL, registers a local broadcast
 * receiver for "callBack" results, and registers the WeChat app id when one is configured. The
 * page sends JSON messages through the cashRegister bridge. A message is accepted only while the
 * current page has the same scheme, host and port as the cashier URL, and its method field then
 * selects closing, a UnionPay HTML page or SDK payment, card pay, a mini-program launch or page
 * routing. Results go back to the page as JavaScript calls, and onStop closes the screen with
 * result "60" while an Alipay download page or a showCloseBtn=true page is showing.
 */
package com.dalrozo.uniplugin_cashier;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.dalrozo.uniplugin_cashier.constant.Env;
import com.unionpay.UPPayAssistEx;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * cashier webview 页面
 */

public class ShowCashierActivity extends AppCompatActivity {

    private WebView mShowWb;
    public static final String TAG = ShowCashierActivity.class.getSimpleName();
    private String mJsonStr;
    private Button mCloseBtn;
    /**
     * Request code for YinlianWebActivity; onActivityResult only sends updateOrderStatus('1') to
     * the page when the result carries this code together with RESULT_OK.
     */
    private static final int REQUEST = 1;
    private LocalBroadcastManager broadcastManager;
    private BroadcastReceiver mReceiver;
    private IWXAPI api;
    /**
     * Set only by initData. It stays null when the extra is empty or not valid JSON, and
     * isCashierPage then rejects every bridge message.
     */
    private String mCashierWebUrl;
    /**
     * Written on the UI thread in onPageStarted and read in postMessage, which WebView calls on
     * its own background thread; volatile makes the latest page URL visible there.
     */
    private volatile String mPageUrl;

    /**
     * The JSON string travels as the "jsonStr" extra, which onCreate reads before initData parses
     * it.
     */
    public static void jumpShowCashier(Context context, String jsonStr) {
        Intent intent = new Intent(context, ShowCashierActivity.class);
        intent.putExtra("jsonStr", jsonStr);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_cashier);
        // Registers this screen with ActivityController; YinlianWebActivity's closeCashRegister
        // handler calls finishAllActivity on the same controller.
        ActivityController.getInstance().addActivity(this);
        mJsonStr = getIntent().getStringExtra("jsonStr");
        // Must run before initData, because initData calls loadUrl on the WebView that setupView
        // looks up.
        setupView();
        initData();
        setBroadCast();
        regToWx();

    }

    private void setBroadCast() {
        broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("callBack");
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the "result" extra is used, and an empty or missing value is ignored. Any
                // other value is passed as the single-quoted argument of the page's appCallback
                // function.
                String tzCardPayForResult = intent.getStringExtra("result");
                if (TextUtils.isEmpty(tzCardPayForResult)) {
                    return;
                }
                Log.e("TAG", "接收的回调结果: " + tzCardPayForResult);
                //将返回的数据通过javaScript方式传递到前端
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    mShowWb.loadUrl("javascript:appCallback('" + tzCardPayForResult + "')");
                } else {
                    mShowWb.evaluateJavascript("javascript:appCallback('" + tzCardPayForResult + "')", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {

                        }
                    });
                }

                Log.e("TAG", "paymentResult: 请求了轮训结果");
            }
        };
        // Stays registered for the activity's lifetime and is removed in onDestroy.
        broadcastManager.registerReceiver(mReceiver, intentFilter);

    }

    /**
     * 注册微信appId
     */
    private void regToWx() {
        PayRequestConfig payRequestConfig = CashierManager.getInstance().mPayRequestConfig;
        // Without a config or an app id, api stays null, and openMiniProgramPay then returns
        // without doing anything.
        if (payRequestConfig == null || TextUtils.isEmpty(payRequestConfig.getWXAppId())) {
            return;
        }
        String wxAppId = payRequestConfig.getWXAppId();
        // 通过WXAPIFactory工厂，获取IWXAPI的实例
        api = WXAPIFactory.createWXAPI(this, wxAppId, true);
        // 将应用的appId注册到微信
        api.registerApp(wxAppId);

    }

    private void setupView() {
        initCloseBtn();
        initWebView();
    }

    private void initCloseBtn() {
        mCloseBtn = findViewById(R.id.closeBtn);
        // Hidden at first and shown only by showCloseBtnIfNeeded. A tap only finishes the activity
        // and does not call the payment callback.
        mCloseBtn.setVisibility(View.GONE);
        mCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initWebView() {
        mShowWb = findViewById(R.id.showWb);
        WebSettings settings = mShowWb.getSettings();
        settings.setJavaScriptEnabled(true);
        // true表示WebView不加载网络上的图片

        settings.setBlockNetworkImage(false);
        // https 页面不加载 http 的子资源
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The mixed-content setting exists only from API 21, so older devices keep the WebView
            // default.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        // 使WebView 开启弹出窗口功能。
        // 通过JavaScript开启的窗口，是否允许重新定向
        settings.setJavaScriptCanOpenWindowsAutomatically(true);


        // 设置是否使用dom Storage
        settings.setDomStorageEnabled(true);

        //主要是维持Html原始标签的宽度属性,以适应不同分辨率
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        //设置缓存
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        mShowWb.setHapticFeedbackEnabled(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote debugging of the page follows the app's debuggable flag, so it is on for
            // debug builds only.
            WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }

        // Makes CheckoutPlug callable from page script as window.cashRegister.postMessage(...).
        mShowWb.addJavascriptInterface(new CheckoutPlug(), "cashRegister");

        mShowWb.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Both overloads go through filter. WebView calls the WebResourceRequest overload
                // on API 21 and later.
                return filter(view, url);
            }

            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = String.valueOf(request.getUrl());
                return filter(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Records the URL of the page that is starting to load; isCashierPage compares it
                // with the cashier URL.
                mPageUrl = url;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Runs after each page load. Once shown, the close button is never hidden again in
                // this class.
                showCloseBtnIfNeeded(url);
            }
        });
    }

    private void showCloseBtnIfNeeded(String url) {
        Log.d(TAG, "showCloseBtnIfNeeded url:" + url);
        if (TextUtils.isEmpty(url) || mCloseBtn == null) {
            return;
        }
        if (url.contains("https://d.alipay.com") || url.contains("https://render.alipay.com/p/s/i")
                || url.contains("showCloseBtn=true")) {
            mCloseBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Always returns true, so WebView never navigates by itself. Alipay schemes go to an external
     * app, APK links go to an external viewer, other http(s) URLs are loaded again explicitly, and
     * any other scheme is dropped.
     */
    private boolean filter(WebView view, String url) {
        if (url.startsWith("alipays:") || url.startsWith("alipay")) {
            try {
                // When no app handles the scheme, startActivity throws and the catch block offers
                // to open the Alipay download page instead.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Exception e) {
                //未安装支付宝
                new AlertDialog.Builder(this)
                        .setMessage("未检测到支付宝客户端，请安装后重试。")
                        .setPositiveButton("立即安装", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Uri alipayUrl = Uri.parse("https://d.alipay.com");
                                startActivity(new Intent(Intent.ACTION_VIEW, alipayUrl));
                            }
                        }).setNegativeButton("取消", null).show();
            }
            return true;
        } else if (url.startsWith("http") || url.startsWith("https")) {
            // The type is derived from the file extension only. For example, ".../app.apk" maps to
            // the package-archive type and is handed to the system instead of being loaded.
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    MimeTypeMap.getFileExtensionFromUrl(url));
            if ("application/vnd.android.package-archive".equals(mimeType)) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            }
            view.loadUrl(url);
            return true;
        }
        // URLs with any other scheme are neither loaded nor launched.
        return true;
    }

    private void initData() {
        if (!TextUtils.isEmpty(mJsonStr)) {
            try {

                JSONObject jsonObject = new JSONObject(mJsonStr);
                PayRequestConfig payRequestConfig = CashierManager.getInstance().mPayRequestConfig;
                // Uses the production URL from Env unless the config supplies a non-empty cashier
                // URL.
                String cashierWebUrl = Env.PROD.getCashierWebUrl();
                if (payRequestConfig != null && !TextUtils.isEmpty(payRequestConfig.getCashierWebUrl())) {
                    cashierWebUrl = payRequestConfig.getCashierWebUrl();
                }
                mCashierWebUrl = cashierWebUrl;
                // optString yields "" for a missing key, and each value is percent-encoded. For
                // example, {"orderFlowNo":"A 1"} gives orderNoList=A%201 with the other parameters
                // empty, and sceneNo is always 01.
                mShowWb.loadUrl(cashierWebUrl + "?orderNoList=" + Uri.encode(jsonObject.optString("orderFlowNo")) + "&businessCstNo=" + Uri.encode(jsonObject.optString("businessCstNo"))
                        + "&platMerCstNo=" + Uri.encode(jsonObject.optString("platMerCstNo")) + "&sceneNo=01&" + "frontBackUrl=" + Uri.encode(jsonObject.optString("frontBackUrl")));

            } catch (JSONException e) {
                // On invalid JSON nothing is loaded and mCashierWebUrl stays null, so the page
                // stays blank and the bridge rejects every message.
                e.printStackTrace();
            }
        }
    }

    /**
     * h5 交互方法
     */

    public class CheckoutPlug {
        /**
         * Runs on a WebView background thread. The message must be a JSON object whose "method"
         * picks the action, and an unknown method does nothing.
         */
        @JavascriptInterface
        public void postMessage(String message) {

            Log.e("TAG", "closeCashRegister: " + message);
            if (!isCashierPage()) {
                return;
            }
            try {
                JSONObject jsonObject = new JSONObject(message);
                String orderStatus = jsonObject.optString("orderStatus");
                String method = jsonObject.optString("method");
                if (TextUtils.equals(method, "closeCashRegister")) {
                    finish();
                    // finish() comes before the callback, and orderStatus is "" when the message
                    // omits it.
                    CashierManager.getInstance().mPaymentCallback.paymentResult(orderStatus);
                } else if (TextUtils.equals(method, "openUnionPay")) {//银联
                    String htmlString = jsonObject.optString("htmlString");
                    Intent intent = new Intent(ShowCashierActivity.this, YinlianWebActivity.class);
                    intent.putExtra("htmlStr", htmlString);
                    // The HTML is shown by YinlianWebActivity, and its result returns through
                    // onActivityResult with REQUEST.
                    startActivityForResult(intent, REQUEST);

                } else if (TextUtils.equals(method, "openTzPay")) {
                    TzPayImpl tzPay = CashierManager.getInstance().getTzPay();
                    // The whole message object is handed to the card pay implementation. The
                    // "callBack" broadcast receiver forwards any "result" it receives to the page.
                    tzPay.goTzCardPay(jsonObject);
                    Log.e("TAG", "接收的回调结果:openTzPay");
                } else if (TextUtils.equals(method, "app_cashierPayId")) {//银联
                    String tn = jsonObject.optString("cashierPayId");
                    // cashierPayId is used as the transaction number for the UnionPay SDK.
                    launchUPPay(tn);
                } else if (TextUtils.equals(method, "openMiniProgramPay")) {//小程序支付

                    openMiniProgramPay(jsonObject);

                } else if (TextUtils.equals(method, "openLargePayment")){//大额支付
                    openLargePayment();
                } else if (TextUtils.equals(method, "openE-CNY")){
                    openECNY();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 当前页面与收银台同源（协议、主机、端口）时，才响应 cashRegister 的消息
     */
    private boolean isCashierPage() {
        Uri page = Uri.parse(String.valueOf(mPageUrl));
        Uri cashier = Uri.parse(String.valueOf(mCashierWebUrl));
        return mCashierWebUrl != null && TextUtils.equals(page.getScheme(), cashier.getScheme())
                && TextUtils.equals(page.getHost(), cashier.getHost()) && page.getPort() == cashier.getPort();
    }

    /**
     * 银联支付，传入提交tn
     */
    private void launchUPPay(String tn) {

        //替换环境参数
        String serverMode = "00";
        // Mode "00" is the default when no config is set. "01" is used only when the config
        // reports a non-production environment.
        PayRequestConfig payRequestConfig = CashierManager.getInstance().mPayRequestConfig;
        if (payRequestConfig != null) {
            serverMode = payRequestConfig.isProdEnv() ? "00" : "01";
        }
        //服务器判断环境0 表示生产  1表测试
        UPPayAssistEx.startPay(ShowCashierActivity.this, null, null, tn, serverMode);
    }

    /**
     * @param requestCode
     * @param resultCode
     * @param data        银联支付处理
     */
    private void handleUPPayResultIfNeeded(int requestCode, int resultCode, Intent data) {
        // Called for every activity result, whatever the request code. It acts only when the
        // extras hold a non-empty "pay_result".
        String str;
        if (data == null || data.getExtras() == null) {
            return;
        }

        str = data.getExtras().getString("pay_result");
        if (TextUtils.isEmpty(str)) {
            return;
        }

        // Case-insensitive. For example, "SUCCESS" shows the success toast and then calls
        // Ylpay_result('success').
        if (str.equalsIgnoreCase("success")) {
            Toast.makeText(this.getApplicationContext(), "支付成功！", Toast.LENGTH_SHORT).show();
        } else if (str.equalsIgnoreCase("fail")) {
            Toast.makeText(this.getApplicationContext(), "支付失败！", Toast.LENGTH_SHORT).show();
        } else if (str.equalsIgnoreCase("cancel")) {
            Toast.makeText(this.getApplicationContext(), "你已取消了本次订单的支付！", Toast.LENGTH_SHORT).show();
        }
        // Values other than the three known ones show no toast but are still sent to the page in
        // lower case.
        String result = str.toLowerCase();
        //将返回的数据通过javaScript方式传递到前端
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            mShowWb.loadUrl("javascript:Ylpay_result('" + result + "')");
        } else {
            mShowWb.evaluateJavascript("javascript:Ylpay_result('" + result + "')", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {

                }
            });
        }
    }

    /**
     * 拉起微信第三方支付
     */
    private void openMiniProgramPay(JSONObject jsonObject) {
        // api is null when no WeChat app id was configured at creation.
        if (jsonObject == null || api == null) {
            return;
        }
        // 判断当前版本是否支持拉起小程序
        boolean isPaySupported = api.getWXAppSupportAPI() >= 620823808;
        // A WeChat client below the fixed support level only gets a "not support" toast.
        if (!isPaySupported) {
            Toast.makeText(getApplicationContext(), "not support", Toast.LENGTH_SHORT).show();
            return;
        }
        PayRequestConfig payRequestConfig = CashierManager.getInstance().mPayRequestConfig;
        // Checks the config as it is now, which may differ from the config used in regToWx.
        if (payRequestConfig != null && TextUtils.isEmpty(payRequestConfig.getWXAppId())) {
            Toast.makeText(getApplicationContext(), "PayRequestConfig.mWXAppId has not been set yet!", Toast.LENGTH_SHORT).show();
            return;
        }
        String content = jsonObject.optString("content");
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        //填写小程序原始id
        req.userName = (payRequestConfig == null || TextUtils.isEmpty(payRequestConfig.getWXMiniProgramId())) ? "YOUR_WX_MINI_PROGRAM_ID" : payRequestConfig.getWXMiniProgramId();
        // For example, content "a=1" becomes the path "?a=1". Empty content leaves the path null.
        req.path = TextUtils.isEmpty(content) ? null : ("?" + content);
        //可选打开 开发版，体验版和正式版,0正式版 1测试版 2体验版
        req.miniprogramType = (payRequestConfig == null || payRequestConfig.getWXMiniProgramType() == -1) ? WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE : payRequestConfig.getWXMiniProgramType();
        // Launches the mini-program through the WeChat client; this class does not read a reply.
        api.sendReq(req);
    }

    /**
     * Does nothing when there is no config or page router; otherwise routes to the large-payment
     * page.
     */
    private void openLargePayment() {
        PayRequestConfig payRequestConfig = CashierManager.getInstance().mPayRequestConfig;
        if (payRequestConfig == null || payRequestConfig.getPageRouter() == null) {
            return;
        }
        payRequestConfig.getPageRouter().navigation(PageRouter.TYPE_LARGE_PAYMENTS);
    }

    private void openECNY() {
        PayRequestConfig payRequestConfig = CashierManager.getInstance().mPayRequestConfig;
        if (payRequestConfig == null || payRequestConfig.getPageRouter() == null) {
            return;
        }
        // Same guard as openLargePayment, routing to the digital-yuan page type.
        payRequestConfig.getPageRouter().navigation(PageRouter.TYPE_E_CNY);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // YinlianWebActivity always sets RESULT_OK when it closes, so returning from it marks the
        // order status '1' in the page.
        if (requestCode == REQUEST && resultCode == RESULT_OK) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                mShowWb.loadUrl("javascript:updateOrderStatus('1')");
            } else {
                mShowWb.evaluateJavascript("javascript:updateOrderStatus('1')", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String result) {
                    }

                });
            }
        }
        // Also runs after the block above; the empty Intent from YinlianWebActivity has no extras,
        // so it returns early.
        handleUPPayResultIfNeeded(requestCode, resultCode, data);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Runs each time the screen leaves the foreground, including when another app is launched
        // from it.
        finishIfNeeded();
    }

    /**
     * 页面停留在支付宝下载页或带 showCloseBtn=true 的页面时，回调结果"60"并关闭
     */
    private void finishIfNeeded() {
        // Nothing to check before a page has loaded, when getUrl is null or empty.
        if (mShowWb == null || TextUtils.isEmpty(mShowWb.getUrl())) {
            return;
        }
        String url = mShowWb.getUrl();
        if (url.contains("https://d.alipay.com") || url.contains("https://render.alipay.com/p/s/i")
                || url.contains("showCloseBtn=true")) {
            PaymentCallback paymentCallback = CashierManager.getInstance().mPaymentCallback;
            if (paymentCallback != null) {
                // Unlike closeCashRegister in CheckoutPlug, this path checks the callback for null
                // before calling it.
                paymentCallback.paymentResult("60");
            }
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in setBroadCast during onCreate.
        broadcastManager.unregisterReceiver(mReceiver);
    }



}
