// Stand-in for the Facebook SDK 3.x HttpMethod (a sign-in service, not rebuilt).
package com.facebook;

public enum HttpMethod
{
	/**
	 * The SDK's DELETE is missing here.
	 */
	GET, POST
}
