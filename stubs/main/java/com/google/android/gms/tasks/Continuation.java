package com.google.android.gms.tasks;

/**
 * Stand-in for Play services' Continuation: turns a finished task into the next result.
 */
public interface Continuation<TResult, R>
{
	R then(Task<TResult> task) throws Exception;
}
