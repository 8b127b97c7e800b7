/*
 * Fills a promotion profile screen for a bus entry, taking every value from the inherited
 * promotion object. It always hides the push-message button, the booth block and the related-info
 * section. Location, phone, description and picture are shown only when the promotion supplies
 * usable values. A phone number becomes a tap-to-call row, and the picture is fetched over the
 * network only when online.
 */
package no.dalbemex.vk2014.activities;

import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import no.dalbemex.vk2014.ApplicationController;
import no.dalbemex.vk2014.R;
import no.dalbemex.vk2014.baseclasses.PublicPromotionProfileBase;

public class BusActivity extends PublicPromotionProfileBase {
	@Override
	protected void init() {
		final Button sendmessbtn = (Button) findViewById(R.id.btnsendpushmessage);
		sendmessbtn.setVisibility(View.GONE);

		final RelativeLayout locationkeeper = (RelativeLayout) findViewById(R.id.locationholder);
		// A booth number that is null, empty or the literal text "null" counts as missing; in that
		// case the holder's visibility is left as the layout sets it.
		if (promotion.getBoothNumber() != null && promotion.getBoothNumber().length() > 0 && !promotion.getBoothNumber().equals("null")) {
			locationkeeper.setVisibility(View.VISIBLE);
			final TextView loc = (TextView) findViewById(R.id.locationtext);
			loc.setText(promotion.getBoothNumber());
		}

		// bus info header
		TextView presentationheader = (TextView) findViewById(R.id.presentationheader);
		presentationheader.setText(getResources().getString(R.string.BUS_INFO_HEADER));

		final TextView nameTV = (TextView) findViewById(R.id.username);
		nameTV.setText(promotion.getTitle());

		// phone
		final TextView phoneTV = (TextView) findViewById(R.id.phonetext);
		final String phonestring = promotion.getPhoneNumber();
		final RelativeLayout phonekeeper = (RelativeLayout) findViewById(R.id.phoneholder);
		// Numbers shorter than 5 characters count as absent, so "1234" hides the whole phone row.
		if (phonestring != null && phonestring.length() >= 5) {
			phonekeeper.setVisibility(View.VISIBLE);
			phoneTV.setText(Html.fromHtml("<u>" + phonestring + "</u>"));
			phonekeeper.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// ACTION_CALL places the call directly instead of opening the dialer, so it
					// depends on the CALL_PHONE permission being granted.
					Intent callIntent = new Intent(Intent.ACTION_CALL);
					callIntent.setData(Uri.parse("tel:" + phonestring));
					startActivity(callIntent);
				}
			});
		} else {
			phonekeeper.setVisibility(View.GONE);
		}

		final RelativeLayout boothkeeper = (RelativeLayout) findViewById(R.id.boothholder);
		boothkeeper.setVisibility(View.GONE);

		final TextView profileTV = (TextView) findViewById(R.id.profildescription);

		String description = promotion.getDescription();
		final RelativeLayout presentationkeeper = (RelativeLayout) findViewById(R.id.presentataionkeeper);
		if (description == null || description.equals("null") || description.length() == 0) {
			presentationkeeper.setVisibility(View.GONE);
		} else {
			presentationkeeper.setVisibility(View.VISIBLE);
			// Linkify.ALL turns web addresses, email addresses, phone numbers and map addresses in
			// the description into tappable links.
			profileTV.setText(description + "\n");
			Linkify.addLinks(profileTV, Linkify.ALL);
		}

		final NetworkImageView profPic = (NetworkImageView) findViewById(R.id.theimage);

		String promoImage = promotion.getImage();
		int width = getWidth();
		// An image string under 5 characters is treated as no image. In every branch the picture
		// keeps the parent's width and gets a height equal to getWidth().
		if (promoImage.length() < 5) {
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, width);
			profPic.setLayoutParams(layoutParams);
			profPic.setBackgroundResource(R.drawable.defaultconfpic);
		} else {
			if (isConnected()) {
				ImageLoader imageLoader = ApplicationController.getInstance().getImageLoader();
				// The bundled default picture shows while the URL loads and again if loading
				// fails.
				profPic.setDefaultImageResId(R.drawable.defaultconfpic);
				profPic.setErrorImageResId(R.drawable.defaultconfpic);
				profPic.setImageUrl(promoImage, imageLoader);

				// set the size of image
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, width);
				profPic.setLayoutParams(layoutParams);
			} else {
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, width);
				profPic.setLayoutParams(layoutParams);
				profPic.setBackgroundResource(R.drawable.defaultconfpic);
			}
		}

		// Calls setupSocialTable, which this class overrides to hide the related section instead
		// of filling it.
		hideLoader();
		setupSocialTable();

		RelativeLayout empt = (RelativeLayout) findViewById(R.id.emptyview);
		// The empty spacer view gets the same height as the picture, getWidth().
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, width);
		empt.setLayoutParams(layoutParams);
	}

	/**
	 * Hide related persons for bus
	 */
	@Override
	protected void setupSocialTable() {
		RelativeLayout relatedInfoWrapper = (RelativeLayout) findViewById(R.id.relatedInfoWrapper);
		relatedInfoWrapper.setVisibility(View.GONE);
	}
}
