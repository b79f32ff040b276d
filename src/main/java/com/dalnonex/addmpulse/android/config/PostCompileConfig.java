/*
 * Eclipse project editor whose constructor points the launch file, project file and launch prefix
 * at the post_compile_mpulse names.
 */
package com.dalnonex.addmpulse.android.config;

import com.dalnonex.android.manifest.EclipseProject;

public final class PostCompileConfig extends EclipseProject {
    public PostCompileConfig() {
        super();
        launchConfigFiles = new String[] { "post_compile_mpulse.launch" };
        projectFiles = new String[] { "post_compile_mpulse.xml" };
        launchPrefix = "post_compile_mpulse";
    }
}
