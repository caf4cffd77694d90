// Stand-in for the Facebook SDK 3.x exception for a login that the user cancelled.
package com.facebook;

/**
 * Extends RuntimeException directly, unlike the SDK, where it extends FacebookException.
 */
public class FacebookOperationCanceledException extends RuntimeException
{
}
