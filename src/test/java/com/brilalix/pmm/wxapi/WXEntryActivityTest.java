/*
 * Starts WXEntryActivity by explicit component inside the app's package, as the WeChat callback
 * does. It checks that the Activity carries the translucent theme and has already finished itself
 * by the end of setup.
 */
package com.brilalix.pmm.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;

import com.brilalix.pmm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {
    @Test
    public void weChatCallbackOpensEntryActivityWhichFinishes() {
        Intent intent = new Intent().setComponent(new ComponentName("com.brilalix.pmm", "com.brilalix.pmm.wxapi.WXEntryActivity"));
        WXEntryActivity activity = Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get();
        assertEquals(R.style.DCloudTranslucentTheme, activity.getThemeResId());
        assertTrue(activity.isFinishing());
    }
}
