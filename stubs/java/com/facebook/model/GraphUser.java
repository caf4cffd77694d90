// Stand-in for the Facebook SDK 3.x GraphUser (a sign-in service, not rebuilt).
package com.facebook.model;

public interface GraphUser
{
	String getId();

	String getFirstName();

	String getLastName();

	Object getProperty(String propertyName);
}
