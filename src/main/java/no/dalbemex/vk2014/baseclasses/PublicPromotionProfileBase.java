package no.dalbemex.vk2014.baseclasses;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.text.util.Linkify;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.regex.Pattern;

import no.dalbemex.vk2014.ApplicationController;
import no.dalbemex.vk2014.R;
import no.dalbemex.vk2014.db.JSONSharedPreferences;
import no.dalbemex.vk2014.db.SharedUtils;
import no.dalbemex.vk2014.eventobjects.Promotion;
import no.dalbemex.vk2014.imageloader.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Profile screen for the promotion stored under "selectedPromotion"/"selectpro": mail button,
 * phone, booth, description, picture and links. Subclasses override init and setupSocialTable to
 * fill the same layout differently.
 */
public class PublicPromotionProfileBase extends BaseDetailView {

	protected Promotion promotion = null;
	private String tagForCachedContent = "publicprofilebase";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.promo_profile_web);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		LayoutInflater inflater = LayoutInflater.from(this);
		addIconToMenu();
		loader = (RelativeLayout) findViewById(R.id.loadingPanel);
		customToast = inflater.inflate(R.layout.toast_layout,(ViewGroup) findViewById(R.id.toast_layout_root));
		try {
			// If the stored promotion cannot be parsed, an error is shown and the activity closes.
			JSONObject promo = JSONSharedPreferences.loadJSONObject(this,
					"selectedPromotion", "selectpro");
			promotion = new Promotion(promo);
			actionBar.setTitle(promotion.getTitle());
			init();
		} catch (JSONException e) {
			e.printStackTrace();
			showErrorMessage(getResources().getString(
					R.string.error_generic_error));
			finish();
		}
	}

	protected void init() {

		Button sendmessbtn = (Button) findViewById(R.id.btnsendpushmessage);
		final String contact = promotion.getEmail();
		// The mail button is kept only when the whole contact string matches
		// Patterns.EMAIL_ADDRESS.
		if (validEmail(contact)) {
			sendmessbtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent(Intent.ACTION_SEND);
					// The rfc822 type limits the chooser to mail apps.
					i.setType("message/rfc822");
					i.putExtra(Intent.EXTRA_EMAIL, new String[] { contact });
					try {
						startActivity(Intent.createChooser(i, "Send mail..."));
					} catch (ActivityNotFoundException ex) {
						showErrorMessage(getResources().getString(
								R.string.emailclient_not_installed));
					}
				}
			});
		} else {
			sendmessbtn.setVisibility(View.GONE);
		}

		TextView nameTV = (TextView) findViewById(R.id.username);
		nameTV.setText(promotion.getTitle());

		final String phonestring;
		TextView phoneTV = (TextView) findViewById(R.id.phonetext);
		phonestring = promotion.getPhoneNumber();
		RelativeLayout phonekeeper = (RelativeLayout) findViewById(R.id.phoneholder);
		// Numbers shorter than 5 characters are treated as missing and the phone row is hidden.
		if ((phonestring == null) || phonestring.length() < 5) {
			phonekeeper.setVisibility(View.GONE);
		} else {
			phonekeeper.setVisibility(View.VISIBLE);
			phoneTV.setText(Html.fromHtml("<u>" + phonestring + "</u>"));
			phonekeeper.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// ACTION_CALL places the call directly instead of opening the dialer.
					Intent callIntent = new Intent(Intent.ACTION_CALL);
					callIntent.setData(Uri.parse("tel:" + phonestring));
					startActivity(callIntent);
				}
			});
		}

		TextView boothNumberTV = (TextView) findViewById(R.id.boothtext);
		String boothstring = promotion.getBoothNumber();
		RelativeLayout boothkeeper = (RelativeLayout) findViewById(R.id.boothholder);
		// The literal text "null" counts as missing, the same as null or empty. There is no map
		// here, so the booth is plain text.
		if ((boothstring == null) || boothstring.length()==0 || boothstring.equals("null")) {
			boothkeeper.setVisibility(View.GONE);
		} else {
			boothkeeper.setVisibility(View.VISIBLE);
			boothNumberTV.setText(boothstring);
		}

		TextView profileTV = (TextView) findViewById(R.id.profildescription);
		String description = promotion.getDescription();
		RelativeLayout presentationkeeper = (RelativeLayout) findViewById(R.id.presentataionkeeper);
		if ((description == null) || description.equals("null")
				|| description.length() == 0) {
			presentationkeeper.setVisibility(View.GONE);
		} else {
			presentationkeeper.setVisibility(View.VISIBLE);
			profileTV.setText(description + "\n");
			Linkify.addLinks(profileTV, Linkify.ALL);
		}

		NetworkImageView profPic = (NetworkImageView) findViewById(R.id.theimage);
		String promoImage = promotion.getImage();

		int width = getWidth();
		// Image URLs shorter than 5 characters count as absent. Every branch makes the image as
		// tall as getWidth(), giving a square.
		if (promoImage.length() < 5) {
			profPic.setLayoutParams(new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, width));
			profPic.setBackgroundResource(R.drawable.defaultconfpic);
		} else {
			if (isConnected()) {
				ImageLoader imageLoader = ApplicationController.getInstance()
						.getImageLoader();
				profPic.setDefaultImageResId(R.drawable.defaultconfpic);
				profPic.setErrorImageResId(R.drawable.defaultconfpic);
				profPic.setImageUrl(promoImage, imageLoader);
				profPic.setLayoutParams(new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, width));
			} else {
				profPic.setLayoutParams(new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, width));
				profPic.setBackgroundResource(R.drawable.defaultconfpic);
			}
		}

		hideLoader();
		setupSocialTable();
		RelativeLayout empt = (RelativeLayout) findViewById(R.id.emptyview);
		// The empty view gets the same height as the image.
		empt.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, width));
	}

	protected void setupSocialTable(){
		RelativeLayout tableitem1 = (RelativeLayout) findViewById(R.id.tableItem1);
		RelativeLayout tableitem2 = (RelativeLayout) findViewById(R.id.tableItem2);
		RelativeLayout tableitem3 = (RelativeLayout) findViewById(R.id.tableItem3);
		RelativeLayout tableitem4 = (RelativeLayout) findViewById(R.id.tableItem4);
		String urlfacebook = promotion.getFacebook();
		String urllinkedin = promotion.getLinkedIn();
		String urltwitter = promotion.getTwitter();
		String urlweb = promotion.getWeb();
		// This counts hidden link rows. When all four are hidden, the "related info" header goes
		// too.
		int counter=0;
		if((urlfacebook!=null)&&(Utils.isURI(urlfacebook))){
			tableitem1.setOnClickListener(btnclick);
		}else{
			tableitem1.setVisibility(View.GONE);
			counter++;
		}
		if((urllinkedin!=null)&&(Utils.isURI(urllinkedin))){
			tableitem2.setOnClickListener(btnclick);
		}else{
			tableitem2.setVisibility(View.GONE);
			counter++;
		}
		if((urltwitter!=null)&&(Utils.isURI(urltwitter))){
			tableitem3.setOnClickListener(btnclick);
		}else{
			tableitem3.setVisibility(View.GONE);
			counter++;
		}
		if((urlweb!=null)&&(Utils.isURI(urlweb))){
			tableitem4.setOnClickListener(btnclick);
		}else{
			tableitem4.setVisibility(View.GONE);
			counter++;
		}
		if(counter==4){
			TextView tv = (TextView) findViewById(R.id.relatedinfoheader);
			tv.setVisibility(View.GONE);
		}
	}

	View.OnClickListener btnclick = new View.OnClickListener() {

		public void onClick(View v) {
			// No link is opened offline. The URL is checked again at click time.
			if (!isConnected()) {
				showErrorMessage(getResources().getString(
						R.string.error_you_are_in_offlinemode));
			} else {
				String url = null;
				switch (v.getId()) {
				case R.id.tableItem1:
					url = promotion.getFacebook();
					break;
				case R.id.tableItem2:
					url = promotion.getLinkedIn();
					break;
				case R.id.tableItem3:
					url = promotion.getTwitter();
					break;
				case R.id.tableItem4:
					url = promotion.getWeb();
					break;
				}
				if ((url == null || !Utils.isURI(url))) {
					showErrorMessage(getResources().getString(
							R.string.no_valid_url));
				} else {
					Intent browserIntent = new Intent(
							Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(browserIntent);
				}
			}
		}

	};

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onDestroy() {
		// Cancels the Volley requests tagged for this screen, so none finishes after the screen
		// is closed; a pause lets them finish.
		ApplicationController.getInstance().cancelPendingRequests(
				tagForCachedContent);
		super.onDestroy();
	}

	private void addIconToMenu() {
		BitmapDrawable icon = SharedUtils.getIcon();
		if (icon != null) {
			getSupportActionBar().setIcon(icon);
		}
	}

	protected boolean validEmail(String email) {
		Pattern pattern = Patterns.EMAIL_ADDRESS;
		return pattern.matcher(email).matches();
	}

}
