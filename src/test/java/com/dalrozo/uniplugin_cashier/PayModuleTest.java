/*
 * Calls PayModule's add and pay directly with JSON options, the way the uni-app runtime passes a
 * page's JavaScript arguments. It checks what the callback receives and which cashier URL the
 * started page loads. payAndOpen builds the cashier from the Intent that pay started on the test
 * page and fires onPageStarted for its URL, so that bridge messages are accepted afterwards.
 */
package com.dalrozo.uniplugin_cashier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.alibaba.fastjson.JSONObject;
import com.dalrozo.uniplugin_cashier.constant.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import io.dcloud.feature.uniapp.common.UniSDKInstance;

/** The uni-app runtime's calls into PayModule, as its JavaScript makes them. */
@RunWith(RobolectricTestRunner.class)
public class PayModuleTest {

    private final PayModule module = new PayModule();
    private final List<Object> received = new ArrayList<>();
    private Activity page;

    @Before
    public void setUp() {
        page = Robolectric.buildActivity(Activity.class).setup().get();
        // The module starts its pages from this instance's context, the test page.
        module.mUniSDKInstance = new UniSDKInstance(page);
    }

    private ShowCashierActivity payAndOpen(String options) {
        // Each callback result is stored in received, in order.
        module.pay(JSONObject.parseObject(options), received::add);
        ShowCashierActivity cashier = Robolectric.buildActivity(ShowCashierActivity.class, shadowOf(page).getNextStartedActivity()).setup().get();
        WebView web = cashier.findViewById(R.id.showWb);
        shadowOf(web).getWebViewClient().onPageStarted(web, loadedUrl(cashier), null);
        return cashier;
    }

    private static String loadedUrl(ShowCashierActivity cashier) {
        return shadowOf((WebView) cashier.findViewById(R.id.showWb)).getLastLoadedUrl();
    }

    @Test
    public void addGivesTheSum() {
        // 2 + 40 gives result 42 with code 0.
        module.add(JSONObject.parseObject("{\"a\": 2, \"b\": 40}"), received::add);

        JSONObject result = (JSONObject) received.get(0);
        assertEquals(0, result.getIntValue("code"));
        assertEquals(42, result.getIntValue("result"));
    }

    @Test
    public void payOpensTheCashierPageForTheOrder() {
        // env 2 picks the SIT URL. The options become query parameters in a fixed order, with
        // sceneNo 01 added, and frontBackUrl is percent-encoded: "/pages/back?id=7&tab=2" goes out
        // as %2Fpages%2Fback%3Fid%3D7%26tab%3D2 and decodes back unchanged.
        ShowCashierActivity cashier = payAndOpen("{\"env\": 2, \"orderFlowNo\": \"ORD1\", \"businessCstNo\": \"B1\","
                + " \"platMerCstNo\": \"P1\", \"frontBackUrl\": \"/pages/back?id=7&tab=2\"}");

        assertEquals(Constants.SIT_CASHIER_WEB_URL + "?orderNoList=ORD1&businessCstNo=B1&platMerCstNo=P1&sceneNo=01"
                + "&frontBackUrl=%2Fpages%2Fback%3Fid%3D7%26tab%3D2", loadedUrl(cashier));
        assertEquals("/pages/back?id=7&tab=2", Uri.parse(loadedUrl(cashier)).getQueryParameter("frontBackUrl"));
        WebView web = cashier.findViewById(R.id.showWb);
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
    }

    @Test
    public void payPicksTheCashierUrlByEnvUnlessOneIsGiven() {
        // No env means production and env 1 means UAT, while a given cashierWebUrl wins over env.
        assertTrue(loadedUrl(payAndOpen("{}")).startsWith(Constants.PROD_CASHIER_WEB_URL + "?"));
        assertTrue(loadedUrl(payAndOpen("{\"env\": 1}")).startsWith(Constants.UAT_CASHIER_WEB_URL + "?"));
        assertTrue(loadedUrl(payAndOpen("{\"env\": 1, \"cashierWebUrl\": \"https://cashier.test/pay\"}"))
                .startsWith("https://cashier.test/pay?orderNoList="));
    }

    @Test
    public void payFromAContextThatIsNoActivityLaunchesNothing() {
        // With the application as context there is no activity to start the cashier from, and
        // nothing is started.
        module.mUniSDKInstance = new UniSDKInstance(RuntimeEnvironment.getApplication());

        module.pay(JSONObject.parseObject("{\"orderFlowNo\": \"ORD1\"}"), received::add);

        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void closeCashRegisterClosesThePageAndGivesThePayCallbackTheStatus() {
        ShowCashierActivity cashier = payAndOpen("{\"orderFlowNo\": \"ORD1\"}");

        // The cashier's interface object is a ShowCashierActivity.CheckoutPlug, so its postMessage
        // can be called directly.
        WebView web = cashier.findViewById(R.id.showWb);
        ((ShowCashierActivity.CheckoutPlug) shadowOf(web).getJavascriptInterface("cashRegister"))
                .postMessage("{\"method\": \"closeCashRegister\", \"orderStatus\": \"1\"}");

        assertTrue(cashier.isFinishing());
        // The status reaches pay's callback wrapped in a JSON object under orderStatus.
        assertEquals("1", ((JSONObject) received.get(0)).getString("orderStatus"));
    }
}
