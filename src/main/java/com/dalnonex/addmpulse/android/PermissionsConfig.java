/*
 * Manifest editor that sets the network-state and internet permissions at construction and reports
 * that it uses the intent-filter node.
 */
package com.dalnonex.addmpulse.android;

import com.dalnonex.android.manifest.ManifestEditor;

public class PermissionsConfig extends ManifestEditor {
    public PermissionsConfig() {
        super.setUserPermissions(new String[] {
            "android.permission.ACCESS_NETWORK_STATE",
            "android.permission.INTERNET"
        });
    }

    @Override
    public boolean usesIntentFilterNode() {
        return true;
    }
}
