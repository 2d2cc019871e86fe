package com.brivovia.payment.sdk.web;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.brivovia.payment.callback.Callback;
import com.brivovia.payment.sdk.BackToAndroid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PayWebViewTest {

    private final List<String> calls = new ArrayList<String>();

    private Callback record(final String name) {
        return new Callback() {
            @Override
            public void dispatch(Object... params) {
                calls.add(name + Arrays.toString(params));
            }
        };
    }

    @Test
    public void pageJavaScriptReachesTheCallbacksThroughBackToAndroid() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PayWebViewLegacy impl = new PayWebViewModern(activity);
        PayWebView webView = new PayWebView(activity, impl, new PayWebViewClient(activity));
        webView.setOnCloseCallback(record("close"));
        webView.setOnPayResultCallback(record("payResult"));
        webView.setOnScrollTopCallback(record("scrollTop"));
        webView.initSettings();

        BackToAndroid bridge = (BackToAndroid) shadowOf(impl).getJavascriptInterface("BackToAndroid");
        bridge.setOrderData("{&quot;data&quot;:{&quot;order_status&quot;:&quot;01&quot;}}");
        bridge.setOrderData("<p>payment page error</p>");
        bridge.scrollToTop();
        bridge.backToGame();
        assertEquals(Arrays.asList("payResult[01]", "payResult[]", "scrollTop[]", "close[]"), calls);
    }
}
