package no.dalbemex.vk2014.eventobjects;

import no.dalbemex.vk2014.utils.DateConverter;

import org.json.JSONException;
import org.json.JSONObject;

public class Instagram {

	private JSONObject instagram;
	private JSONObject caption = new JSONObject();
	private JSONObject from = new JSONObject();
	private JSONObject images = new JSONObject();
	private JSONObject likesobj = new JSONObject();
	private String thumb="";

	/**
	 * The four lookups run in this order inside one try. A missing key stops the rest and leaves
	 * them empty, so the getters give their defaults; the caption comes last, because a post
	 * without one (absent or JSON null) still has its images and likes.
	 */
	public Instagram(JSONObject instagram){
		
		this.instagram=instagram;
		
		try {
			images = instagram.getJSONObject("images");
			likesobj = instagram.getJSONObject("likes");
			caption = instagram.getJSONObject("caption");
			from = caption.getJSONObject("from");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public JSONObject getJsonContent(){
		return instagram;
	}
	
	/**
	 * Returns "0" when likes has no count.
	 */
	public String getCount(){
		int like=0;
		try {
			like = likesobj.getInt("count");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return Integer.toString(like);
	}
	
	/**
	 * Reads the low_resolution image URL, or "" if it is absent.
	 */
	public String getImage(){
		String image="";
		try {
			image=images.getJSONObject("low_resolution").getString("url");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return image;
		
	}
	
	public String getDate(){
		String nicedate="";
		try {
			String created_time = caption.getString("created_time");
			nicedate = DateConverter.convertToNicedateFromMillisShort(created_time);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return nicedate;
	}
	
	public String getScreenName(){
	
		String sc ="";
			try {
				sc = from.getString("username");
			} catch (JSONException e) {
			}
		return sc;
	}
	
	public String getText(){
		String t="";
		try {
			t = caption.getString("text");
		} catch (JSONException e) {
		}
		
		return t;
	}
	
	public String getName(){
		String n="";
		try {
			n = from.getString("full_name");
		} catch (JSONException e) {
		}
		return n;
	}
	
	public String getThumb(){
		String s="";
		try{
			thumb=from.getString("profile_picture");
			s=thumb;
		}catch(JSONException e){} 
		return s;
	}
	
	
}
