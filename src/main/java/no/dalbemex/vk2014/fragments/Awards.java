/*
 * Shows a fixed awards web page in a WebView, or an offline error when there is no connection. The
 * page load starts inside onCreateView, right after the layout and loader are taken from the
 * inflated view. A nested WebViewClient starts a thread on each page start that waits 500 ms and
 * then shows a timeout error if its flag is still set, while onPageFinished clears the flag and
 * hides the loader.
 */
package no.dalbemex.vk2014.fragments;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import no.dalbemex.vk2014.R;
import no.dalbemex.vk2014.baseclasses.BaseFragment;
import no.dalbemex.vk2014.eventobjects.EventItem;

@SuppressLint("ValidFragment")
public class Awards extends BaseFragment {
	private EventItem eventItem;
	private String token;
	/**
	 * Kept as a field so that loadWeb can find the WebView in the layout just inflated.
	 */
	private View view;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.awards_fragment, container, false);
		loader = (RelativeLayout) view.findViewById(R.id.loadingPanel);
		customToast = inflater.inflate(R.layout.toast_layout, (ViewGroup) view.findViewById(R.id.toast_layout_root));

		continueLoadingPage();
		return view;
	}

	private void continueLoadingPage() {


		// Offline, nothing is loaded; the loader is hidden and the offline message is shown
		// instead.
		if (isConnected()) {
			
			showLoader();
			loadWeb("http://awards-site.example/awards/");
		} else {
			hideLoader();
			showErrorMessage(getResources().getString(R.string.error_you_are_in_offlinemode),getActivity());
		}
	}
	
	private void loadWeb(String link){
		Log.i("special", "nu försöka ladda web");
		final WebView myWebView = (WebView) view.findViewById(R.id.myWebView);
		// JavaScript and built-in zoom are switched on before the URL is loaded.
		myWebView.getSettings().setJavaScriptEnabled(true);
		myWebView.getSettings().setBuiltInZoomControls(true);
		myWebView.loadUrl(link);
		myWebView.setWebViewClient(new MyWebViewClient());

	}
	
    public class MyWebViewClient extends WebViewClient{
    	/**
    	 * Read by the delay thread from onPageStarted and cleared by onPageFinished; only
    	 * MyWebView() sets it to true.
    	 */
    	boolean timeout;
        public void MyWebView(){
            timeout = true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {        
            Log.i("special", "onpagestarted vad är url: "+url);

            // A new thread starts on every page start, so a redirect chain starts several of them,
            // each checking the shared flag once.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    // Wait half a second before checking whether the page has finished.
                    try {
                    	Log.i("special", "nu ska sleep");
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                    	Log.i("special", "error sätta sleep");
                        e.printStackTrace();
                    }


                    // If timeout is still set, show error.
                    if(timeout){   
                    	Log.i("special", "ja timeout är satt ska gömma");
                    	hideLoader();
                    	showErrorMessage(getResources().getString(R.string.error_timeout_error),getActivity());
                    }
                }

            }).start();
        }  

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.i("special", "pagefinished timeout inte igång längre ska gömma loader");
            // Clearing the flag before a thread's 500 ms check keeps that thread from showing the
            // timeout error.
            timeout = false;
            hideLoader();
        }
    }
}
