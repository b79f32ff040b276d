/*
 * Instruments Android projects for MPulse. The static block sets the inherited static jar lists
 * and task prefix. createProjectEditor supplies PostCompileConfig, and setUseDomForManifest
 * installs PermissionsConfig as the manifest editor.
 */
package com.dalnonex.addmpulse.android;

import com.dalnonex.addmpulse.android.config.PostCompileConfig;
import com.dalnonex.android.manifest.AndroidProjectInstrumenter;
import com.dalnonex.android.manifest.EclipseProject;

public class MPulseTool extends AndroidProjectInstrumenter {
    static {
        jarsDirName = "MPulse";
        libJars = new String[] {
            jarsDirName + ".jar",
            "aspectjrt.jar"
        };
        dependencyJars = new String[] {
            jarsDirName + ".jar",
            jarsDirName + "AntTasks.jar",
            "aspectjrt.jar",
            "aspectjtools.jar"
        };
        weavingJars = new String[] {
            jarsDirName + ".jar"
        };
        // Gives "mpulse", the lower-case form of jarsDirName.
        taskPrefix = jarsDirName.toLowerCase();
    }

    @Override
    public void build() throws Exception {
        super.build();
    }

    @Override
    protected EclipseProject createProjectEditor() {
        return new PostCompileConfig();
    }

    @Override
    public void setUseDomForManifest(boolean shouldUseDom) {
        // The flag is not read; a PermissionsConfig is installed whatever value is passed.
        manifest = new PermissionsConfig();
    }

    @Override
    public void cleanup() {
    }

    @Override
    public void shutdown() throws Exception {
    }

    @Override
    public boolean shouldCheckMinSdk() {
        return false;
    }
}
