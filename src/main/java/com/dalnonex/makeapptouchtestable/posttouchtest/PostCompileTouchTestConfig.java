package com.dalnonex.makeapptouchtestable.posttouchtest;

import com.dalnonex.android.manifest.EclipseProject;

/**
 * Names the run configuration and ant file used by the post compile flow for compiled apps.
 */
public final class PostCompileTouchTestConfig extends EclipseProject {

	/**
	 * Fills the launch, project and prefix fields inherited from EclipseProject; the prefix
	 * matches the base name of both files.
	 */
	public PostCompileTouchTestConfig(){
		this.launchConfigFiles = new String[] { "post_compile_touchtest.launch" };
		this.projectFiles = new String[] { "post_compile_touchtest.xml" };
		this.launchPrefix = "post_compile_touchtest";
	}	
	

}
