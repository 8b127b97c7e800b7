package no.dalbemex.vk2014.imageloader;

import android.net.Uri;

public class Utils {

	/**
	 * True only for absolute http or https URLs with a host. null, "" and "null" give false.
	 */
	public static boolean isURI(String s) {
		if (s == null) {
			return false;
		}
		Uri uri = Uri.parse(s);
		String scheme = uri.getScheme();
		return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
				&& uri.getHost() != null && uri.getHost().length() > 0;
	}
}
