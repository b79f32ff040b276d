/*
 * Lists getters for the platform targets, one per project kind, with a shared default target
 * created once when the interface is initialized.
 */
package com.dalnonex.android.manifest;

import com.dalnonex.makeapptouchtestable.f.LiteTiProject;

public interface ProjectRegistry {
    PlatformTarget DEFAULT_PROJECT = new LiteTiProject();

    PlatformTarget getDefaultProject();
    PlatformTarget getAppBundleProject();
    PlatformTarget getApkProject();
    PlatformTarget getAgentProject();
    PlatformTarget getAndroidProject();
    PlatformTarget getTitaniumIosProject();
    PlatformTarget getTitaniumAndroidProject();
}
