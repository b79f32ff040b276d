package com.dalnonex.common.exceptions;

/**
 * Raised for a request the server side (the conductor) cannot act on, such as an invalid URL.
 */
public class ConductorException extends DalnonexException
{
	private static final long serialVersionUID = 1L;

	public ConductorException(String messageID)
	{
		super(messageID, new Object[0]);
	}
}
