package com.taobao.weex.bridge;

/** Stand-in for the uni-app / Weex runtime's callback into JS; the host implements it. */
public interface JSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
