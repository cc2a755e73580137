package com.dorrovo.v3x.game.services;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.games.LeaderboardScore;
import com.google.android.gms.games.Games;
import com.dorrovo.v3x.Logger;
import com.dorrovo.v3x.URLRequest;
import com.dorrovo.v3x.game.GameAPI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Google Play Games: sign-in, leaderboards, achievements and their screens, and the content the
 * games service hands out as content:// Uris.
 */
public class GameServicesAPI extends GameAPI {
	private static final String TAG = "GameServicesAPI";
	// Request code of the leaderboard and achievement screens
	static final int RC_DASHBOARD = 9010;
	// showDashboard type of the achievements screen; any other type shows the leaderboards
	static final int DASHBOARD_ACHIEVEMENTS = 1;

	private final Activity activity;
	/**
	 * The value only logs, shown nowhere else here.
	 */
	boolean debugLog;
	// Clients asked for, as GAMES | APPSTATE | SNAPSHOT bits
	int requestedClients;
	/**
	 * 1 from showDashboard until a result with RC_DASHBOARD arrives, else 0.
	 */
	private int dashboardStatus;
	/**
	 * Replaced as a whole by each retrieveScores. Ranks are looked up here.
	 */
	private List<LeaderboardScore> scores = new ArrayList<LeaderboardScore>();

	public GameServicesAPI(Activity activity, boolean debugLog, int requestedClients) {
		this.activity = activity;
		this.debugLog = debugLog;
		this.requestedClients = requestedClients;
	}

	private GoogleSignInAccount getAccount() {
		return GoogleSignIn.getLastSignedInAccount(activity);
	}

	/**
	 * A non-zero state signs in and records the player; 0 signs out. Returns the sign-in status.
	 */
	@Override
	public int connect(int state) {
		// Signing out always returns 0. It clears connected but keeps playerId.
		if (state == 0) {
			GoogleSignIn.signOut(activity);
			connected = false;
			return 0;
		}
		// The sign-in runs asynchronously. The status returned below reads the last signed-in
		// account at this moment, not the outcome of this sign-in.
		GoogleSignIn.silentSignIn(activity).addOnSuccessListener(new OnSuccessListener<GoogleSignInAccount>() {
			@Override
			public void onSuccess(GoogleSignInAccount account) {
				Logger.v(TAG, "signed in " + account.getId());
				connected = true;
				// Only set on success. A failed sign-in leaves the previous id in place.
				playerId = account.getId();
				GamePlayer player = new GamePlayer();
				player.displayName = account.getDisplayName();
				addPlayer(playerId, player);
			}
		});
		return isSignedIn();
	}

	@Override
	public int isSignedIn() {
		return getAccount() != null ? 1 : 0;
	}

	@Override
	public int reportScore(String leaderboardId, long score, long low) {
		if (getAccount() == null)
			return 0;
		Games.getLeaderboardsClient(activity, getAccount()).submitScore(leaderboardId, score);
		return 1;
	}

	/**
	 * Play Games has no score challenges.
	 */
	@Override
	public int challengeScore(String leaderboardId, long score, long low) {
		return 0;
	}

	/**
	 * A completed achievement is unlocked; an incomplete one is revealed.
	 */
	@Override
	public int reportAchievement(String achievementId, boolean completed) {
		if (getAccount() == null)
			return 0;
		if (completed)
			Games.getAchievementsClient(activity, getAccount()).unlock(achievementId);
		else
			Games.getAchievementsClient(activity, getAccount()).reveal(achievementId);
		return 1;
	}

	/**
	 * The status stays 1 while the screen is shown.
	 */
	@Override
	public int showDashboard(int type) {
		if (getAccount() == null)
			return 0;
		// Type 1 shows achievements. Any other type shows all leaderboards.
		Intent intent = (type == DASHBOARD_ACHIEVEMENTS)
				? Games.getAchievementsClient(activity, getAccount()).getAchievementsIntent().getResult()
				: Games.getLeaderboardsClient(activity, getAccount()).getAllLeaderboardsIntent().getResult();
		activity.startActivityForResult(intent, RC_DASHBOARD);
		// Set after the screen is started. onActivityResult clears it for any result code, cancel
		// included.
		dashboardStatus = 1;
		return 1;
	}

	@Override
	public int getDashboardStatus() {
		return dashboardStatus;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Other request codes are left to the other APIs that get the same result.
		if (requestCode == RC_DASHBOARD)
			dashboardStatus = 0;
	}

	/**
	 * Loads the scores ranked start+1 to start+maxResult; returns how many were loaded.
	 */
	@Override
	public int retrieveScores(String leaderboardId, int timeSpan, int frameType, int start, int maxResult) {
		if (getAccount() == null)
			return 0;
		// Loads the top start+maxResult scores, then drops the first start. Example: start 1,
		// maxResult 1 loads ranks 1 to 2 and keeps rank 2.
		List<LeaderboardScore> top = Games.getLeaderboardsClient(activity, getAccount())
				.loadTopScores(leaderboardId, timeSpan, frameType, start + maxResult).getResult();
		// Math.min gives an empty list when start is past the loaded scores. The copy detaches the
		// result from top.
		scores = new ArrayList<LeaderboardScore>(top.subList(Math.min(start, top.size()), top.size()));
		return scores.size();
	}

	/**
	 * Matches on the score's rank, not on its position in the list.
	 */
	private LeaderboardScore getScore(int rank) {
		for (LeaderboardScore score : scores) {
			if (score.getRank() == rank)
				return score;
		}
		return null;
	}

	/**
	 * -1 when no loaded score has that rank.
	 */
	@Override
	public int getResultScore(int rank) {
		LeaderboardScore score = getScore(rank);
		// getRawScore is a long. Scores beyond the int range wrap in the cast.
		return score == null ? -1 : (int) score.getRawScore();
	}

	/**
	 * "rank;playerId;displayName;score;timestamp", or five empty fields.
	 */
	@Override
	public String getResultScoresRow(int rank, int index) {
		LeaderboardScore score = getScore(rank);
		if (score == null)
			return ";;;;";
		return score.getRank() + ";" + score.getScoreHolderPlayerId() + ";" + score.getScoreHolderDisplayName()
				+ ";" + score.getRawScore() + ";" + score.getTimestampMillis();
	}

	/**
	 * Copies the content at the Uri into the files dir under the task's file name; the task turns
	 * 200, or 400 when the content can't be read.
	 */
	@Override
	public void handleRequestResult(URLRequest.DownloadTask task, int reqType, Uri data) {
		try {
			// Only the last name segment is kept. Example: "photos/42.png" is stored as files
			// dir/42.png, and equal names overwrite each other.
			task.file = new File(activity.getFilesDir(), new File(task.fileName).getName());
			InputStream input = activity.getContentResolver().openInputStream(data);
			FileOutputStream output = new FileOutputStream(task.file);
			byte[] buffer = new byte[4096];
			int count;
			while ((count = input.read(buffer)) != -1)
				output.write(buffer, 0, count);
			output.close();
			input.close();
			// 200 is set only after the whole copy.
			task.status = 200;
		} catch (Exception e) {
			Logger.logException(e);
			// Any exception, including content that cannot be opened, gives 400.
			task.status = 400;
		}
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
	@Override
	public void onActivityStarted(Activity activity) {}
	@Override
	public void onActivityResumed(Activity activity) {}
	@Override
	public void onActivityPaused(Activity activity) {}
	@Override
	public void onActivityStopped(Activity activity) {}
	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
	@Override
	public void onActivityDestroyed(Activity activity) {}
}
