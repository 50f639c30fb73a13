/*
 * Runs the plugin as the uni-app runtime would, printing each call and each callback. It loads the
 * module class named by the first android plugin in package.json and gives it the page it runs in.
 * It then invokes add and pay by their JavaScript names and prints the URL that the cashier page
 * opened by pay loads.
 */
package com.dalrozo.uniplugin_cashier;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

/**
 * Does the uni-app runtime's part: loads the module that package.json registers, gives it the page it
 * runs in, and calls its @UniJSMethod methods by name, as a uni-app page's JavaScript would.
 * Run it with: mvn -B -q test -Dtest=PayModuleExample
 */
@RunWith(RobolectricTestRunner.class)
public class PayModuleExample {

    @Test
    public void run() throws Exception {
        // The path is resolved against the working directory, so the test must run from the
        // project root; the class of the first android plugin entry is the module that gets
        // loaded.
        JSONObject plugin = JSON.parseObject(new String(Files.readAllBytes(Paths.get("package.json")), StandardCharsets.UTF_8))
                .getJSONObject("_dp_nativeplugin").getJSONObject("android").getJSONArray("plugins").getJSONObject(0);
        // The module class needs a public no-argument constructor.
        UniModule module = (UniModule) Class.forName(plugin.getString("class")).getDeclaredConstructor().newInstance();
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        // The module takes its context from this instance, and pay starts the cashier from that
        // page.
        module.mUniSDKInstance = new UniSDKInstance(page);
        UniJSCallback print = data -> System.out.println("callback: " + JSON.toJSONString(data));

        call(module, "add", "{\"a\": 2, \"b\": 3}", print);
        call(module, "pay", "{\"env\": 1, \"orderFlowNo\": \"ORD001\", \"businessCstNo\": \"B01\","
                + " \"platMerCstNo\": \"P01\", \"frontBackUrl\": \"/pages/order\"}", print);

        // pay started the cashier from the page; that Intent builds the cashier so that the URL it
        // loads can be printed.
        Intent started = shadowOf(page).getNextStartedActivity();
        ShowCashierActivity cashier = Robolectric.buildActivity(ShowCashierActivity.class, started).setup().get();
        System.out.println("cashier page loads: " + shadowOf((WebView) cashier.findViewById(R.id.showWb)).getLastLoadedUrl());
    }

    private static void call(UniModule module, String name, String options, UniJSCallback callback) throws Exception {
        // Calls every public method with that name that carries @UniJSMethod, passing the options
        // parsed as JSON and the callback; a name with no such method does nothing.
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(UniJSMethod.class)) {
                System.out.println(name + "(" + options + ")");
                method.invoke(module, JSON.parseObject(options), callback);
            }
        }
    }
}
