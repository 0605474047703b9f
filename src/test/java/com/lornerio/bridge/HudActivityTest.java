package com.lornerio.bridge;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class HudActivityTest {
    @Test
    public void startsOnTheHudPageAndItsStateCarriesTheLaunchName() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HudActivity.class).putExtra("name", "Asha");
        HudActivity activity = Robolectric.buildActivity(HudActivity.class, intent).setup().get();
        ShadowWebView web = shadowOf(activity.webView);
        assertEquals("file:///android_asset/hud.html", web.getLastLoadedUrl());
        HudActivity.Api page = (HudActivity.Api) web.getJavascriptInterface("Android");
        assertEquals("Asha", new JSONObject(page.state()).getString("name"));
    }
}
