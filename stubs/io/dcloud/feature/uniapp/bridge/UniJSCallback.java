package io.dcloud.feature.uniapp.bridge;

/**
 * Stand-in for the uni-app host SDK: a JS callback handed to a module method. invoke delivers one
 * result and releases the callback; invokeAndKeepAlive delivers and keeps it for further calls.
 */
public interface UniJSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
