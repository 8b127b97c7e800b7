/*
 * Wraps one tweet JSON object, shaped like a Twitter API response with a nested user object, and
 * returns its date, text and author fields as strings. Each getter reads its keys on demand and
 * returns "" when a key is missing.
 */
package no.dalbemex.vk2014.eventobjects;

import java.text.ParseException;

import no.dalbemex.vk2014.utils.DateConverter;

import org.json.JSONException;
import org.json.JSONObject;

public class Tweet {
		private JSONObject tweet;
		private String thumb = "";
		
		public Tweet(JSONObject tweet) {
			this.tweet = tweet;
		}
		
		public JSONObject getJsonContent() {
			return this.tweet;
		}
		
		public String getDate(){
			String d ="";
			try {
				String string = this.tweet.getString("created_at");
				// A created_at value that DateConverter cannot parse also yields "", after its
				// stack trace is printed.
				try {
					d = DateConverter.getTwitterDate(string);
				} catch (ParseException e) {
					e.printStackTrace();
					d = "";
				}
			} catch (JSONException e) { }
			return d;
		}
		
		public String getScreenName(){
			String sc ="";
			try {
				JSONObject user = this.tweet.getJSONObject("user");
				sc = user.getString("screen_name");
			} catch (JSONException e) { }
			return sc;
		}
		
		public String getText(){
			String t = "";
			try {
				t = this.tweet.getString("text");
			} catch (JSONException e) { }
			return t;
		}
		
		public String getName(){
			String n = "";
			try {
				JSONObject user = this.tweet.getJSONObject("user");
				n = user.getString("name");
			} catch (JSONException e) { }
			return n;
		}
		
		/**
		 * Caches the user's HTTPS profile image URL in thumb, but a missing user object or key
		 * returns "" instead of the cached value.
		 */
		public String getThumb(){
			try { 
				JSONObject user = tweet.getJSONObject("user");
				this.thumb = user.getString("profile_image_url_https");
			} 
			catch (JSONException e) { return "";
			}
			return thumb;
		}
		
	}
