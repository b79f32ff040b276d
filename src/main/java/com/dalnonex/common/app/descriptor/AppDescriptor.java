package com.dalnonex.common.app.descriptor;

/**
 * Builds the XML text that describes an app in the repository: the body of a "mobileapp" object.
 * Each argument that is given (not null and not empty) becomes one element.
 */
public class AppDescriptor
{
	private static final String[] ELEMENTS = { "name", "platforms", "minOSVersion", "deviceFamily", "packageName", "launchURL", "icon" };

	private AppDescriptor()
	{
	}

	public static String create(String name, String platforms, String minOSVersion, String deviceFamily, String packageName, String launchUrl, String icon)
	{
		String[] values = { name, platforms, minOSVersion, deviceFamily, packageName, launchUrl, icon };
		StringBuilder xml = new StringBuilder("<mobileApp>");
		for (int i = 0; i < values.length; i++)
		{
			if (values[i] != null && values[i].length() > 0)
			{
				xml.append('<').append(ELEMENTS[i]).append('>').append(values[i].replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")).append("</").append(ELEMENTS[i]).append('>');
			}
		}
		return xml.append("</mobileApp>").toString();
	}
}
