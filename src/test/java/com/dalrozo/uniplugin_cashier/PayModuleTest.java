package com.dalrozo.uniplugin_cashier;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import io.dcloud.feature.uniapp.common.UniSDKInstance;

@RunWith(RobolectricTestRunner.class)
public class PayModuleTest {

    @Test
    public void addGivesTheSum() {
        PayModule module = new PayModule();
        module.mUniSDKInstance = new UniSDKInstance(Robolectric.buildActivity(Activity.class).setup().get());
        List<Object> received = new ArrayList<>();

        module.add(JSONObject.parseObject("{\"a\": 2, \"b\": 40}"), received::add);

        assertEquals(1, received.size());
        JSONObject result = (JSONObject) received.get(0);
        assertEquals(0, result.getIntValue("code"));
        assertEquals(42, result.getIntValue("result"));
    }
}
