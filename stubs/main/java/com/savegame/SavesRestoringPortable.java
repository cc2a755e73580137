package com.savegame;

import android.content.Context;

/**
 * Stand-in for the outside save-restoring module: no bundled save ships, so nothing is restored.
 */
public class SavesRestoringPortable
{
	public static void DoSmth(Context context)
	{
	}
}
