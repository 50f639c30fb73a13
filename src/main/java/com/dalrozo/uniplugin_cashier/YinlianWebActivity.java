package com.dalrozo.uniplugin_cashier;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class YinlianWebActivity extends AppCompatActivity {

    private WebView mShowWeb;
    private TextView mCloseTv;
    private String mHtmlStr;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_yinlian_web);
        ActivityController.getInstance().addActivity(this);
        mHtmlStr = getIntent().getStringExtra("htmlStr");

        mCloseTv = findViewById(R.id.closeTv);
        mShowWeb = findViewById(R.id.showWeb);
        initWebView();
        mCloseTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                // RESULT_OK is returned whatever the payment outcome; the empty Intent carries no
                // data.
                setResult(RESULT_OK, intent);
                finish();
            }
        });

    }

    @Override
    public void onBackPressed() {
        // The back key closes the screen with RESULT_OK instead of going back in the WebView
        // history.
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        finish();
    }

    public void initWebView() {
        WebSettings webSettings = mShowWeb.getSettings();
        //是否允许可以调整浏览器的窗(缺省是false)
        webSettings.setUseWideViewPort(true);
        //是否可以执行js，默认false
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        mShowWeb.setHapticFeedbackEnabled(false); //禁用触觉反馈
        //========与js交互时用到=====可支持js调用android的方法
        mShowWeb.addJavascriptInterface(new CheckoutPlug(), "cashRegister");
        webSettings.setBlockNetworkImage(false);
        // https 页面不加载 http 的子资源
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }
        mShowWeb.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    if (url.startsWith("upwrp://")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    }
                    if (url.startsWith("http")) {
                        view.loadUrl(url);
                        return true;
                    }
                } catch (Exception e) {
                    return false;
                }
                return true;
            }

            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                try {
                    if (String.valueOf(request.getUrl()).startsWith("http") || String.valueOf(request.getUrl()).startsWith("https")) {
                        view.loadUrl(String.valueOf(request.getUrl()));
                        return true;
                    }
                } catch (Exception e) {
                    return false;
                }
                return super.shouldOverrideUrlLoading(view, request);
            }


        });
        Log.e("拼接后的表单", "initDate: " + mHtmlStr);
        // The HTML is loaded as UTF-8 text with no base URL and no history URL.
        mShowWeb.loadDataWithBaseURL(null, mHtmlStr, "text/html", "utf-8", null);
    }


    public class CheckoutPlug {
        @JavascriptInterface
        public void postMessage(String message) {

            Log.e("TAG", "closeCashRegister: " + message);
            try {
                JSONObject jsonObject = new JSONObject(message);
                String orderStatus = jsonObject.optString("orderStatus");
                String method = jsonObject.optString("method");
                if (TextUtils.equals(method, "closeCashRegister")) {
                    // Closes every registered activity, including the cashier screen, then reports
                    // orderStatus, which is "" when the message omits it.
                    ActivityController.getInstance().finishAllActivity();
                    CashierManager.getInstance().mPaymentCallback.paymentResult(orderStatus);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
