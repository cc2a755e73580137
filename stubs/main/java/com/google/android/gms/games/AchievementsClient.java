package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Play Games' AchievementsClient. Achievements live in memory per account; the
 * achievements screen is shown with the revealed and unlocked ones.
 */
public class AchievementsClient
{
	public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.stub.SHOW_ACHIEVEMENTS";

	private static final Map<String, ArrayList<String>> unlocked = new HashMap<String, ArrayList<String>>();
	private static final Map<String, ArrayList<String>> revealed = new HashMap<String, ArrayList<String>>();

	private final GoogleSignInAccount account;

	AchievementsClient(GoogleSignInAccount account)
	{
		this.account = account;
	}

	private static void add(Map<String, ArrayList<String>> states, String accountId, String achievementId)
	{
		if (!states.containsKey(accountId))
			states.put(accountId, new ArrayList<String>());
		if (!states.get(accountId).contains(achievementId))
			states.get(accountId).add(achievementId);
	}

	public void unlock(String achievementId)
	{
		// Unlocking does not reveal here; in Play Games an unlocked achievement is also shown.
		add(unlocked, account.getId(), achievementId);
	}

	public void reveal(String achievementId)
	{
		add(revealed, account.getId(), achievementId);
	}

	public Task<Intent> getAchievementsIntent()
	{
		Intent intent = new Intent(ACTION_SHOW_ACHIEVEMENTS)
				.putStringArrayListExtra("unlocked", unlocked.get(account.getId()))
				.putStringArrayListExtra("revealed", revealed.get(account.getId()));
		return new Task<Intent>(intent, null);
	}
}
