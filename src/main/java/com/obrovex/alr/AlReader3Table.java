package com.obrovex.alr;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obrovex.alreader.R;
import com.obrovex.util.APIWrap;

/**
 * Shows one table of the book, given as its markup in TABLE_BODY. A link inside the table that
 * names a place in the book returns RESULT_OK with that place in RETGOTO.
 */
public class AlReader3Table extends Activity {

	private myWebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		APIWrap.setWhiteTheme(this);
		super.onCreate(savedInstanceState);
		APIWrap.setWrapOnCreate0(this, getWindow(), R.layout.webview, true);

		webView = (myWebView) findViewById(R.id.webView1);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				goLink(url);
				// Returning true stops the WebView from loading the link itself. A link that names
				// no place in the book does nothing.
				return true;
			}
		});

		String body = getIntent().getStringExtra("TABLE_BODY");
		if (body == null) body = "";
		// A WebView follows only href: FB2's l:href (any prefix) becomes one.
		body = body.replaceAll("\\s\\w+:href=", " href=");
		// TABLE_BODY holds only the table's inner markup; the wrapper supplies the html, body and
		// table tags.
		webView.loadDataWithBaseURL(null, "<html><body><table border=\"1\">" + body + "</table></body></html>",
				"text/html", "UTF-8", null);
	}

	@Override
	public void onResume() {
		super.onResume();
		APIWrap.setOnResume(this, true);
	}

	/**
	 * The link's name is what follows '#', or the whole link when it has none.
	 */
	private void goLink(String url) {
		if (url == null) return;
		int i = url.indexOf('#');
		// "x#note1" gives "note1".
		String name = i != -1 ? url.substring(i + 1) : url;
		int pos = AlApp.ourInstance.getInternalLink0(name);
		// A negative result means the name is unknown, and the screen stays open.
		if (pos >= 0) {
			Intent data = new Intent();
			data.putExtra("RETGOTO", pos);
			setResult(RESULT_OK, data);
			finish();
		}
	}
}
