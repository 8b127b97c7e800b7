package no.dalbemex.vk2014.effects;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Depth effect for page swipes: the page moving out to the left slides as usual, while the page
 * underneath stays in place, fading in and growing from 75% to full size.
 */
public class DepthPageTransformer implements ViewPager.PageTransformer {

	private static final float MIN_SCALE = 0.75f;

	public void transformPage(View view, float position) {
		int pageWidth = view.getWidth();

		if (position < -1) {
			// page is off-screen to the left
			view.setAlpha(0);
		} else if (position <= 0) {
			// page moving out to the left: the default slide
			view.setAlpha(1);
			view.setTranslationX(0);
			view.setScaleX(1);
			view.setScaleY(1);
		} else if (position <= 1) {
			// page to the right: fade it and cancel the slide, so it stays under the current page
			view.setAlpha(1 - position);
			view.setTranslationX(pageWidth * -position);

			float scaleFactor = MIN_SCALE + (1 - MIN_SCALE) * (1 - Math.abs(position));
			view.setScaleX(scaleFactor);
			view.setScaleY(scaleFactor);
		} else {
			// page is off-screen to the right
			view.setAlpha(0);
		}
	}

}
