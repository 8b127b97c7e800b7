/*
 * Keeps process-wide values in static fields so that separate screens can hand settings and object
 * references to each other without sharing an instance. Each value has a setter that overwrites it
 * and a getter that returns the last value set. Before any set, the getter returns the field's
 * default: 0, false, "" or null. A reader must therefore run after the code that sets the value,
 * and nothing in this class ever resets them.
 */
package no.dalbemex.vk2014.db;

import android.graphics.drawable.BitmapDrawable;
import android.widget.Button;

import no.dalbemex.vk2014.activities.MessagesDetail;

public class SharedUtils {

	private static int currentapi;
	/**
	 * Public, so other code can read or replace it directly as well as through setIcon and
	 * getIcon.
	 */
	public static BitmapDrawable icon; 
	private static int whattodoinpublicprofile=0;
	private static int height=0;
	private static int width=0;
	private static boolean shouldloginwithanemail=false;
	private static boolean camefromspeaker=false;
	/**
	 * Starts as "", but the setter accepts null, and the getter then returns null.
	 */
	private static String emailthatshouldbeloggedinwith="";
	/**
	 * The reference stays held here until another setCurrentMessageDetail call replaces it;
	 * passing null clears it.
	 */
	private static MessagesDetail md=null;
	/**
	 * Public and not final, so any code can read or reassign it; no method in this class uses it.
	 */
	public static String steadyBaseUrl="https://events.example/";
	private static boolean messageShouldGoDeep=false;
	
	private static Button peoplesearchbt;
	
	public static void setCurrentApi(int api){
		SharedUtils.currentapi=api;
	}
	
	public static void setIcon(BitmapDrawable _icon){
		SharedUtils.icon = _icon;
	}
	
	public static BitmapDrawable getIcon(){
		return SharedUtils.icon;
	}
	
	public static int getCurrentApi(){
		return SharedUtils.currentapi;
	}
	
	public static void setMessagesShouldGoDeep(boolean value){
		messageShouldGoDeep=value;
	}
	
	public static boolean getMessagesShouldGoDeep(){
		return messageShouldGoDeep;
	}
	
	public static void setCurrentMessageDetail(MessagesDetail obj){
		md=obj;
	}
	
	public static MessagesDetail getCurrentMessageDetail(){
		return md;
	}
	
	public static void setIsComingFromSpeaker(boolean value){
		camefromspeaker=value;
	}
	
	public static boolean getIsComingFromSpeaker(){
		return camefromspeaker;
	}
	
	public static boolean getshouldloginwithanemail(){
		return shouldloginwithanemail;
	}
	
	public static Button getpeoplebutton(){
		return peoplesearchbt;
	}
	
	public static void setpeoplebutton(Button btn){
		peoplesearchbt=btn;
	}
	
	public static void setshouldloginwithanemail(boolean value){
		shouldloginwithanemail=value;
	}
	
	public static void setemailthatshouldbeloggedinwith(String value){
		emailthatshouldbeloggedinwith=value;
	}
	
	public static String getemailthatshouldbeloggedinwith(){
		return emailthatshouldbeloggedinwith;
	}
	
	public static void setWhatToDoWhenEnteringPublicProfile(int whattodoinpublicprofileinput){
		whattodoinpublicprofile=whattodoinpublicprofileinput;
	}

	public static int getWhatToDoWhenEnteringPublicProfile(){
		return whattodoinpublicprofile;
	}
	
	public static void setHeight(int value){
		height=value;
	}
	
	public static void setWidth(int value){
		width=value;
	}
	
	
	public static int getHeight(){
		return height;
	}
	
	public static int getWidth(){
		return width;
	}
	
}
