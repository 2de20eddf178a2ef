/*
 * Shows the bundled AlReaderHelp.html asset in a web view with JavaScript enabled, themed like the
 * other screens, and reloads the page on every resume.
 */
package com.obrovex.alr;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebSettings;

import com.obrovex.alreader.R;
import com.obrovex.util.APIWrap;

@SuppressWarnings("deprecation")
public class AlReader3Help extends Activity {

    private myWebView webView;


    private boolean modeAuthor = true;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        APIWrap.setWhiteTheme(this);
        super.onCreate(savedInstanceState);			
        APIWrap.setWrapOnCreate0(this, getWindow(), R.layout.webview, true);
    	
        webView = (myWebView) findViewById(R.id.webView1);
        

        WebSettings webSettings = webView.getSettings();

        webSettings.setJavaScriptEnabled(true);

        webView.loadUrl("file:///android_asset/AlReaderHelp.html");
		
}

    @Override
    public void onResume() {
        super.onResume();
        APIWrap.setOnResume(this, true);

        // This also runs right after the first load in onCreate.
        webView.reload();
    }	

}
