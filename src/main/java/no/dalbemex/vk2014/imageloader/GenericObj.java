/*
 * Holds one row's icon URL, title, subtitle and source JSON; the title defaults to empty and the
 * other fields to null.
 */
package no.dalbemex.vk2014.imageloader;

import org.json.JSONObject;

public class GenericObj
{
	public String icon;
	public String title="";
	public String sub;
	public JSONObject theJsonContent;

	public GenericObj()
	{
	}
	
	public GenericObj(String _icon, String _title, JSONObject thejsonobject, String _sub)
	{
		icon = _icon;
		title = _title;
		sub = _sub;
		theJsonContent = thejsonobject;
	}
	
	public String getTitle()
	{
		return title;
	}
}
