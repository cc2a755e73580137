package com.google.android.gms.games;

/**
 * Stand-in for Play Games' LeaderboardScore: one player's best score on a leaderboard.
 */
public class LeaderboardScore
{
	final String playerId;
	final String displayName;
	long rawScore;
	long timestamp;
	long rank;

	LeaderboardScore(String playerId, String displayName)
	{
		this.playerId = playerId;
		this.displayName = displayName;
	}

	public long getRank()
	{
		return rank;
	}

	public long getRawScore()
	{
		return rawScore;
	}

	public String getScoreHolderPlayerId()
	{
		return playerId;
	}

	public String getScoreHolderDisplayName()
	{
		return displayName;
	}

	public long getTimestampMillis()
	{
		return timestamp;
	}
}
