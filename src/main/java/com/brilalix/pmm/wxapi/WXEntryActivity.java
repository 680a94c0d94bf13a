/*
 * Empty subclass inheriting all behavior from the Weixin OAuth callback activity.
 */
package com.brilalix.pmm.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {
}
