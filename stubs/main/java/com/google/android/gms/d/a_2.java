package com.google.android.gms.d;

/**
 * Stand-in for Play services' Continuation: turns a finished task into the next result.
 */
public interface a_2<TResult, R>
{
	R a(h<TResult> task) throws Exception;
}
