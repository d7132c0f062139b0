/*
 * Exposes one custom Android permission name as a string constant under a nested permission class.
 */
package com.sylarix.township;

public final class Manifest
{
	public static final class permission
	{
		public static final String amazon = "com.sylarix.permission.SharedContent.amazon";
	}
}
