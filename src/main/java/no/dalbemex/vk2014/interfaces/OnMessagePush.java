/*
 * Callback that receives a pushed message as a string.
 */
package no.dalbemex.vk2014.interfaces;

public interface OnMessagePush {
	
	public void onMessageReceived(String message);

}
