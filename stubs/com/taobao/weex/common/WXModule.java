package com.taobao.weex.common;

import com.taobao.weex.WXSDKInstance;

/** Stand-in for the uni-app / Weex runtime's module base: the host sets the instance and calls the hooks. */
public class WXModule {
    public WXSDKInstance mWXSDKInstance;

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onActivityDestroy() {
    }
}
