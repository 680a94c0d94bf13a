package com.taobao.weex;

import android.app.Application;

/** Stand-in for the uni-app / Weex runtime's environment: the host sets the Application it runs in. */
public class WXEnvironment {
    public static Application sApplication;

    public static Application getApplication() {
        return sApplication;
    }
}
