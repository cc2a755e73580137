package com.google.android.gms.d;

/**
 * Stand-in for Play services' OnCompleteListener.
 */
public interface c_2<TResult>
{
	void a(h<TResult> task);
}
