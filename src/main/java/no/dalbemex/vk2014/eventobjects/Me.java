/*
 * Reads profile values from one JSON object on each getter call and stores the last value read in
 * a matching field. The token is the only value not taken from the JSON: getToken returns "" until
 * setToken stores one. getThumb, getPhone, getCountry and getGender give "" on a missing key,
 * while the other getters return whatever their field last held. Skills come in two array forms
 * that differ on a missing key: getSkillsJSONArray returns an empty array, and getSkillsArray
 * returns null.
 */
package no.dalbemex.vk2014.eventobjects;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Me {
	private String surname="";
	/**
	 * Starts at "0", so a missing key on the first call gives "0" rather than "".
	 */
	private String unreadMessages="0";
	private String skills="";
	private String firstname="";
	private String token="";
	private String photo="";
	private String iAm="";
	private String country="";
	private String city="";
	private String guid = "";
	private String id = "";
	private String email = "";
	private String description="";
	private String company="";
	private String gender="";
	private String phone="";
	
	private String thumb = "";

	private JSONObject meObj;

	public Me(JSONObject meObj){
		this.meObj=meObj;
	}
	
	public String getUnreadMessages(){
		try{
			unreadMessages=meObj.getString("unreadMessages");
		}catch(JSONException e){
			e.printStackTrace();
		}
		return unreadMessages;
	    }
	
	public String getDescription(){
		try{
			description=meObj.getString("description");
		}catch(JSONException e){
			e.printStackTrace();
		}
		return description;
	    }
	
	   public String getThumb(){
	    	try{
	    		thumb=meObj.getString("thumb");
	    	}catch(JSONException e){
	    		// Cleared on failure, so a missing key gives "" even if an earlier call had read a
	    		// value.
	    		thumb="";
	    		e.printStackTrace();
	    	}
	        return thumb;
	    }
	
	public String getGuid(){
		try{
			guid=meObj.getString("guid");
		}catch(JSONException e){
			e.printStackTrace();
		}
		return guid;
	}

	public String getEmail(){
		try{
			email=meObj.getString("email");
		}catch(JSONException e){
			e.printStackTrace();
		}
		return email;
	}

    public String getSkills(){
    	try {
			JSONArray skillsarray = meObj.getJSONArray("skills");
			
			Log.i("eventapp","vad innehåller skillsarrayen i me obj: "+skillsarray);
			
			if(skillsarray.length()<1){
				return "";
			}
					
			for(int i=0;i<skillsarray.length();i++){
				
				skillsarray.getJSONObject(i);
				
				//må itterera igemnom och lägga allt i getSkills method. Men gör det sen
			}
					
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return skills;
    }
    
    public JSONArray getSkillsJSONArray(){
    	JSONArray skillsarray = new JSONArray(); 
    			
    	try {
    		skillsarray = meObj.getJSONArray("skills");
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return skillsarray;
    }
    
    public JSONArray getSkillsArray(){
    	// Starts as null, so unlike getSkillsJSONArray, a missing key returns null and callers
    	// must check for it before use.
    	JSONArray skillsarray = null; 
    			
    	try {
    		skillsarray = meObj.getJSONArray("skills");
    		
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return skillsarray;
    }
    
    public String getCompany(){
    	try {
			company = meObj.getString("company");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return company;
    }

    public String getPhone(){
    	phone="";
    	try {
			phone = meObj.getString("phoneNumber");
			// getString returns a JSON null as the text "null", which is turned into "" here.
			if(phone==null||phone.equals("null")){
				phone="";
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return phone;
    }
    
    public String getCountry(){
    	country="";
    	try {
			country = meObj.getString("country");
			// Only a Java null is replaced here; a JSON null comes back as the text "null".
			if(country==null){
				country="";
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return country;
    }
    
    public String getGender(){
    	gender="";
    	try {
			gender = meObj.getString("gender");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return gender;
    }
    
	/* set the token*/
	public void setToken(String token){
		// Kept only in this object's field; it is not written into meObj.
		this.token=token;
	}
	
	/*Get the token*/
	public String getToken(){
		return this.token;
	}
	
	public String getPhoto(){
		try {
			photo=meObj.getString("photo");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return photo;
	}
	
	public String getFirstname(){
		try{
			firstname = meObj.getString("firstname");
		}catch(JSONException e){
			e.printStackTrace();
		}
		return firstname;
	}
	
	public String getSurname(){
		try {
			surname = meObj.getString("surname");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return surname;
	}
	
	
	public String getIam(){
		try{
			iAm = meObj.getString("iAm");
		}catch(JSONException e){
			e.printStackTrace();
		}
		
		return iAm;
	}
	
	public String getCity(){
		try{
			city = meObj.getString("city");
		}catch(JSONException e){
			e.printStackTrace();
		}
		return city;
	}
	public String getMyId(){
		try {
			// Read from the key "id"; on a missing key, the last id read, or "", is returned.
			id=meObj.getString("id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return id;
	}
	
	
}
