package com.dalnonex.common.localization;

import java.util.ResourceBundle;

/**
 * The product's branding: the version number the build writes into version.properties.
 */
public final class Branding
{
	private Branding()
	{
	}

	public static String getVersionNumber()
	{
		return ResourceBundle.getBundle("com.dalnonex.common.localization.version").getString("version");
	}
}
