/*
 * Drives the cashier flow end to end under Robolectric. Each test initializes CashierManager with
 * a builder from config(), and launch() starts the cashier page from a plain caller activity. The
 * test then plays the web page, either by posting JSON messages to the page's "cashRegister"
 * interface or by handing links to its web view client. Outcomes are read from the activities the
 * pages start, the scripts they evaluate, their toasts and dialogs, and the three lists the
 * callbacks fill. setUp clears the manager singleton by reflection, so no test sees another test's
 * init.
 */
package com.dalrozo.uniplugin_cashier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A native caller's CashierManager, and the cashier page's messages through the
 * "cashRegister" interface its web view was given. The test plays the web page, WeChat, Alipay and
 * the UnionPay app.
 */
@RunWith(RobolectricTestRunner.class)
public class CashierPageTest {

    /**
     * Order statuses that the PaymentCallback passed to launchPayment receives, in order; tests
     * read it for closeCashRegister and close-button outcomes.
     */
    private final List<String> results = new ArrayList<>();
    /**
     * Each JSON object that the cashier hands to the caller's TzPayImpl for an openTzPay message.
     */
    private final List<JSONObject> tzPays = new ArrayList<>();
    /**
     * Route types that the caller's PageRouter receives; only the test that sets a router fills
     * this list.
     */
    private final List<String> routes = new ArrayList<>();
    /**
     * Plain activity that stands for the native caller; the cashier page is started from it.
     */
    private Activity caller;
    /**
     * Kept so that a test can drive the cashier page through pause, stop and restart after launch.
     */
    private org.robolectric.android.controller.ActivityController<ShowCashierActivity> cashierController;

    @Before
    public void setUp() throws Exception {
        // Nulling the static singleton field makes each test start from a manager that was never
        // initialized; without this, an init from an earlier test would stay in place and break
        // the check that launchPayment before init throws.
        Field instance = CashierManager.class.getDeclaredField("sCashierManager");
        instance.setAccessible(true);
        instance.set(null, null);
        caller = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private PayRequestConfig.Builder config() {
        // Every test starts from this builder: the caller as context, and a TzPay that records
        // into tzPays, which init requires to be non-null.
        return new PayRequestConfig.Builder().setContext(caller).setTzPay(tzPays::add);
    }

    /**
     * init must come before launchPayment; the payment then starts the cashier activity from the
     * caller, and that Intent is taken to build and set up the real page.
     */
    private ShowCashierActivity launch(PayRequestConfig.Builder config) {
        CashierManager.getInstance().init(config.builder());
        CashierManager.getInstance().launchPayment("{\"orderFlowNo\": \"ORD1\"}", results::add);
        cashierController = Robolectric.buildActivity(ShowCashierActivity.class, shadowOf(caller).getNextStartedActivity());
        ShowCashierActivity cashier = cashierController.setup().get();
        // Fires onPageStarted for the URL the page loaded, as a real web view would. Bridge
        // messages are acted on only while that page is the one started, as the link test shows:
        // it ignores closeCashRegister once another URL has started.
        pageStarts(cashier, shadowOf(web(cashier)).getLastLoadedUrl());
        return cashier;
    }

    private static void pageStarts(Activity activity, String url) {
        shadowOf(web(activity)).getWebViewClient().onPageStarted(web(activity), url, null);
    }

    private static WebView web(Activity activity) {
        // The cashier page and the UnionPay form page keep their web views under different ids, so
        // one helper serves both.
        return activity.findViewById(activity instanceof ShowCashierActivity ? R.id.showWb : R.id.showWeb);
    }

    private static void post(Activity activity, String message) throws Exception {
        // The interface object is looked up by the name the page registered and is called by
        // reflection, so the helper works for either page whatever the object's class.
        Object cashRegister = shadowOf(web(activity)).getJavascriptInterface("cashRegister");
        cashRegister.getClass().getMethod("postMessage", String.class).invoke(cashRegister, message);
    }

    private static String lastScript(Activity activity) {
        return shadowOf(web(activity)).getLastEvaluatedJavascript();
    }

    /** A link the page follows, as the web view hands it to its client. */
    private static void follow(Activity activity, String url) {
        // A dynamic proxy stands in for the request: getUrl answers with the parsed link, and
        // every other method answers null.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : null);
        shadowOf(web(activity)).getWebViewClient().shouldOverrideUrlLoading(web(activity), request);
    }

    private static void assertViewStarted(Activity from, String url) {
        // Links meant for other apps leave as an ACTION_VIEW Intent whose data is the link itself.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    @Test
    public void cashierManagerNeedsInitWithATzPayImpl() {
        // launchPayment before any init throws, and so does init with a null TzPay.
        assertThrows(RuntimeException.class, () -> CashierManager.getInstance().launchPayment("{}", results::add));
        assertThrows(RuntimeException.class, () -> CashierManager.getInstance().init(config().setTzPay(null).builder()));
    }

    @Test
    public void unionPayFormReturnsOkOnCloseOrBackAndThePageUpdatesTheOrder() throws Exception {
        ShowCashierActivity cashier = launch(config());

        // openUnionPay starts the form page for a result, passing the message's htmlString, which
        // that page loads as data.
        post(cashier, "{\"method\": \"openUnionPay\", \"htmlString\": \"<form id='pay'></form>\"}");
        ShadowActivity.IntentForResult form = shadowOf(cashier).getNextStartedActivityForResult();
        YinlianWebActivity yinlian = Robolectric.buildActivity(YinlianWebActivity.class, form.intent).setup().get();
        assertEquals("<form id='pay'></form>", shadowOf(web(yinlian)).getLastLoadDataWithBaseURL().data);

        yinlian.findViewById(R.id.closeTv).performClick();
        assertTrue(yinlian.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(yinlian).getResultCode());
        // Handing the cashier an OK result for the form's request makes it tell the page to
        // refresh the order with updateOrderStatus('1').
        shadowOf(cashier).receiveResult(form.intent, Activity.RESULT_OK, new Intent());
        assertEquals("javascript:updateOrderStatus('1')", lastScript(cashier));

        // A second form page built from the same Intent checks that the back key gives the same OK
        // result as the close text.
        YinlianWebActivity second = Robolectric.buildActivity(YinlianWebActivity.class, form.intent).setup().get();
        second.onBackPressed();
        assertTrue(second.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(second).getResultCode());
    }

    @Test
    public void closeCashRegisterFromTheUnionPayFormClosesEveryPluginPage() throws Exception {
        ShowCashierActivity cashier = launch(config());
        post(cashier, "{\"method\": \"openUnionPay\", \"htmlString\": \"<form></form>\"}");
        YinlianWebActivity yinlian = Robolectric.buildActivity(YinlianWebActivity.class,
                shadowOf(cashier).getNextStartedActivityForResult().intent).setup().get();

        // closeCashRegister posted from the form page, rather than from the cashier, still
        // finishes both plugin pages and gives the callback the status exactly once.
        post(yinlian, "{\"method\": \"closeCashRegister\", \"orderStatus\": \"2\"}");

        assertTrue(cashier.isFinishing());
        assertTrue(yinlian.isFinishing());
        assertEquals(Arrays.asList("2"), results);
    }

    @Test
    public void unionPayFormOpensUpwrpLinksByIntentAndLoadsWebLinks() {
        ShowCashierActivity cashier = launch(config());
        YinlianWebActivity yinlian = Robolectric.buildActivity(YinlianWebActivity.class,
                new Intent(cashier, YinlianWebActivity.class).putExtra("htmlStr", "<form></form>")).setup().get();

        // An upwrp: link is handed to the system as a VIEW Intent, while an https link is loaded
        // in the same web view.
        follow(yinlian, "upwrp://pay?tn=1");
        assertViewStarted(yinlian, "upwrp://pay?tn=1");

        follow(yinlian, "https://bank.test/confirm");
        assertEquals("https://bank.test/confirm", shadowOf(web(yinlian)).getLastLoadedUrl());
        // Devices before Android 7 hand the client the link as a string.
        shadowOf(web(yinlian)).getWebViewClient().shouldOverrideUrlLoading(web(yinlian), "https://bank.test/submit");
        assertEquals("https://bank.test/submit", shadowOf(web(yinlian)).getLastLoadedUrl());
        // The form page refuses mixed http content in its https pages.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web(yinlian).getSettings().getMixedContentMode());
    }

    @Test
    public void unionPayAppIsStartedWithTheTnAndItsAnswerReachesThePage() throws Exception {
        ShowCashierActivity cashier = launch(config());

        // app_cashierPayId starts the UnionPay app with the cashierPayId as tn. With the default
        // production env the mode is "00"; after re-initializing with setProdEnv(false) it is
        // "01".
        post(cashier, "{\"method\": \"app_cashierPayId\", \"cashierPayId\": \"TN1\"}");
        ShadowActivity.IntentForResult prod = shadowOf(cashier).getNextStartedActivityForResult();
        assertEquals("TN1", prod.intent.getStringExtra("tn"));
        assertEquals("00", prod.intent.getStringExtra("mode"));
        CashierManager.getInstance().init(config().setProdEnv(false).builder());
        post(cashier, "{\"method\": \"app_cashierPayId\", \"cashierPayId\": \"TN2\"}");
        ShadowActivity.IntentForResult uat = shadowOf(cashier).getNextStartedActivityForResult();
        assertEquals("01", uat.intent.getStringExtra("mode"));

        // Each pair is a pay_result the app may answer, sent in upper case, and the toast it
        // should bring. For example, "SUCCESS" shows the first text and calls
        // Ylpay_result('success'), so the answer is matched whatever its case and passed on in
        // lower case.
        String[][] answers = {{"success", "支付成功！"}, {"fail", "支付失败！"}, {"cancel", "你已取消了本次订单的支付！"}};
        for (String[] answer : answers) {
            shadowOf(cashier).receiveResult(uat.intent, Activity.RESULT_OK, new Intent().putExtra("pay_result", answer[0].toUpperCase()));
            assertEquals(answer[1], ShadowToast.getTextOfLatestToast());
            assertEquals("javascript:Ylpay_result('" + answer[0] + "')", lastScript(cashier));
        }
    }

    @Test
    public void miniProgramPayIsSentToWeChat() throws Exception {
        ShowCashierActivity cashier = launch(config().setWXAppId("wx123").setWXMiniProgramId("gh_mini"));
        List<WXLaunchMiniProgram.Req> sent = new ArrayList<>();
        Field api = ShowCashierActivity.class.getDeclaredField("api");
        api.setAccessible(true);
        // The page's private WeChat api is swapped for a proxy: sendReq records the request and
        // answers true, and the fixed value returned for getWXAppSupportAPI lets the page go on to
        // send.
        api.set(cashier, Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[]{IWXAPI.class}, (proxy, method, args) -> {
            if (method.getName().equals("sendReq")) return sent.add((WXLaunchMiniProgram.Req) args[0]);
            return method.getName().equals("getWXAppSupportAPI") ? 620823808 : null;
        }));

        post(cashier, "{\"method\": \"openMiniProgramPay\", \"content\": \"orderNo=ORD1\"}");

        WXLaunchMiniProgram.Req req = sent.get(0);
        assertEquals("gh_mini", req.userName);
        // The message's content is sent as the mini program path after a "?", with mini program
        // type 0.
        assertEquals("?orderNo=ORD1", req.path);
        assertEquals(0, req.miniprogramType);
    }

    @Test
    public void miniProgramPayNeedsAWxAppIdAndASupportingWeChat() throws Exception {
        // With no WeChat app id the message does nothing visible; with an app id but the
        // unreplaced api, the page shows "not support".
        post(launch(config()), "{\"method\": \"openMiniProgramPay\", \"content\": \"orderNo=ORD1\"}");
        assertNull(ShadowToast.getLatestToast());

        post(launch(config().setWXAppId("wx123")), "{\"method\": \"openMiniProgramPay\", \"content\": \"orderNo=ORD1\"}");
        assertEquals("not support", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tzCardPayGoesToTheCallerAndItsResultReachesThePage() throws Exception {
        ShowCashierActivity cashier = launch(config());

        post(cashier, "{\"method\": \"openTzPay\", \"amount\": \"9.90\"}");
        assertEquals("9.90", tzPays.get(0).getString("amount"));

        // The caller reports the card payment's orderStatus. The page only sees it after the main
        // looper runs, so the result reaches it through a posted task, here as appCallback('3').
        CashierManager.getInstance().setTzCardPayForResult("{\"orderStatus\": \"3\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:appCallback('3')", lastScript(cashier));
    }

    @Test
    public void largePaymentAndECnyGoToTheCallersRouterIfAny() throws Exception {
        ShowCashierActivity cashier = launch(config().setPageRouter(routes::add));
        // Each message hands its type to the router, in order. A page launched without a router
        // drops both messages, which leaves the list at two.
        post(cashier, "{\"method\": \"openLargePayment\"}");
        post(cashier, "{\"method\": \"openE-CNY\"}");
        assertEquals(Arrays.asList(PageRouter.TYPE_LARGE_PAYMENTS, PageRouter.TYPE_E_CNY), routes);

        ShowCashierActivity withoutRouter = launch(config());
        post(withoutRouter, "{\"method\": \"openLargePayment\"}");
        post(withoutRouter, "{\"method\": \"openE-CNY\"}");
        assertEquals(2, routes.size());
    }

    @Test
    public void cashierPageLinksOpenAlipayAndApksByIntentAndLoadTheRestWithoutTheBridge() throws Exception {
        ShowCashierActivity cashier = launch(config());

        // alipays: links and links ending in .apk go out by VIEW Intent; any other link loads in
        // the cashier web view.
        follow(cashier, "alipays://platformapi/startApp?appId=1");
        assertViewStarted(cashier, "alipays://platformapi/startApp?appId=1");
        follow(cashier, "https://download.test/app.apk");
        assertViewStarted(cashier, "https://download.test/app.apk");
        follow(cashier, "https://other.test/next");
        assertEquals("https://other.test/next", shadowOf(web(cashier)).getLastLoadedUrl());

        // Once another page has started, closeCashRegister from it neither reaches the callback
        // nor finishes the cashier.
        pageStarts(cashier, "https://other.test/next");
        post(cashier, "{\"method\": \"closeCashRegister\", \"orderStatus\": \"1\"}");
        assertTrue(results.isEmpty());
        assertFalse(cashier.isFinishing());
    }

    @Test
    public void alipayLinkWithoutAlipayOffersTheInstall() {
        ShowCashierActivity cashier = launch(config());
        // With activity checking on, the alipays Intent finds no app to open it, so the page
        // offers the install in a dialog. Checking is turned off again so that the dialog's
        // download link can start.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        follow(cashier, "alipays://platformapi/startApp?appId=1");

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the button click posted before the started Intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertViewStarted(cashier, "https://d.alipay.com");
    }

    @Test
    public void closeButtonShowsOnDownloadPagesAndLeavingThemGives60() {
        ShowCashierActivity cashier = launch(config());
        View closeBtn = cashier.findViewById(R.id.closeBtn);
        WebViewClient client = shadowOf(web(cashier)).getWebViewClient();

        // After the cashier URL itself finishes loading, the close button stays hidden, and
        // stopping the page reports nothing.
        client.onPageFinished(web(cashier), shadowOf(web(cashier)).getLastLoadedUrl());
        assertEquals(View.GONE, closeBtn.getVisibility());
        cashierController.pause().stop();
        assertTrue(results.isEmpty());

        // A finished page whose URL carries showCloseBtn=true shows the close button; stopping the
        // page after that reports "60" to the callback and finishes the page.
        web(cashier).loadUrl("https://cashier.test/done?showCloseBtn=true");
        client.onPageFinished(web(cashier), "https://cashier.test/done?showCloseBtn=true");
        assertEquals(View.VISIBLE, closeBtn.getVisibility());
        cashierController.restart().stop();
        assertEquals(Arrays.asList("60"), results);
        assertTrue(cashier.isFinishing());
    }

    @Test
    public void closeButtonClosesThePage() {
        ShowCashierActivity cashier = launch(config());
        // The close button finishes the page.
        cashier.findViewById(R.id.closeBtn).performClick();
        assertTrue(cashier.isFinishing());
    }
}
