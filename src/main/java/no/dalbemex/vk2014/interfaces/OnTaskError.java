/*
 * Callback that receives a Volley error with the failed task's tag.
 */
package no.dalbemex.vk2014.interfaces;

import com.android.volley.VolleyError;

public interface OnTaskError {

	public void onTaskError(VolleyError error, String tag);

}
