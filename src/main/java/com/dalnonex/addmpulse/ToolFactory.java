package com.dalnonex.addmpulse;

import com.dalnonex.addmpulse.android.MPulseTool;
import com.dalnonex.android.manifest.PlatformTarget;
import com.dalnonex.android.manifest.ProjectRegistry;

/**
 * Registry that supplies a target only for the IDE project kind. Every other project kind gets
 * null, so MPulseTool is the only target produced here.
 */
public class ToolFactory implements ProjectRegistry {

	@Override
	public PlatformTarget getDefaultProject() {
		return null;
	}

	@Override
	public PlatformTarget getIdeProject() {
		return new MPulseTool();
	}

	@Override
	public PlatformTarget getAntProject() {
		return null;
	}

	@Override
	public PlatformTarget getEclipseProject() {
		return null;
	}

	@Override
	public PlatformTarget getMavenProject() {
		return null;
	}

	@Override
	public PlatformTarget getGradleProject() {
		return null;
	}

	@Override
	public PlatformTarget getAndroidProject() {
		return null;
	}
	
}
