package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.UniSDKInstance;

/**
 * Stand-in for the uni-app host SDK: the base of every native module. The host sets
 * mUniSDKInstance for the page that owns the module and calls onActivityDestroy when that page
 * closes.
 */
public class UniModule {
    public UniSDKInstance mUniSDKInstance;

    public void onActivityDestroy() {
    }
}
