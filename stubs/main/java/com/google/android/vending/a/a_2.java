// Stand-in for the licence library's AESObfuscator: it only holds what it was made with.
package com.google.android.vending.a;

public class a_2
{
	private final byte[] salt;
	private final String packageName;
	private final String deviceId;

	public a_2(byte[] salt, String packageName, String deviceId)
	{
		this.salt = salt;
		this.packageName = packageName;
		this.deviceId = deviceId;
	}
}
