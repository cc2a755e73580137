// Stand-in for the licence library's LicenseCheckerCallback: receives the outcome of a licence check.
package com.google.android.vending.a;

public interface e
{
	/** allow */
	void a(int reason);

	/** dontAllow */
	void b(int reason);

	/** applicationError */
	void c(int errorCode);
}
