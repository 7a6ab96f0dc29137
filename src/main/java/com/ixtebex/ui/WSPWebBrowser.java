package com.ixtebex.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixtebex.flickr.WSPFlickrEngine;

public class WSPWebBrowser extends Activity {
	WebView webview;
	WSPFlickrEngine flickr;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Cancelled is the default result, so leaving by back or after a load failure reports
		// cancel. RESULT_OK is set only on the callback URL.
		setResult(RESULT_CANCELED);
		webview = new WebView(this);
	    setContentView(webview);
	     
	    
	    webview.setWebViewClient(new FlickrLoginWebViewClient());
	    
	    WebSettings webSettings = webview.getSettings();
	    webSettings.setJavaScriptEnabled(true);
	    
	    flickr = WSPFlickrEngine.getInstance(getApplicationContext());
	    
	    try{
	    	webview.loadUrl(flickr.generateLoginURL());
	    }catch (Exception e){
	    	e.printStackTrace();
	    }
	}
	
	
	 @Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
		 boolean retVal = true;
	     // Back moves through page history first. Only when there is none does the default
	     // handling run.
	     if ((keyCode == KeyEvent.KEYCODE_BACK) && webview.canGoBack()) {
	         webview.goBack();
	     } else {
	    	 retVal = super.onKeyDown(keyCode, event);
	     }

	     return retVal;
	 }

	 
	//Upon login to Flickr, need to capture the call back URL starting with 'tuneout',
	//	pass its frob on to the Flickr engine and finish the activity.
	private class FlickrLoginWebViewClient extends WebViewClient {
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    	boolean retVal;
	    	try{
		    	// Returning true keeps the WebView from loading the callback URL itself.
		    	if (url.startsWith("tuneout")){
		    		//the frob is taken from after the '?', dropping the five characters of "frob="
		    		int iIndex = url.indexOf("?")+1;
		    		// Without '?', indexOf gives -1, so the whole URL is used. A remainder shorter
		    		// than five characters throws, which ends up returning false.
		    		String frob = url.substring(iIndex).substring(5);
		    		flickr.loginToFlickr(frob);
		    		setResult(RESULT_OK);
		    		finish();
		    		retVal = true;
		    	} else{
		    		retVal = false;
		    	}
	    	}catch (Exception e){
	    		retVal = false;
	    	}
	    	
	    	return retVal;
	    } 
	}
}
