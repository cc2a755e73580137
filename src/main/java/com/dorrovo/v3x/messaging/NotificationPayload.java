/*
 * Holds one notification's fields and converts them to and from JSON, the form used for stored
 * schedule entries, the last received push and the extra on tap intents.
 */
package com.dorrovo.v3x.messaging;

import com.dorrovo.v3x.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationPayload {
	/**
	 * Defaults to 0 when absent from the JSON.
	 */
	public int id;
	 /**
	  * Planned display time in epoch milliseconds; 0 for pushes shown at once.
	  */
	 public long time;
	 
	 public String title;
	 public String icon;
	 public String body;
	 
	 public String category;
	 public String action;
	 
	 public String imageUrl;

	 public static NotificationPayload deserialize(String payload, boolean decode) {
		 NotificationPayload notification = null;
		 try {
			 notification = new NotificationPayload();
			 JSONObject json = new JSONObject(payload);
			 // time is required: a missing or non-numeric value throws, and the result is null.
			 notification.time = json.getLong("time");
			 // optString gives the empty string, not null, for absent keys, so these fields are
			 // never null after parsing.
			 notification.category = json.optString("category");
			 notification.icon = json.optString("icon");
             notification.id = json.optInt("id");
			 notification.imageUrl = json.optString("imageurl");
			 notification.action = json.optString("action");

			 // decode runs title and body through Utils.unescapeJava; false keeps them as stored.
			 if (decode) {
				 notification.title = Utils.unescapeJava(json.optString("title"));
				 notification.body = Utils.unescapeJava(json.optString("body"));
			 }
			 else {
				 notification.title = json.optString("title");
				 notification.body = json.optString("body");
			 }
		 } catch (Exception e) {
			 notification = null;
			 e.printStackTrace();
		 }

		 return notification;
	 }

	 public String toJson() {
		String urlImage = null;
		try {
			JSONObject json = new JSONObject();
			json.put("time", time);
            json.put("id", id);

			// Null fields are left out, while time and id are always written; for example, time 0,
			// id 0 and title Hi give {"time":0,"id":0,"title":"Hi"}.
			if (title != null)
				json.put("title", title);
			if (body != null)
				json.put("body", body);
			if (icon != null)
				json.put("icon", icon);
			if (category != null)
				json.put("category", category);
			if (imageUrl != null)
				json.put("imageurl", imageUrl);
			if (action != null)
				json.put("action", action);

			urlImage = json.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		 // Null if building the JSON failed.
		 return urlImage;
	 }

	public String getPreferenceKey() {
		// Time followed by title: for example, 1000 and Hi give 1000Hi, and a null title appends
		// null.
		return Long.toString(time).toString() + title;
	}
}
