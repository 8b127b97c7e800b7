package no.dalbemex.vk2014.utils;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import no.dalbemex.vk2014.R;

/**
 * Turns a Volley error into a message for the user. Callers compare the result with these
 * strings, so each case must return exactly the resource text.
 */
public class VolleyErrorHelper {

	public static String getMessage(Object error, Context context) {
		return context.getResources().getString(getMessageId(error));
	}

	private static int getMessageId(Object error) {
		int status = 0;
		if (error instanceof VolleyError && ((VolleyError) error).networkResponse != null) {
			status = ((VolleyError) error).networkResponse.statusCode;
		}
		if (error instanceof AuthFailureError || status == 401 || status == 403) {
			return R.string.error_unauthorized_check_login_credentials;
		}
		if (status == 409) {
			return R.string.error_user_already_exist_with_same_email;
		}
		if (status >= 500 || error instanceof TimeoutError) {
			return R.string.error_server_response;
		}
		// NoConnectionError is a kind of NetworkError. Without a response nothing reached the server.
		if (error instanceof NetworkError && status == 0) {
			return R.string.error_you_are_in_offlinemode;
		}
		return R.string.error_generic_error;
	}
}
