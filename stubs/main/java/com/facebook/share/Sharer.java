package com.facebook.share;

/**
 * Stand-in for the Facebook SDK's Sharer: only its Result, passed to a share's success callback.
 */
public class Sharer
{
	public static class Result
	{
	}
}
