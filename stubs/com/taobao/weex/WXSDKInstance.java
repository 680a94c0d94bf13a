package com.taobao.weex;

import android.content.Context;

/** Stand-in for the uni-app / Weex runtime's page instance: it holds the page's context. */
public class WXSDKInstance {
    private final Context context;

    public WXSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
