package com.dalnonex.addmpulse;

import com.dalnonex.addmpulse.android.MPulseTool;
import com.dalnonex.addmpulse.apk.IpaBuilder;
import com.dalnonex.addmpulse.bundle.DylibSelector;
import com.dalnonex.addmpulse.xcode.LinkStep;
import com.dalnonex.android.manifest.PlatformTarget;
import com.dalnonex.android.manifest.ProjectRegistry;

/**
 * Registry of the AddMPulse targets: MPulseTool for Android projects, IpaBuilder for APKs,
 * DylibSelector for IPAs and app bundles, LinkStep for Xcode projects. The Titanium and agent
 * kinds get null.
 */
public class ToolFactory implements ProjectRegistry {

	@Override
	public PlatformTarget getDefaultProject() {
		return new LinkStep();
	}

	@Override
	public PlatformTarget getIdeProject() {
		return new MPulseTool();
	}

	@Override
	public PlatformTarget getAntProject() {
		return new DylibSelector();
	}

	@Override
	public PlatformTarget getEclipseProject() {
		return new IpaBuilder();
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
