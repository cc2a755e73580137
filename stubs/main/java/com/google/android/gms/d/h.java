package com.google.android.gms.d;

import android.app.Activity;

/**
 * Stand-in for Play services' Task. The stand-in services answer at once, so every task is
 * already complete: listeners run as they are added, with the result or the failure.
 */
public class h<TResult>
{
	private final TResult result;
	private final Exception exception;

	public h(TResult result, Exception exception)
	{
		this.result = result;
		this.exception = exception;
	}

	/**
	 * The result; a failed task throws its failure, wrapped.
	 */
	public TResult d()
	{
		if (exception != null)
			throw new IllegalStateException(exception);
		return result;
	}

	public h<TResult> a(e<? super TResult> listener)
	{
		if (exception == null)
			listener.a(result);
		return this;
	}

	public h<TResult> a(Activity activity, e<? super TResult> listener)
	{
		return a(listener);
	}

	public h<TResult> a(d listener)
	{
		if (exception != null)
			listener.a(exception);
		return this;
	}

	public h<TResult> a(c_2<TResult> listener)
	{
		listener.a(this);
		return this;
	}

	/**
	 * Runs the continuation on this task; what it throws fails the new task.
	 */
	public <R> h<R> a(a_2<TResult, R> continuation)
	{
		try
		{
			return new h<R>(continuation.a(this), null);
		}
		catch (Exception e)
		{
			return new h<R>(null, e);
		}
	}
}
