/*
 * Shows the bundled privacy statement in a WebView by reading the raw text resource line by line
 * and wrapping it in an HTML page.
 */
package de.calrenix.poibase.gui;

import android.os.Bundle;
import android.webkit.WebView;

import campingplus.poibase.de.R;

import app.gui.cockpit.BaseActivity;

import app.util.DebugLog;

import java.util.Scanner;

/**
 * Privacy information activity
 */
public class PrivacyActivity extends BaseActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.privacy_activity);
    WebView privacy = (WebView) findViewById(R.id.web_privacy_txt);

    StringBuilder scratchpad = new StringBuilder();
    // Each line ends in a br tag so its break survives HTML rendering; the text goes in unescaped,
    // so any markup in the resource is rendered.
    Scanner sx = new Scanner(getResources().openRawResource(R.raw.datenschutzerklaerung));
    while (sx.hasNextLine()) {
      scratchpad.append(sx.nextLine()).append("<br>");
    }
    String content = DebugLog.newBuilder("<html><body>").append(scratchpad.toString()).append("</body></html>").toString();
    privacy.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
  }
}
