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
	public PlatformTarget getAndroidProject() {
		return new MPulseTool();
	}

	@Override
	public PlatformTarget getAppBundleProject() {
		return new DylibSelector();
	}

	@Override
	public PlatformTarget getApkProject() {
		return new IpaBuilder();
	}

	@Override
	public PlatformTarget getTitaniumIosProject() {
		return null;
	}

	@Override
	public PlatformTarget getTitaniumAndroidProject() {
		return null;
	}

	@Override
	public PlatformTarget getAgentProject() {
		return null;
	}
	
}
