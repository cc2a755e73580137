package com.google.android.gms.tasks;

import android.app.Activity;

/**
 * Stand-in for Play services' Task. The stand-in services answer at once, so every task is
 * already complete: listeners run as they are added, with the result or the failure.
 */
public class Task<TResult>
{
	private final TResult result;
	private final Exception exception;

	public Task(TResult result, Exception exception)
	{
		this.result = result;
		this.exception = exception;
	}

	/**
	 * The result; a failed task throws its failure, wrapped.
	 */
	public TResult getResult()
	{
		if (exception != null)
			throw new IllegalStateException(exception);
		return result;
	}

	public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener)
	{
		if (exception == null)
			listener.onSuccess(result);
		return this;
	}

	public Task<TResult> addOnSuccessListener(Activity activity, OnSuccessListener<? super TResult> listener)
	{
		// The activity is ignored; Play services removes such a listener when the activity stops.
		return addOnSuccessListener(listener);
	}

	public Task<TResult> addOnFailureListener(OnFailureListener listener)
	{
		if (exception != null)
			listener.onFailure(exception);
		return this;
	}

	public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener)
	{
		listener.onComplete(this);
		return this;
	}

	/**
	 * Runs the continuation on this task; what it throws fails the new task.
	 */
	public <R> Task<R> continueWith(Continuation<TResult, R> continuation)
	{
		try
		{
			return new Task<R>(continuation.then(this), null);
		}
		catch (Exception e)
		{
			return new Task<R>(null, e);
		}
	}
}
