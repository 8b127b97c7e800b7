/*
 * Holds one person's record as a JSON object and lets a list of people be sorted by compareName.
 * getJsonContent returns the same object the constructor received, so changes made through that
 * reference show up in later getter calls. Some getters pass text through WordUtils before
 * returning it, and getWeb and getWebsite add a scheme to bare "www" addresses. The token is not
 * part of the JSON: setToken stores it, and getToken returns "" until then.
 */
package no.dalbemex.vk2014.eventobjects;

import org.apache.commons.lang.WordUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Getters re-read personObj on each call. Most return "" when their key is missing.
 */
public class Person implements Comparable<Person>{
	
	private String surname="";
	private String unreadMessages="0";
	private String firstname="";
	private String token="";
	private String photo="";
	private String iAm="";
	private String city="";
	private String guid = "";
	private String email = "";
	private String thumb = "";
	private String description="";
	private String company="";
	private String userId="";
	private String fullname="";
	/**
	 * Public and never set by this class; compareTo orders people by this field alone.
	 */
	public String compareName="";
	private String facebook="";
	private String linkedin="";
	private String twitter="";
	private String web="";
	private boolean isRead=true;
	private JSONObject jsonContent;

	private JSONObject personObj;

	public Person(JSONObject personObj){
		
		this.personObj=personObj;
	}
	
	@Override
    public int compareTo(Person other) {
        // Plain String comparison, case-sensitive by character code: "Zoe" sorts before "anna"
        // because 'Z' is 90 and 'a' is 97. If this object's compareName is null, a
        // NullPointerException is thrown.
        return compareName.compareTo(other.compareName);
    }
	
	public JSONObject getJsonContent(){
		return personObj;
	}
	
	public String getUnreadMessages(){
		try{
			// On a missing key returns "", not the field's starting value of "0".
			unreadMessages=personObj.getString("unreadMessages");
		}catch(JSONException e){
			return "";
		}
		return unreadMessages;
	}

	public boolean getIsRead(){
		try{
			// getBoolean also accepts the strings "true" and "false"; a missing key or any other
			// value gives true.
			isRead=personObj.getBoolean("isRead");
		}catch(JSONException e){
			return true;
		}
		return isRead;
	}
	
	public String getMessage(){
		String message="";
		
		try {
			message = personObj.getString("message");
		} catch (JSONException e) {
		}
		return message;
	}
	
	public String getId(){
		try {
			userId = personObj.getString("id");
		} catch (JSONException e) {
		}
		return userId;
	}
	
	
	public String getGuid(){
		try{
			guid=personObj.getString("guid");
		}catch(JSONException e){
			e.printStackTrace();
		}
		return guid;
	}

	public String getThumb(){
		String s="";
		try{
    		thumb=personObj.getString("thumb");
    		s=thumb;
    	}catch(JSONException e){
    	}
        return s;
	}
	
	public String getDescription(){
		try{
			description = personObj.getString("description");
		}catch(JSONException e){
			return "";
		}
		return description;
	}
	
	
	public String getEmail(){
		try{
			email=personObj.getString("email");
		}catch(JSONException e){
			return "";
		}
		return email;
	}

    public JSONArray getSkills(){
    	JSONArray theskills;
    	
    	try {
			theskills = personObj.getJSONArray("skills");
		} catch (JSONException e) {
			// A missing key gives a new empty array, so callers can loop over the result without a
			// null check.
			theskills=new JSONArray();
		}
		return theskills;
    }
    
    public String getCompany(){
    	try {
			company = personObj.getString("company");
		} catch (JSONException e) {
			return "";
		}
		return company;
    }

	/* set the token*/
	public void setToken(String token){
		this.token=token;
	}
	
	/*Get the token*/
	public String getToken(){
		return this.token;
	}
	
	public String getPhoto(){
		try {
			photo=personObj.getString("photo");
		} catch (JSONException e) {
			return "";
		}
		return photo;
	}
	
	public String getFirstname(){
		try{
			firstname = personObj.getString("firstname");
		}catch(JSONException e){
			return "";
		}
		return firstname;
	}
	
	public String getSurname(){
		try {
			surname = personObj.getString("surname");
		} catch (JSONException e) {
			return "";
		}
		return surname;
	}
	
	
	public String getIam(){
		String iamans="";
		try{
			iAm = personObj.getString("iAm");
			// capitalize changes only the first letter of each space-separated word: "project
			// manager" becomes "Project Manager", and "CEO" stays "CEO".
			iamans=WordUtils.capitalize(iAm);
		}catch(JSONException e){}
		return iamans;

	}
	
	public String getCity(){
		try{
			city = personObj.getString("city");
		}catch(JSONException e){
			return "";
	    }
		return city;
	}
	
	public String getFullName(){
		String fullname = "";
		try{
			firstname = personObj.getString("firstname");
			surname = personObj.getString("surname");
			// capitalizeFully also lowercases the rest of each word, so "ANNA smith" becomes "Anna
			// Smith". If either key is missing the result is "", though a firstname already read
			// stays in its field.
			fullname=WordUtils.capitalizeFully(firstname+" "+surname);
		}catch(JSONException e){}
		return fullname;
    }
	
	public void setFullName(String fname){
		this.fullname=fname;
	}
	
		
	public String getWeb(){
		try {
			web = personObj.getString("web");
			if(web.startsWith("www")){web="http://"+web;}
		} catch (JSONException e) {
			return "";
		} 
		return web;
		
    }
	
	public String getWebsite(){
		String link ="";
		
		try {
			link = personObj.getString("website");
			// Same "www" rule as getWeb, but read from the "website" key and returning "" on a
			// missing key.
			if(link.startsWith("www")){link="http://"+link;}
		} catch (JSONException e) {
		}
		
		return link;
	}
	
	
	public String getLinkedinLink(){
		String link ="";
			
		try {
				link = personObj.getString("linkedinLink");
			} catch (JSONException e) {
			}
			
		return link;
		}
	
	public String getFacebook(){
		
		try {
			// A missing key leaves the field as it was, so the previous value or "" is returned;
			// getLinkedIn and getTwitter behave the same way.
			facebook = personObj.getString("facebook");
		} catch (JSONException e) {
		}
		
		return facebook;
	}
	
	public String getFacebookLink(){
		String link ="";
		
		try {
			link = personObj.getString("facebookLink");
		} catch (JSONException e) {
		}
		
		return link;
	}
	
	public String getTwitterLink(){
		String link ="";
		
		try {
			link = personObj.getString("twitterLink");
		} catch (JSONException e) {
		}
		
		return link;
	}
	
	public String getLinkedIn(){
		
		try {
			linkedin = personObj.getString("linkedin");
		} catch (JSONException e) {
		}
		return linkedin;
	}

	public String getTwitter(){
		
		try {
			twitter = personObj.getString("twitter");
		} catch (JSONException e) {
		}
		return twitter;
	}
	
	
}
