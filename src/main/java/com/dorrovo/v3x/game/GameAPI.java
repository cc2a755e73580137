/*
 * Static native-prefixed entry points mostly forward game-service calls to the GameAPI instance
 * held in AppActivity.GameState.gameAPI, and return a fixed fallback (-1, 0, an empty string or
 * four semicolons) when no instance is installed. The class also keeps a shared table of players
 * keyed by ID; addPlayer fills it, and the name, photo and reverse lookups read it. Subclasses
 * implement the abstract methods for a concrete service and also receive activity lifecycle
 * callbacks.
 */
package com.dorrovo.v3x.game;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.dorrovo.v3x.AppActivity;
import com.dorrovo.v3x.URLRequest;

import java.util.Enumeration;
import java.util.Hashtable;

public abstract class GameAPI implements Application.ActivityLifecycleCallbacks {
	
	/**
	 * Being a non-static inner class, a GamePlayer can only be created through a GameAPI instance.
	 */
	public class GamePlayer {
		/** 用户名 */
		public String displayName;
		/** 小头像URL */
		public String photoUrl;
		/** 大头像URL */
		public String hiResPhotoUrl;
	}

	public static boolean connected;
	/** 当前玩家ID */
	public static String playerId;
	/** 玩家列表(key为ID) */
	static Hashtable<String, GamePlayer> players = new Hashtable<String, GamePlayer>();
	
	/**
	 * Null ids or players are dropped, which Hashtable would otherwise reject; a repeated id
	 * replaces the earlier entry.
	 */
	public static void addPlayer(String id, GamePlayer player) {
		if(player != null && id != null) {
			if(players != null) {
				players.put(id, player);
			}
		}
	}
	
	/**
	 * Linear scan that returns the first id whose name matches, in the Hashtable's unspecified key
	 * order, so duplicate names give an arbitrary id. A null argument finds nothing, but a stored
	 * player with a null displayName throws NullPointerException.
	 */
	public static String reverseLookupFromAlias(String displayName) {
		Enumeration<String> _enum = players.keys();
		while (_enum.hasMoreElements()) {
			String key = _enum.nextElement();
			if(players.get(key).displayName.equals(displayName))
				return key;
		}
		return null;
	}
	
	/** 根据ID获取玩家信息 */
	public static GamePlayer getPlayer(String id) {
		// Hashtable throws NullPointerException for a null id.
		if(players.containsKey(id))
			return players.get(id);
		else
			return null;
	}
	
	/** 取头像URL */
	public static String nativeGetPhotoURL(String id, int hiRes) {
		// Any nonzero hiRes picks the large photo. Unknown ids and missing URLs both return an
		// empty string, never null.
		GamePlayer player = getPlayer(id);
		if(player == null) return "";
		if(hiRes != 0) {
			return player.hiResPhotoUrl == null? "" : player.hiResPhotoUrl;
		} else {
			return player.photoUrl == null? "" : player.photoUrl;
		}
	}
	
	/** 取用户名 */
	public static String nativeGetDisplayName(String id, int hiRes) {
		GamePlayer player = getPlayer(id);
		// Unknown ids give an empty string, but a known player without a name returns null.
		if(player == null) return "";
		return player.displayName;
	}
	
	/**
	 * Get Leaderboard Score by rank
	 */
	public static int nativeGetResultScoreResults(int rank) {
		if(AppActivity.GameState.gameAPI == null) return -1; 
		return AppActivity.GameState.gameAPI.getResultScore(rank);
	}
	
	/**
	 * Get Leaderboard Score Information by rank
	 */
	public static String nativeGetResultScoresRow(int rank, int index) {
		if(AppActivity.GameState.gameAPI == null) return ";;;;"; 
		return AppActivity.GameState.gameAPI.getResultScoresRow(rank, index);
	}
	
	/**
	 * Retrieve Leaderboard
	 */
	public static int nativeRetrievesScores(String lid, int timeSpan, int friendsCollection, int start, int len) {
		if(AppActivity.GameState.gameAPI == null) return -1; 
		return AppActivity.GameState.gameAPI.retrieveScores(lid, timeSpan, friendsCollection, start, len);
	}
	
	public static int nativeRetrievesPlayerScore(String lid, int timeSpan, int friendsCollection, int start) {
		return -1;
	}
	
	/**
	 * Report Score
	 */
	public static int nativeReportScore(String lid, long score, long low) {
		if(AppActivity.GameState.gameAPI == null) return -1; 
		return AppActivity.GameState.gameAPI.reportScore(lid, score, low);
	}
	
	public static int nativeChallengeScore(String lid, long score, long low) {
		if(AppActivity.GameState.gameAPI == null) return -1; 
		return AppActivity.GameState.gameAPI.challengeScore(lid, score, low);
	}
	
	/**
	 * Report Achievement
	 */
	public static int nativeReportAchievement(String aid, boolean completed) {
		if(AppActivity.GameState.gameAPI == null) return -1; 
		return AppActivity.GameState.gameAPI.reportAchievement(aid, completed);
	}
	
	/**
	 * Show Dashboard UI
	 */
	public static int nativeShowDashboard(int type) {
		if(AppActivity.GameState.gameAPI == null) return -1; 
		return AppActivity.GameState.gameAPI.showDashboard(type);
	}
	
	/**
	 * Get the Current Dashboard Status
	 */
	public static int nativeGetDashboardStatus() {
		if(AppActivity.GameState.gameAPI == null) return -1; 
		return AppActivity.GameState.gameAPI.getDashboardStatus();
	}

	/** 返回登录状态 */
	public static int nativeIsSignedIn() {
		if(AppActivity.GameState.gameAPI == null) return 0; 
		return AppActivity.GameState.gameAPI.isSignedIn();		
	}

	/** 连接Game Services */
	public static int nativeConnect(int state) {
		if(AppActivity.GameState.gameAPI == null) return -1;
		// Rebuilds the table if it was set to null, so players seen after connecting have
		// somewhere to go.
		if(players == null){
			players = new Hashtable<String, GamePlayer>();
		}
		return AppActivity.GameState.gameAPI.connect(state);
	}
	
	/**
	 * Get Current Player ID
	 */
	public static String nativeGetPlayerID() {
		// The order matters: an unset id gives an empty string, with no service installed the
		// cached id is returned as it is, and a signed-out service hides it.
		if(playerId == null) return "";
		if(AppActivity.GameState.gameAPI == null) return playerId;
		if(AppActivity.GameState.gameAPI.isSignedIn() == 0) return "";
		return playerId;
	}
	
	/** Request result handler */
	public abstract void handleRequestResult(URLRequest.DownloadTask task, int reqType, Uri data);
	/** Activity Result handler */
	public abstract void onActivityResult(int requestCode, int resultCode, Intent intent);
	
	public abstract int connect(int state);
	public abstract int isSignedIn();
	public abstract int reportScore(String leaderboardId, long score, long low);
	public abstract int challengeScore(String leaderboardId, long score, long low);
	public abstract int reportAchievement(String achievementId, boolean completed);
	public abstract int showDashboard(int type);
	public abstract int getDashboardStatus();
	public abstract int retrieveScores(String leaderboardId, int timeSpan, int frameType,int start, int maxResult);
	public abstract int getResultScore(int rank);
	public abstract String getResultScoresRow(int rank,int index);	
}
