/*
 * Wraps one event's JSON object and reads each property from it on demand, so every getter call
 * repeats a lookup by a fixed key. Each getter stores what it read in its matching field and
 * returns that field. When the key is missing, the field keeps whatever it held before, which is
 * "" until a read succeeds. There are three exceptions: getTimeZone returns null on a missing key,
 * and getShowExhibitors and getShowSponsors return "0". getString turns non-string JSON values
 * into text, so the show* flags arrive as strings such as "true" or "1", and a JSON null arrives
 * as "null".
 */
package no.dalbemex.vk2014.eventobjects;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class EventItem {
	
	/**
	 * Each field starts at "" and is written only by its own getter, so it acts as a fallback for
	 * that getter rather than as separate state.
	 */
	private String name="";
	private String about="";
	private String hasttag="";
	private String homepage="";
	private String start="";
	private String end="";
	private String logotype="";
	private String contactPerson="";
	private String contactEmail="";
	private String created="";
	private String updated="";
	private String wifi="";
	private String facebook="";
	private String twitter="";
	private String linkedin="";
	private String mapImage="";
	private String showActivity="";
	private String showMap="";
	private String showProgram="";
	private String showPeople="";
	private String showMyScheme="";
	private String showNotes="";
	private String showPolls="";
	private String showAbout="";
	private String icon="";
	private String confId="";
	private String showSpeakers="";
	private String showExhibitors="";
	private String showSponsors="";
	private String instagramhashtag="";
	private String slug="";
	/**
	 * Has no initializer, so it stays null until getTimeZone reads the key successfully.
	 */
	private String timezone;
	
	/**
	 * Every getter reads from this object, and it is never replaced after construction. If it is
	 * null, each getter throws NullPointerException, because only JSONException is caught.
	 */
	private JSONObject confObj;

	public EventItem(JSONObject confObj){
		this.confObj=confObj;
	}
	
	public String getSlug(){
		try {
			slug=confObj.getString("slug");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return slug;
	}

	public String getTimeZone() {
		try {
			timezone = confObj.getString("timezone");
		} catch (JSONException e) {
			return null;
		}
		return timezone;
	}
	
	
	public String getInstagram(){
		try {
			instagramhashtag = confObj.getString("instagram");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return instagramhashtag;
	}
	
	
	public String getConfId(){
		try {
			// A numeric id in the JSON still comes back as text, for example 42 becomes "42".
			confId = confObj.getString("id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return confId;
	}
	
	public String getIcon(){
		try {
			icon = confObj.getString("icon");
			// Logs the value read under the tag "eventapp" on every call.
			Log.i("eventapp","ska försöka få icon: "+icon);
		} catch (JSONException e) {
			// On failure, logs the whole event object and then the stack trace; the previous icon
			// value is returned.
			Log.i("eventapp","ingen icon från: "+confObj);
			e.printStackTrace();
		}
		return icon;
	}
	
	public String getHomepage(){
		try {
			// The key is camel-cased "homePage", unlike the field name.
			homepage = confObj.getString("homePage");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return homepage;
	}
	
	
	public String getShowSpeakers(){
		try {
			// A missing key is ignored without any log, so the result is the last value read, or
			// "" if there was none.
			showSpeakers = confObj.getString("showSpeakers");
		} catch (JSONException e) {
		}
		
		return showSpeakers;
	}
	
	public String getShowExhibitors(){
		try {
			showExhibitors = confObj.getString("showExhibitors");
		} catch (JSONException e) {
			// Returns "0" instead of the field, so a missing key reads as "0" even if an earlier
			// call had stored another value.
			return "0";
		}
		return showExhibitors;
	}
	
	public String getShowSponsors(){
		try {
			showSponsors = confObj.getString("showSponsors");
		} catch (JSONException e) {
			return "0";
		}
		return showSponsors;
	}
	
	public String getShowAbout(){
		try {
			showAbout = confObj.getString("showAbout");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return showAbout;
	}
	
	public String getShowPolls(){
		try {
			showPolls = confObj.getString("showPolls");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return showPolls;
	}

	public String getShowNotes(){
		try {
			showNotes = confObj.getString("showNotes");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return showNotes;
	}
	
	public String getShowMyScheme(){
		try {
			showMyScheme = confObj.getString("showMyScheme");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return showMyScheme;
	}
	
	public String getShowPeople(){
		try {
			showPeople = confObj.getString("showPeople");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return showPeople;
	}
	
	public String getShowProgram(){
		try {
			showProgram = confObj.getString("showProgram");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return showProgram;
	}
	
	public String getShowMap(){
		try {
			showMap = confObj.getString("showMap");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return showMap;
	}
	
	public String getShowActivity(){
		try {
			showActivity = confObj.getString("showActivity");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return showActivity;
	}
	
	public String getMapImage(){
		try {
			mapImage = confObj.getString("mapImage");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return mapImage;
	}
	
	public String getLinkedIn(){
		try {
			linkedin = confObj.getString("linkedin");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return linkedin;
	}

	public String getTwitter(){
		try {
			twitter = confObj.getString("twitter");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return twitter;
	}
	
	public String getFacebook(){
		try {
			facebook = confObj.getString("facebook");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return facebook;
	}
	
	public String getWifi(){
		try {
			wifi = confObj.getString("wifi");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return wifi;
	}
	
	public String getUpdated(){
		try {
			updated = confObj.getString("updated");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return updated;
	}
	
	
	public String getCreated(){
		try {
			created = confObj.getString("created");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return created;
	}
	
	
	public String getContactEmail(){
		try {
			contactEmail = confObj.getString("contactEmail");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return contactEmail;
	}

	public String getContactPerson(){
		try {
			contactPerson = confObj.getString("contactPerson");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return contactPerson;
	}
	
	public String getLogotype(){
		try {
			logotype = confObj.getString("logotype");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return logotype;
	}
	
	public String getEnd(){
		try {
			end = confObj.getString("end");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return end;
	}
	
	public String getStart(){
			try {
				start = confObj.getString("start");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		return start;
	}
	
	public String getHasttag(){
			try {
				// The key is spelled "hasttag", so the JSON must use that exact spelling.
				hasttag = confObj.getString("hasttag");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		return hasttag;
	}
	
	public String getAbout(){
			try {
				about = confObj.getString("about");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		return about;
	}

	public String getName(){
			try {
				name = confObj.getString("name");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		return name;
	}
	

}
