/*
 * Shows one fixed sponsors web page in a WebView, with the loading panel visible until the page
 * finishes. Offline, or when loading fails, it shows an error toast instead.
 */
package no.dalbemex.vk2014.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import no.dalbemex.vk2014.R;
import no.dalbemex.vk2014.baseclasses.BaseFragment;
import no.dalbemex.vk2014.eventobjects.EventItem;

@SuppressLint("ValidFragment")
public class SponsorsInfo extends BaseFragment {

	private View view;
	private String token;
	private EventItem eventItem;
	
	public SponsorsInfo() {
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// loader and customToast must be set before continueLoadingPage, which shows and hides
		// them.
		view = inflater.inflate(R.layout.awards_fragment, container, false);
		loader = (RelativeLayout) view.findViewById(R.id.loadingPanel);
		customToast = inflater.inflate(R.layout.toast_layout,
				(ViewGroup) view.findViewById(R.id.toast_layout_root));
		continueLoadingPage();
		return view;
	}
	
	private void continueLoadingPage(){
		// When offline no page load is attempted at all, only the offline message.
		if(isConnected()){
			showLoader();	
			loadWeb("http://conference-site.example/sponsors/");
		} else {
			hideLoader();
			showErrorMessage(getResources().getString(R.string.error_you_are_in_offlinemode), getActivity());
		}
		
	}
	
	private void loadWeb(String link){
		Log.i("special","nu försöka ladda web");
		WebView myWebView = (WebView) view.findViewById(R.id.myWebView);
		WebSettings webSettings = myWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		myWebView.getSettings().setBuiltInZoomControls(true);
		myWebView.loadUrl(link);
		myWebView.setWebViewClient(new WebViewClient() {
		     @Override
		     public void onPageFinished(WebView webview, String url) {
		    	 Log.i("special","web finished loading");
		    	 super.onPageFinished(webview, url);
		    	 hideLoader();
		     }
		     
		     @Override
		    public void onReceivedError(WebView view, int errorCode, String description,
		    		String failingUrl) {
		    	 super.onReceivedError(view, errorCode, description, failingUrl);
		    	 Log.i("special","webview error");
		    	 hideLoader();
		    	 // The toast shows only the numeric WebView error code as text.
		    	 showErrorMessage(Integer.toString(errorCode), getActivity());
		    }

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// Returning true cancels every navigation the page starts, so link taps leave the
				// view on the first page.
				return true;
			}
		     
		});
	}

}
