/*
 * Wraps one promotion's JSON object and returns its fields as strings, reading the key again on
 * every getter call instead of parsing once up front. Each getter copies what it reads into a
 * matching field. A missing key is handled per getter: some return that field, which is "" until a
 * read succeeds; getDescription returns null; and the rest return "".
 */
package no.dalbemex.vk2014.eventobjects;

import org.json.JSONException;
import org.json.JSONObject;

public class Promotion {
	private String boothNumber = "";
	private String description = "";
	private String thumb = "";
	private String facebook = "";
	private String linkedin = "";
	private String phoneNumber = "";
	private String slug = "";
	private String status = "";
	private String twitter = "";
	private String title = "";
	private String email = "";
	private String web = "";
	private String image = "";

	/**
	 * Source object for every getter; the constructor only stores the reference and reads nothing
	 * from it.
	 */
	private JSONObject promotionObj;
	
	public Promotion(JSONObject _promotionObj) {
		this.promotionObj = _promotionObj;
	}
	
	/**
	 * On a missing key this falls back to the field, so it gives "" until a read succeeds, and the
	 * same holds for thumb, social links, phone, slug and status.
	 */
	public String getBoothNumber() {
		try {
			this.boothNumber = promotionObj.getString("boothNumber");
		} catch (JSONException e) { }
		return this.boothNumber;
	}
	
	/**
	 * Unlike the other getters, a missing key yields null here, so callers must check for null
	 * before using the text.
	 */
	public String getDescription(){
		try {
			this.description = promotionObj.getString("description");
			return this.description;	
		} catch (JSONException e) {
			return null;
		}
		
	}
	
	public String getThumb(){
		try {
			this.thumb = promotionObj.getString("thumb");
		} catch (JSONException e) { }
		return this.thumb;	
	}
	
	public String getFacebook(){
		try {
			this.facebook = promotionObj.getString("facebook");
		} catch (JSONException e) { }
		return this.facebook;	
	}

	public String getLinkedIn(){
		try {
			this.linkedin = promotionObj.getString("linkedin");
		} catch (JSONException e) { }
		return this.linkedin;	
	}
	
	public String getTwitter(){
		try {
			this.twitter = promotionObj.getString("twitter");
		} catch (JSONException e) { }
		return this.twitter;	
	}
	public String getPhoneNumber(){
		try {
			this.phoneNumber = promotionObj.getString("phoneNumber");
		} catch (JSONException e) { }
		return this.phoneNumber;	
	}
	
	
	public String getSlug() {
		try {
			this.slug = promotionObj.getString("slug");
		} catch (JSONException e) { }
		return this.slug;
	}
	
	public String getStatus() {
		try {
			this.status = promotionObj.getString("status");
		} catch (JSONException e) { }
		return this.status;
	}

	public String getTitle() {
		try {
			this.title = promotionObj.getString("title");
		} catch (JSONException e) { 
			return "";
		}
		return this.title;
	}

	public String getEmail() {
		try {
			this.email = promotionObj.getString("email");
		} catch (JSONException e) { 
			return "";
		}
		return this.email;
	}

	public String getWeb() {
		try {
			this.web = promotionObj.getString("web");
			if(this.web.startsWith("www")){
				this.web = "http://"+web;
			}
		} catch (JSONException e) { 
			return "";
		}
		return this.web;
	}
	public String getImage() {
		try {
			this.image = promotionObj.getString("image");
		} catch (JSONException e) { 
			return "";
		}
		
		return this.image;
	}

	/**
	 * Reads into a local instead of a field, so nothing is cached and a missing key always gives
	 * "".
	 */
	public String getExtraImage() {
		String extraImage = "";
		try {
			extraImage = promotionObj.getString("extraImage");
		} catch (JSONException e) { 
			
		}
		return extraImage;
	}

}
