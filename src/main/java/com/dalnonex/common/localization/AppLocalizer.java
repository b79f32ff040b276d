package com.dalnonex.common.localization;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks up the products' messages in the bundle shipped with the code and fills in their
 * arguments. An unknown key comes back as itself.
 */
public final class AppLocalizer
{
	private static final ResourceBundle MESSAGES = ResourceBundle.getBundle("com.dalnonex.common.localization.messages");

	private AppLocalizer()
	{
	}

	public static String getLocalizedString(String key, Object... args)
	{
		String pattern;
		try
		{
			pattern = MESSAGES.getString(key);
		}
		catch (MissingResourceException ex)
		{
			return key;
		}
		return args == null || args.length == 0 ? pattern : MessageFormat.format(pattern, args);
	}
}
