/*
 * Feeds a list view with talks taken from a JSON array. Each talk's subject, room name and
 * formatted start and end times are copied into four parallel string arrays indexed by position.
 * getView binds those arrays into rows of the schemeitem layout through a ViewHolder kept in the
 * row's tag. The time zone is read once in the constructor from a JSON object stored through
 * JSONSharedPreferences. updatearray reuses that zone when it rebuilds the arrays from a new JSON
 * array, then asks the list to redraw.
 */
package no.dalbemex.vk2014.imageloader;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.TimeZone;

import no.dalbemex.vk2014.R;
import no.dalbemex.vk2014.db.JSONSharedPreferences;
import no.dalbemex.vk2014.utils.DateConverter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TalksAdapter extends BaseAdapter {
    /**
     * Parallel arrays where index i holds the subject, room, formatted start and formatted end of
     * talk i in talksArray, each sized to the array's length.
     */
    private String[] data;
    private String[] room;
    private String[] createdate;
    private String[] enddate;
    /**
     * Static, so it is shared by every instance and replaced by each constructor call that gets an
     * activity.
     */
    private static LayoutInflater inflater=null;
    private JSONArray talksArray;
    /**
     * Zone used to format every start and end time; it stays null if the stored timezone cannot be
     * read.
     */
    private TimeZone tz;

    /**
     * Holds the four text views of a row so a recycled row needs no findViewById calls.
     */
    static class ViewHolder {
      TextView toptitletext, bottomtitletext, topdate, bottomdate;
    }

    
    public TalksAdapter(Activity activity, JSONArray ta) {

    	talksArray = ta;
        data = new String[talksArray.length()];
        room = new String[talksArray.length()];
        createdate = new String[talksArray.length()];
        enddate = new String[talksArray.length()];
        // Starts as null, so a JSONException while reading the timezone leaves it null and the
        // talks are still formatted with it.
        tz = null;
        try {
			String tzstring = JSONSharedPreferences.loadJSONObject(activity, "eventlastloggedinto", "lastloggedinto").getString("timezone");
			tz = DateConverter.getTimeZone(tzstring);
			Log.i("special", "timezone i talks: "+tz);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
        
          // Each field has its own try block, so a missing key leaves only that array slot null
          // while the talk's other fields still get filled.
          for(int i=0 ; i<ta.length(); i++){

        	 JSONObject jo = null;
        try {
            jo = ta.getJSONObject(i);
            String date = jo.getString("start");
            Log.i("special", "datestartstirng: "+date);
            String nicedate = DateConverter.convertToTime(date, tz);
            
            Log.i("special", "timezonestringstirng: "+nicedate);
            
            createdate[i] = nicedate;
            
        } catch (JSONException e) {
			 Log.i("qnekt", "fel json: "+e);
            e.printStackTrace();
        }
        
        try {
            data[i] = jo.getString("subject");

        } catch (JSONException e) {
			 Log.i("qnekt", "fel json: "+e);
            e.printStackTrace();
        }
          try {
				room[i] = jo.getString("roomname");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		
          try {
				String nicedateend = DateConverter.convertToTime(jo.getString("end"), tz);
				enddate[i] = nicedateend;
			} catch (JSONException e) {
				e.printStackTrace();
			}
          
          }
         
          // With a null activity the inflater is not set here, and getView then relies on one set
          // by an earlier instance.
          if(activity != null){
        	  inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
          }
    }
    
    /**
     * Rebuilds all four arrays exactly as the constructor does, using the zone read there, then
     * calls notifyDataSetChanged so visible rows rebind.
     */
    public void updatearray(JSONArray _talksArray){

    	talksArray = null;
    	talksArray = _talksArray;
    	
    		data = null;
    		createdate = null;
	        data = new String[talksArray.length()];
	        createdate = new String[talksArray.length()];
	        room = new String[talksArray.length()];
	        enddate = new String[talksArray.length()];

          for(int i=0 ; i<talksArray.length(); i++){

        	 JSONObject jo = null;
        try {
            jo = talksArray.getJSONObject(i);
            String date = jo.getString("start");
            String nicedate = DateConverter.convertToTime(date, tz);
            createdate[i] = nicedate;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        

        try {
            data[i] = jo.getString("subject");

        } catch (JSONException e) {
            e.printStackTrace();
        }
          try {
				room[i] = jo.getString("roomname");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
          try {
				String nicedateend = DateConverter.convertToTime(jo.getString("end"), tz);
				enddate[i] = nicedateend;
			} catch (JSONException e) {
				e.printStackTrace();
			}
          
          }
         notifyDataSetChanged(); 
    }

    /**
     * Counted from talksArray, so it matches the lengths of the four arrays after construction or
     * updatearray.
     */
    public int getCount() {

        return talksArray.length();  
    }

    /**
     * Returns the position itself rather than a talk; getItemId does the same.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Inflates a new row only when there is none to recycle and stores its holder as the tag; a
     * recycled row gets its holder back from the tag. The four strings at the position are then
     * bound in either case.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
    	
    	ViewHolder holder;
    	if (convertView == null) {
    		convertView = inflater.inflate(R.layout.schemeitem, null);

        holder= new ViewHolder();
        holder.toptitletext = (TextView) convertView.findViewById(R.id.toptitle);
        holder.bottomtitletext = (TextView) convertView.findViewById(R.id.bottomtitle);
        holder.topdate = (TextView) convertView.findViewById(R.id.topdate);
        holder.bottomdate = (TextView) convertView.findViewById(R.id.bottomdate);
        
    		convertView.setTag(holder);
        }else {
          holder= (ViewHolder) convertView.getTag();
         }
    	
    	
    	 holder.topdate.setText(createdate[position]);   
         holder.bottomdate.setText(enddate[position]);
         holder.toptitletext.setText(data[position]);     
         holder.bottomtitletext.setText(room[position]);
                
        return convertView;
    }
    
}
