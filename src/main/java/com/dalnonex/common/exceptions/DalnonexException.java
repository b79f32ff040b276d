package com.dalnonex.common.exceptions;

import com.dalnonex.common.localization.AppLocalizer;

/**
 * Base of the products' exceptions: a message id with parameters, and an optional cause. The
 * message is the localized text of the id.
 */
public class DalnonexException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	private final String messageID;
	private final Object[] params;

	public DalnonexException(String messageID, Object[] params)
	{
		this(messageID, null, params);
	}

	public DalnonexException(String messageID, Throwable cause, Object[] params)
	{
		super(messageID, cause);
		this.messageID = messageID;
		this.params = params == null ? new Object[0] : params;
	}

	public String getMessageID()
	{
		return messageID;
	}

	@Override
	public String getMessage()
	{
		return AppLocalizer.getLocalizedString(messageID, params);
	}
}
