package io.dcloud.feature.uniapp.common;

import com.taobao.weex.WXSDKInstance;

/** Stand-in for the uni-app runtime's base of uni modules: the host sets the instance and calls the hooks. */
public abstract class UniDestroyableModule {
    public WXSDKInstance mUniSDKInstance;

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public abstract void destroy();
}
