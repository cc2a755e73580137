package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Play Games' LeaderboardsClient. Leaderboards live in memory and keep each
 * player's best score; there is one all-time, public collection.
 */
public class LeaderboardsClient
{
	public static final String ACTION_SHOW_LEADERBOARDS = "com.google.android.gms.games.stub.SHOW_LEADERBOARDS";

	private static final Map<String, Map<String, LeaderboardScore>> boards = new HashMap<String, Map<String, LeaderboardScore>>();

	private final GoogleSignInAccount account;

	LeaderboardsClient(GoogleSignInAccount account)
	{
		this.account = account;
	}

	public void submitScore(String leaderboardId, long score)
	{
		if (!boards.containsKey(leaderboardId))
			boards.put(leaderboardId, new HashMap<String, LeaderboardScore>());
		Map<String, LeaderboardScore> board = boards.get(leaderboardId);
		LeaderboardScore entry = board.get(account.getId());
		// A higher score always wins here; Play Games leaderboards can be set so lower scores rank
		// first.
		if (entry == null)
		{
			entry = new LeaderboardScore(account.getId(), account.getDisplayName());
			board.put(account.getId(), entry);
		}
		else if (entry.rawScore >= score)
			return;
		entry.rawScore = score;
		entry.timestamp = System.currentTimeMillis();
	}

	/**
	 * Best scores first, ranked from 1; the time span and collection are not told apart here.
	 */
	public Task<List<LeaderboardScore>> loadTopScores(String leaderboardId, int timeSpan, int collection, int maxResults)
	{
		List<LeaderboardScore> scores = new ArrayList<LeaderboardScore>();
		if (boards.containsKey(leaderboardId))
			scores.addAll(boards.get(leaderboardId).values());
		Collections.sort(scores, new Comparator<LeaderboardScore>()
		{
			@Override
			public int compare(LeaderboardScore a, LeaderboardScore b)
			{
				return Long.compare(b.rawScore, a.rawScore);
			}
		});
		for (int i = 0; i < scores.size(); i++)
			scores.get(i).rank = i + 1;
		return new Task<List<LeaderboardScore>>(scores.subList(0, Math.min(maxResults, scores.size())), null);
	}

	public Task<Intent> getAllLeaderboardsIntent()
	{
		return new Task<Intent>(new Intent(ACTION_SHOW_LEADERBOARDS), null);
	}
}
