/*
 * Wraps one message JSON object and its nested sender object, giving the message's date, text and
 * read state plus the sender's profile fields. Message getters read from messageObj and sender
 * getters from senderObj, reading the key again on each call and storing the result in a matching
 * field. Instances sort by compareName, which callers fill in before sorting. The token is also
 * set from outside and never comes from the JSON.
 */
package no.dalbemex.vk2014.eventobjects;

import android.content.Context;

import no.dalbemex.vk2014.utils.DateConverter;

import org.apache.commons.lang.WordUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SenderMessage implements Comparable<SenderMessage> {
		private String surname = "";
		private String unreadMessages = "0";
		private String firstname = "";
		private String token = "";
		private String photo = "";
		private String iAm = "";
		private String city = "";
		private String email = "";
		private String thumb = "";
		private String description = "";
		private String company = "";
		private String userId = "";
		private String fullname = "";
		/**
		 * Sort key for compareTo; nothing in this class assigns it, so it stays "" unless a caller
		 * sets it.
		 */
		public String compareName = "";
		private String facebook = "";
		private String linkedin = "";
		private String twitter = "";
		private String web = "";
		private String sendDate = "";
		private String text = "";
		private String readDate = "";
		private String guid = "";
		private boolean isRead;
		
		private JSONObject messageObj;
		private JSONObject senderObj;
		
		/**
		 * Pulls out the nested "sender" object once; if that key is missing the exception is
		 * swallowed and senderObj stays null, so every sender getter depends on the key having
		 * been present.
		 */
		public SenderMessage(JSONObject _messageObj) {
			this.messageObj = _messageObj;
			try {
				senderObj = messageObj.getJSONObject("sender");
			} catch (JSONException e) {}
			
		}
		@Override
		public int compareTo(SenderMessage other) {
			return compareName.compareTo(other.compareName);
		}
		
		/**
		 * Formats the raw sendDate through DateConverter with the given context; on a missing key
		 * it prints the trace and returns the last stored value, "" at first.
		 */
		public String getSendDate(Context context) {
			try {
				sendDate = DateConverter.convertToNicedateNoTZ(messageObj.getString("sendDate"), context);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return sendDate;
		}
		
		public String getText(){
			try {
				text =  messageObj.getString("text");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return text;
		}
		public String getReadDate(){
			try {
				readDate =  messageObj.getString("readDate");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return readDate;
		}
		/**
		 * A missing isRead key leaves the field at its last value, false by default.
		 */
		public boolean getIsRead(){
			try {
				isRead =  messageObj.getBoolean("isRead");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return isRead;
		}
		/**
		 * Reads from the sender object, not the message, and uses a different key from getId's
		 * "id".
		 */
		public String getGuid(){
			try {
				guid =  senderObj.getString("guid");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return guid;
		}
		
		public String getUnreadMessages() {
			try {
				this.unreadMessages = senderObj.getString("unreadMessages");
			} catch (JSONException e) { 
				return "";
			}
			
			return this.unreadMessages;
		}
		public String getId(){
			try {
				this.userId = senderObj.getString("id");
			} catch (JSONException e) {  }
			return this.userId;
		}
		
		public String getThumb(){
			try { 
				this.thumb = senderObj.getString("thumb");
			} 
			catch (JSONException e) { return "";
			}
			return thumb;
		}
		
		public String getDescription() {
			try {
				this.description = senderObj.getString("description");
			} catch (JSONException e) { 
				return "";
			}
			
			return this.description;
		}
		
		public String getEmail() {
			try {
				this.email = senderObj.getString("email");
			} catch (JSONException e) { 
				return "";
			}
			
			return this.email;
		}
		
		/**
		 * Gives a fresh empty JSONArray when the sender has no skills, so callers can iterate
		 * without checking for null.
		 */
		public JSONArray getSkills(){
			JSONArray theskills;
			try {
				theskills= senderObj.getJSONArray("skills");
			} catch (JSONException e) {
				theskills = new JSONArray();
			}
			return theskills;
		}
		
		public String getCompany() {
			try {
				this.company = senderObj.getString("company");
			} catch (JSONException e) { 
				return "";
			}
			
			return this.company;
		}

		/**
		 * @param token The token to set.
		 */
		public void setToken(String token) {
			// Kept only in memory; it is not part of the JSON and no other getter touches it.
			this.token = token;
		}

		/**
		 * @return Returns the token.
		 */
		public String getToken() {
			return this.token;
		}

		public String getPhoto() {
			try {
				this.photo = senderObj.getString("photo");
			} catch (JSONException e) { 
				return "";
			}
			
			return this.photo;
		}

		public String getFirstname() {
			try {
				this.firstname = senderObj.getString("firstname");
			} catch (JSONException e) { 
				return "";
			}
			return this.firstname;
		}
		public String getSurname() {
			try {
				this.surname = senderObj.getString("surname");
			} catch (JSONException e) { 
				return "";
			}
			
			return this.surname;
		}

		public String getIam(){
			try {
				this.iAm = senderObj.getString("iAm");
			} catch (JSONException e) { 
				return "";
			}
			
			return this.iAm;
		}

		public String getCity(){
			try {
				this.city = senderObj.getString("city");
			} catch (JSONException e) { 
				return "";
			}
			
			return this.city;
		}

		/**
		 * Needs both name keys, and if either is missing the result is "". capitalizeFully
		 * lowercases each word and capitalizes its first letter, so "aB" and "cD eF" give "Ab Cd
		 * Ef".
		 */
		public String getFullName(){
			try {
				this.firstname = senderObj.getString("firstname");
				this.surname = senderObj.getString("surname");
				return WordUtils.capitalizeFully(this.firstname+" "+this.surname);
			} catch (JSONException e) { 
				return "";
			}
			
		}
		public void setFullName(String fname){
			this.fullname = fname;
		}
		
		public String getWeb(){
			try {
				this.web = senderObj.getString("web");
			} catch (JSONException e) { 
				return "";
			}
			
			return this.web;
		}
		
		/**
		 * These three social getters return the cached field on a missing key instead of "" like
		 * the profile getters above.
		 */
		public String getFacebook(){
			try {
				this.facebook = senderObj.getString("facebook");
			} catch (JSONException e) { }
			return this.facebook;	
		}

		public String getLinkedIn(){
			try {
				this.linkedin = senderObj.getString("linkedin");
			} catch (JSONException e) { }
			return this.linkedin;	
		}
		public String getTwitter(){
			try {
				this.twitter = senderObj.getString("twitter");
			} catch (JSONException e) {
			}
			return this.twitter;	
		}

	}
