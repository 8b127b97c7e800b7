package no.dalbemex.vk2014.interfaces;

/**
 * Kalles når menyen åpnes eller lukkes
 */
public interface OnMenuOpen {
	
	public void onMenuChanged(boolean open);

}
