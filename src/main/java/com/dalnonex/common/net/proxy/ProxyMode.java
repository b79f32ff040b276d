package com.dalnonex.common.net.proxy;

/**
 * How outgoing HTTP connections reach the server.
 */
public enum ProxyMode
{
	DO_NOT_USE_PROXY,
	USE_SPECIFIC_HTTP_PROXY
}
