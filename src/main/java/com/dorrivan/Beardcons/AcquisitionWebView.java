package com.dorrivan.Beardcons;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Config;

/**
 * This class displays the HTML passed in via the intent extra
 */
public class AcquisitionWebView extends Activity {
    /** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview);
        
        //Get the HTML that was passed in with the intent
        String acquisitionContent = getIntent().getStringExtra(MainMenuActivity.HTML_CONTENT);
        // The extra is null when the launching intent does not carry it.
        WebView myWebView = findViewById(R.id.acquisitionWebView);
        
        //Set the WebView Settings
        WebSettings settings = myWebView.getSettings();
        settings.setLoadsImagesAutomatically(true);
        // JavaScript and DOM storage are enabled for the passed HTML, and wide viewport with
        // overview mode zooms the page out to fit the screen width.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        
        myWebView.loadData(acquisitionContent, "text/html", null);
    }
    
    /**
     * Lifecycle collection starts here and pauses in onPause, so keep the two calls paired. The
     * welcome state is tracked again on every resume.
     */
    @Override
    public void onResume(){
    	super.onResume();
    	
    	/*
    	 * Collect the lifecycle data for the application.
    	 */
    	Config.collectLifecycleData();
    	
    	/*
    	 * Track the state of the acquisition welcome page
    	 */
    	Analytics.trackState("Acquisition Welcome", null);
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	
    	/*
    	 * Pause the collection of lifecycle data.
    	 */
    	Config.pauseCollectingLifecycleData();
    }
}
