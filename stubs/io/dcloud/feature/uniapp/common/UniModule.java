// Stand-in for the uni-app SDK, which no registry serves: the base of a native module. The uni-app
// runtime (here: the caller) sets mUniSDKInstance, whose context is the page that calls the module.
package io.dcloud.feature.uniapp.common;

public class UniModule {
    public UniSDKInstance mUniSDKInstance;
}
