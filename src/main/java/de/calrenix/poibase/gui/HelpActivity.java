package de.calrenix.poibase.gui;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import campingplus.poibase.de.R;

import app.gui.cockpit.BaseActivity;

/**
 * Shows a help page: the extra "title" above a web view that loads the extra "url".
 */
public class HelpActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_activity);

		// Both extras are optional. Without a title the layout's text stays; without a url the web
		// view stays empty.
		String title = getIntent().getStringExtra("title");
		String url = getIntent().getStringExtra("url");

		TextView titleView = (TextView) findViewById(R.id.help_title_txt);
		if (title != null)
			titleView.setText(title);

		WebView web = (WebView) findViewById(R.id.help_web);
		// Links stay inside this screen.
		web.setWebViewClient(new WebViewClient());
		if (url != null)
			web.loadUrl(url);
	}
}
