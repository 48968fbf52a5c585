/*
 * Shows a version and account summary together with a license text. The summary combines the app
 * name, version name and code, the stored email setting, and the active order id. The license
 * comes from a raw text resource, which is turned into HTML line by line and loaded into a
 * WebView.
 */
package de.calrenix.poibase.gui;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.TextView;

import campingplus.poibase.de.R;

import app.gui.cockpit.BaseActivity;
import app.billing.PurchaseManager;

import java.util.Scanner;

public class VersionActivity extends BaseActivity{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.version_activity);

		String ver= "";
        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            ver = getString(R.string.app_name) + " Version " + pInfo.versionName + "-" + pInfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // add the user id information
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        String userId = sp.getString("key_settings_email", "");
        
        StringBuilder versionMessage= new StringBuilder();
        
        versionMessage.append(ver);
        versionMessage.append("\n");
        versionMessage.append(getString(R.string.user_id));
        versionMessage.append(": ");
        
        // An empty or missing email setting is shown as "-".
        if (userId != null && userId.length() > 0)
        {        	
        	versionMessage.append(userId);
        }
        else
        {
        	versionMessage.append("-");
        }
        
        // With an active order, its id appears in parentheses after the user id. Otherwise the
        // fixed literal below is appended.
        if (PurchaseManager.getActiveOrderId() != null) {
            versionMessage.append(" (");
            versionMessage.append(PurchaseManager.getActiveOrderId());
            versionMessage.append(")");
        } else {
            versionMessage.append(" (XY118)");
        }        

		TextView ver_txt= (TextView)findViewById(R.id.version_txt);        

		ver = versionMessage.toString();
		ver_txt.setText(ver);

	    WebView herelicense = (WebView)findViewById(R.id.web_herelicense);
	    
		StringBuilder list = new StringBuilder();
    	Scanner scanner = new Scanner(this.getResources().openRawResource(R.raw.copyright_here));    	
    	while (scanner.hasNextLine())
    	{
    		// Each line is followed by "<br>" so the text keeps its line breaks in the WebView.
    		// For example, lines "A" and "B" become "A<br>B<br>".
    		list.append(scanner.nextLine());
    		list.append("<br>");
    	}
    	
    	// Removes the first character of the assembled text, which requires the resource to yield
    	// at least one character.
    	list.deleteCharAt(0);
    	
	    // The content is loaded as UTF-8 HTML, with null base and history URLs.
	    herelicense.loadDataWithBaseURL(null, "<html><body>" + list.toString() + "</body></html>", "text/html", "UTF-8", null);
	}
}
