/*
 * Callback signalling that news arrived; it carries no data.
 */
package no.dalbemex.vk2014.interfaces;

public interface OnNewsPush {
	
	public void onNewsReceived();

}
