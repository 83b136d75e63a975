package com.ixlevio.trapcall;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fiksu.asotracking.FiksuTrackingManager;
import com.flurry.android.FlurryAgent;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class TrapCall extends Activity {

	/**
	 * Request code passed to startActivityForResult by command_displayContacts. onActivityResult
	 * acts only on results that carry this code together with RESULT_OK.
	 */
	private static final int PICK_CONTACT = 0;
	/**
	 * Builds the pick-contact Intent and loads the picked contact in the background task started
	 * by loadContactInfo.
	 */
	private final ContactAccessor mContactAccessor = ContactAccessor.getInstance();

	// Public Variables
	public SharedPreferences prefsObj;
	/**
	 * Plain-text copy of the stored preferences, filled by RestorePreferences and updated by
	 * SavePreference. SetupWebview and CheckForUpdates read it, so it must be filled before either
	 * of them runs.
	 */
	public HashMap<String,String> prefsMap;
	/**
	 * Static, so every instance of the activity shares one reference. onDestroy sets it to null,
	 * which is why many uses are wrapped in NullPointerException catches.
	 */
	public static WebView webvBrowser;
	/**
	 * JavaScript function names set by page commands and spliced into javascript: URLs as
	 * name(...). activateCallback runs on every onResume. backCallback replaces the back key.
	 * headerCallback gets 0 or 1 for the header buttons, footerCallback gets a menu item id, and
	 * contactsCallback gets the picked number.
	 */
	public String activateCallback;
	public String backCallback;
	public String headerCallback;
	public String footerCallback;
	public String contactsCallback;
	/**
	 * Parallel arrays indexed by footer button position. generateMenu reads the same index from
	 * all three, so command_displayFooter fills them together and command_hideFooter clears them
	 * together.
	 */
	public String[] arrFooterButtonCaptions;
	public String[] arrFooterButtonImages;
	public String[] arrFooterButtonBadges;
	public BlacklistDB blacklistDB;
	/**
	 * Used only to choose a log message. A new instance starts at false, so the "already loaded"
	 * branch runs only if onCreate is called twice on the same object.
	 */
	public Boolean isLoaded = false;
	
	// App Details
	public String _domainWebapp = "app.webclient.example";
	/**
	 * Computed from the domain field when the object is built. It is the endpoint for the webapp
	 * download and the version check, the base URL for the loaded page, and the prefix for
	 * relative executeAjax URLs.
	 */
	public String _urlWebapp = "https://" + _domainWebapp + "/";
	public String _appVersion = "1.7.6";
	public String _appPlatform = "Android";
	public String _appIdentifier = "google_play";
	public String _appName = "TrapCall";
	public String _uriScheme = "trapcall";
	
	// Flurry Details
	public String _flurryAPIKey = "FLURRY_API_KEY_PLACEHOLDER";
	
	// Store Settings
	public String prefsFile = "TrapCallPrefs";
	
	// Start here!
	@Override          
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isLoaded) DEBUG("ANDROID: onCreate (already loaded)");
        else DEBUG("ANDROID: onCreate (not loaded)");
        // Set before any other setup, so a later onCreate on this object logs the loaded message.
        isLoaded = true;
        
        FiksuTrackingManager.initialize(getApplication());        

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // This layout holds the splash, progress, header and WebView views. Screens are switched
        // by changing visibility, not by setting another content view.
        setContentView(R.layout.splash);
        
        // Initialize Cookie Manager
        CookieSyncManager.createInstance(this);

        // Start The Boot Service
        startService(new Intent(this, BootService.class));

        // Initialize Preferences
        blacklistDB = new BlacklistDB(this);
        prefsMap = new HashMap<String,String>();
        prefsObj = getSharedPreferences(prefsFile, MODE_PRIVATE);
        // Preferences must be restored before SetupWebview reads the auto-reject and SMS-blacklist
        // states to set cookies. They must also be restored before LoadWebapp, whose update check
        // sends the stored build.
        RestorePreferences();
        
        // Setup The Webview
        SetupWebview(_domainWebapp);
  
        // LoadWebapp runs only after SetupWebview, because ProcessWebapp loads data into
        // webvBrowser and DownloadWebapp changes its visibility.
        LoadWebapp();
    }
    
    @Override
    public void onStart() {
        DEBUG("ANDROID: onStart");
        super.onStart();
        // Opens the analytics session that onStop closes, so sessions follow the activity's
        // visible lifetime.
        FlurryAgent.onStartSession(this, _flurryAPIKey);
    }
    
    @Override
    public void onStop() {
       DEBUG("ANDROID: onStop");
       super.onStop();
       FlurryAgent.onEndSession(this);
    }

    @Override
    public void onPause() {
        DEBUG("ANDROID: onPause");
        super.onPause();
    }

    @Override
    public void onResume() {
        DEBUG("ANDROID: onResume");
        // A null callback is treated as none. When one is set, the page function runs on every
        // return to the foreground, including the first onResume right after onCreate.
        activateCallback = (activateCallback==null) ? "" : activateCallback;
        if (activateCallback.length() > 0) {
            try {
                webvBrowser.loadUrl("javascript: " + activateCallback + "();");
            }
            catch (NullPointerException e) {}
        }
        super.onResume();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        try {
            // backCallback starts as null, so until the page sets it, length() throws, the empty
            // catch takes it, and the key falls through to the default Activity handling.
            // Returning true consumes the back key, so the page decides what back does.
            if ((keyCode==KeyEvent.KEYCODE_BACK) && (backCallback.length() > 0)) {
                webvBrowser.loadUrl("javascript: " + backCallback + "();");
                return true;
            }
        }
        catch (NullPointerException e) {}

        return super.onKeyDown(keyCode, event);
    }
  
    @Override
    public void onDestroy() {
    	try {
    		// The WebView is destroyed and the static reference cleared. Later page calls reach a
    		// null webvBrowser and are absorbed by the NullPointerException catches around them.
    		webvBrowser.destroy();
    		webvBrowser = null;
    	}
    	catch (NullPointerException e) {}
    	super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig); 
     
        // Screen orientation change - load appropriate splash screen
        ImageView imgSplash = (ImageView)findViewById(R.id.img_splash);
        // Chooses the splash drawable from the new orientation. Any orientation that is not
        // portrait, including undefined, gets the landscape image.
        if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
            imgSplash.setImageResource(R.drawable.splashportrait);
        else
        	imgSplash.setImageResource(R.drawable.splashlandscape);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt from the footer arrays each time it is about to show, so footer or
        // badge changes from the page appear the next time it opens. Both paths return true.
        if (generateMenu(menu) != null) return true;
        return true;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No items are added here; all items come from generateMenu at prepare time.
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            footerCallback = (footerCallback==null) ? "" : footerCallback; 
            if (footerCallback.length() > 0) {
                // The item id is the button's array index, set in generateMenu, so tapping the
                // third button calls callback('2') with the index as a quoted string. It returns
                // false once the page has been told, and true otherwise.
                webvBrowser.loadUrl("javascript: " + footerCallback + "('" + item.getItemId() + "');");
                return false;
            }
        }
    	catch (NullPointerException e) {}

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks and other request codes are ignored, and contactsCallback is then never
        // called.
        if (requestCode == PICK_CONTACT && resultCode == Activity.RESULT_OK) {
            Uri contactUri = data.getData();
            loadContactInfo(contactUri);
        }
    }
    
    // START: CONTACT SUPPORT
    
    private void loadContactInfo(Uri contactUri) {
        // The contact query runs in doInBackground, off the UI thread. onPostExecute runs on the
        // UI thread, where calling the WebView is allowed.
        AsyncTask<Uri, Void, ContactInfo> task = new AsyncTask<Uri, Void, ContactInfo>() {
            @Override
            protected ContactInfo doInBackground(Uri... uris) {
                return mContactAccessor.loadContact(TrapCall.this.getContentResolver(), uris[0]);
            }
            @Override
            protected void onPostExecute(ContactInfo result) {
                String phoneNumber = result.getPhoneNumber();
                // The number is escaped by addSlashes and passed in double quotes to the function
                // stored in contactsCallback by command_displayContacts.
                webvBrowser.loadUrl("javascript: " + contactsCallback + "(\"" + addSlashes(phoneNumber) + "\");");
            }
        };
        task.execute(contactUri);
    }

    // END: CONTACT SUPPORT

    // START: TOOLBAR MENU ITEMS
    
    public Menu generateMenu(Menu menu) {
        // Cleared first because this runs on every prepare, and re-adding without clearing would
        // stack duplicate items.
        menu.clear();
        
        if (arrFooterButtonCaptions != null) {
            for (int x=0; x < arrFooterButtonCaptions.length; x++) {
            	// Create button caption with parenthesis if badge is not empty
            	String caption = arrFooterButtonCaptions[x];
            	// Badges and images are indexed with the captions' positions, so both arrays need
            	// at least as many entries. A non-empty badge is prefixed: caption Voicemail with
            	// badge 2 becomes (2) Voicemail.
            	if (arrFooterButtonBadges[x].length() > 0)
            		caption = "(" + arrFooterButtonBadges[x] + ") " + caption;

            	// Add default icons
                if (arrFooterButtonImages[x].equalsIgnoreCase("phone")) {
                    menu.add(1, x, 0, caption).setIcon(R.drawable.ic_menu_calls);
                }
                else if (arrFooterButtonImages[x].equalsIgnoreCase("blacklist")) {
                    menu.add(1, x, 0, caption).setIcon(R.drawable.ic_menu_blacklist);
                }
                else if (arrFooterButtonImages[x].equalsIgnoreCase("envelope")) {
                    menu.add(1, x, 0, caption).setIcon(R.drawable.ic_menu_voicemail);
                }
                else if (arrFooterButtonImages[x].equalsIgnoreCase("lifepreserver")) {
                    menu.add(1, x, 0, caption).setIcon(R.drawable.ic_menu_support);
                }
                else if (arrFooterButtonImages[x].equalsIgnoreCase("gear")) {
                    menu.add(1, x, 0, caption).setIcon(R.drawable.ic_menu_settings);
                }
                else {
                	// No Icon
                    menu.add(1, x, 0, caption).setIcon(null);
                }
            }
        }

        // The same Menu object passed in is returned after being filled in place.
        return menu;
    }

    // END: TOOLBAR MENU ITEMS
    
    
    private void LoadWebapp() {
    	// Load Webapp into webview
        if (ProcessWebapp())
            CheckForUpdates();
        else
            DownloadWebapp();
    }

    /**
     * Works in three steps. The progress screen is shown on the UI thread, a background thread
     * streams the file to private storage, and ProcessWebapp is then posted back to the UI thread.
     * The splash is replaced only when onPageFinished calls WebappLoaded. It is called from the
     * update-check worker thread and from a dialog button, so every screen change inside it goes
     * through runOnUiThread.
     */
    private void DownloadWebapp() {
        // Download the Webapp, Process & Load into webview, then Check for Updates
		
		this.runOnUiThread(new Runnable() {
            public void run() {
            	try { webvBrowser.destroyDrawingCache(); } catch (NullPointerException e) {} // Prevents short flash of last page

            	// Display Progress Screen
            	LinearLayout viewSplash = (LinearLayout) findViewById(R.id.view_Splash);
    			LinearLayout viewProgress = (LinearLayout) findViewById(R.id.view_Progress);
    			// The WebView is hidden while the splash and progress views cover the screen.
    			webvBrowser.setVisibility(View.INVISIBLE);
    			viewSplash.setVisibility(View.VISIBLE);
    			viewProgress.setVisibility(View.VISIBLE);

                // Update status message
    			TextView txtMessage = (TextView)findViewById(R.id.txt_status);
    			txtMessage.setText("Downloading update...");
            }
        });
	
        // Prepare Query String
        String query_string = "?&action=download&platform=" + _appPlatform + "&version=";
        // Produces the base URL followed by ?&action=download&platform=Android&version= with
        // nothing after version.
        final String url = _urlWebapp + query_string;
        
        DEBUG("Downloading Webapp From: " + url);
        new Thread() {
            public void run() {
                try {
                    // Download the Webapp in a background thread
                	URL requestUrl = new URL(url);
                	HttpURLConnection connection = (HttpURLConnection) requestUrl.openConnection();
                	connection.setRequestMethod("GET");
                	connection.setDoOutput(true);
                	connection.connect();
                	
                	// Read expected size
                	int fileSize = connection.getContentLength(); 
                	DEBUG("Webapp Size: " + fileSize);
                	
                	// Determine Filename
                	String FILENAME = _domainWebapp + ".webapp";

                	// Download File To Disk
        			FileOutputStream fos = openFileOutput(FILENAME, Context.MODE_PRIVATE);
        			InputStream in = connection.getInputStream();
        			byte[] buffer = new byte[1024];
        			int bufferLength = 0; //used to store a temporary size of the buffer
        			int totalSize = 0;
        			// read returns -1 at end of stream, which ends the loop. Each chunk updates
        			// the running total before it is written.
        			while ((bufferLength = in.read(buffer)) > 0) {
        				// Set webapp download progress
        				totalSize += bufferLength;
        				float percentComplete = (float) totalSize / fileSize;
        				DownloadProgress(percentComplete);
        				fos.write(buffer, 0, bufferLength);
        			}
        			fos.close();
                
                } catch (ProtocolException e) {
                    // Every failure shows the download-failed status and ends the thread. The
                    // splash and progress screen stay up, and nothing retries.
                    DownloadFailed();
                    return;
                } catch (MalformedURLException e) {
                    DownloadFailed();
                    return;
                } catch (IOException e) {
                    DownloadFailed();
                    return;
                } catch (NullPointerException e) {
                    DownloadFailed();
                    return;
                }
                
                DEBUG("Webapp Downloaded");
                // On success the webapp is shown from onPageFinished; the WebView is used on the UI thread alone
                TrapCall.this.runOnUiThread(new Runnable() {
                    public void run() {
                        // The file just written is read again and checked. A bad header or hash
                        // mismatch shows the same failure message as a network error.
                        if (!ProcessWebapp()) {
                            DEBUG("Webapp FAILED to process!");
                            DownloadFailed();
                        }
                    }
                });
            }
        }.start();
    }
    
    /**
     * Reads the cached file and splits it into a first-line JSON header, for example
     * {"build":42,"hash":"<32 hex>"}, and an HTML body. It checks the body's MD5 against the hash
     * and, on a match, loads the body into the WebView. It returns whether the page was loaded.
     * LoadWebapp treats false as a reason to download. It calls the WebView directly, so it must
     * run on the UI thread.
     */
    private boolean ProcessWebapp() {
    	
        // Update the status message
        this.runOnUiThread(new Runnable() {
            public void run() {
            	TextView txtMessage = (TextView)findViewById(R.id.txt_status);
            	txtMessage.setText("Loading TrapCall...");
            }
        });
        
    	String FILENAME = _domainWebapp + ".webapp";
    	Boolean didLoad = false;
    	String webData;
    	String headerJSON;
    	int versionBuild = 0;
    	
    	try {

    		// Read the webapp file
            webData = readFileAsString(getFilesDir().getAbsolutePath() + "/" + FILENAME);

            // Get the header (json object on the first line)
            headerJSON = webData.substring(0, webData.indexOf("\n"));
            
            // Remove the header from the file
            webData = webData.substring((headerJSON + "\n").length());

            // Get attributes in JSON object
            JSONObject headerObj = new JSONObject(headerJSON);
            // getInt and getString throw JSONException when a key is absent, which makes the
            // method return false.
            versionBuild = headerObj.getInt("build");
            String versionHash = headerObj.getString("hash");
            
            // Check file integrity
            if (md5(webData).equals(versionHash)) {
            	// Prepare Webview
            	try {
                	// The webapp URL is used as the base so that relative URLs in the page resolve
                	// against the webapp server.
                	webvBrowser.loadDataWithBaseURL(_urlWebapp, webData, "text/html", "UTF-8", null);
                	didLoad = true;
            	}
                catch (NullPointerException e) {}
            }
            else {
            	// Webapp file integrity FAILED!
            	DEBUG("FAILED to validate webapp hash");
            }
    	}
    	catch (IOException e) {
    		// FAILED to read webapp file from disk
        }
    	catch (JSONException e) {
    		// FAILED to get JSON values from header
    	}
    	catch (StringIndexOutOfBoundsException e) {
    		// Header doesn't exist!?
    	}
    	
		// Record build so that we can check for the next update
		if (didLoad) SavePreference("build", "" + versionBuild);

    	// The build number is saved only after a successful load, so CheckForUpdates always sends
    	// the build of the page that is currently shown.
    	return didLoad;
    }

    /**
     * Copies every stored value into prefsMap. Values longer than one character that start with
     * '*' are decrypted after the marker is removed. If decryption throws, the value keeps its
     * stripped, still-encrypted form.
     */
    private void RestorePreferences() {
    	// Restore Preferences

        // Read file
        Map<String, ?> map = prefsObj.getAll();
 
    	// Walk across all values
    	for (String key : map.keySet()) {
    		// The cast needs every stored value to be a String, which holds for values written by
    		// SavePreference. The cast sits outside the try below.
    		String value = (String)map.get(key);
    		
            DEBUG(">> DECRYPT BEFORE: " + value);
    		
            try {
                if ((value.length() > 1) && value.startsWith("*")) {
                	// Remove leading key
                	value = value.substring(1);
                	// Decrypt value
                    value = SimpleCrypto.decrypt("CRYPTO_SEED_PLACEHOLDER", value);
                }
            }
            catch (Exception e) {}
 
            DEBUG(">> DECRYPT AFTER: " + key);
    		 
    		// Add to the application preferences
    		prefsMap.put(key, value);
    	}
    }
    
    /**
     * Null keys return early and null values become empty. The plain value goes into prefsMap and
     * the encrypted form, marked with a leading '*', goes to disk.
     */
    private void SavePreference(String key, String value) {
    	// Save Preference 

    	if (key == null || key == "") return;
    	if (value == null) value = "";
    	
        DEBUG(">> ENCRYPT BEFORE: " + key);

        // If encryption throws, an empty string is written to disk while prefsMap keeps the plain
        // value for this run.
        String strEncrypted = "";
        try {
              strEncrypted = "*" + SimpleCrypto.encrypt("CRYPTO_SEED_PLACEHOLDER", value);
        }
        catch (Exception e) {}
        
        DEBUG(">> ENCRYPT AFTER: " + strEncrypted);
    	
    	// commit writes synchronously, so the value is on disk before the method returns.
    	prefsMap.put(key, value);
    	SharedPreferences.Editor editor = prefsObj.edit();
        editor.putString(key, strEncrypted);
		editor.commit();
    }
    
    /**
     * Sends the stored build to the server and reads back JSON with build and minimum. Example:
     * stored 40 with a reply of build 42, minimum 41 forces DownloadWebapp. A minimum of 40 or
     * less offers PromptUpgrade instead. A build equal to 40 does nothing. The request runs on a
     * worker thread.
     */
    private void CheckForUpdates() {
        DEBUG("Checking for updates: " + _urlWebapp + " with build: " + prefsMap.get("build"));
        
        // Update the status message
        this.runOnUiThread(new Runnable() {
            public void run() {
            	TextView txtMessage = (TextView)findViewById(R.id.txt_status);
            	txtMessage.setText("Checking for updates...");
            }
        });
    	
        // Declare variables used in thread
    	final String url;
    	String query_string;

        // Prepare Query String
        query_string = "?action=version&platform=" + _appPlatform + "&version=" + prefsMap.get("build");
        url = _urlWebapp + query_string;
        
        DEBUG("Update URL: " + url);
        new Thread() {
            public void run() {
                try {
                	
                	// Query webserver to determine build status
                    String response;
  			        // BasicResponseHandler throws HttpResponseException, an IOException, for
  			        // status codes of 300 and above, so those end in UpdateCheckFailed.
  			        HttpClient httpclient = new DefaultHttpClient();
			        HttpGet httpget = new HttpGet(url);
			        
			        // Create a response handler
			        ResponseHandler<String> responseHandler = new BasicResponseHandler();
			        response = httpclient.execute(httpget, responseHandler);
			        
			        Log.d("DEBUG", " >>" + response);

	                // Get attributes in JSON object
	                JSONObject headerObj = new JSONObject(response);

                    // Get values from JSON object
	                if (!prefsMap.get("build").equals("" + headerObj.getInt("build"))) {
	                	// New build available
	                	if (headerObj.getInt("minimum") > Integer.parseInt( prefsMap.get("build") )) {
	                		// Mandatory
		                    DEBUG("Update is available! Upgrade is required");
		                    // Called from this worker thread; DownloadWebapp posts its own screen
		                    // changes to the UI thread.
		                    DownloadWebapp();
	                	}
	                	else {
	                		// Optional
	                		DEBUG("Update is available! Upgrade is optional");
	                		// Shows the prompt on the UI thread. Choosing Later leaves the current
	                		// page loaded until the next onCreate checks again.
	                		PromptUpgrade();
	                	}
	                }
	                else {
	                	// Already up to date
	                    DEBUG("Webapp is up to date");
	                }
                
                } catch (NullPointerException e) {
                	// Couldn't get response
                	UpdateCheckFailed(e.getMessage());
                	return;
                } catch (ProtocolException e) {
                	UpdateCheckFailed(e.getMessage());
                    return;
                } catch (MalformedURLException e) {
                	UpdateCheckFailed(e.getMessage());
                    return;
                } catch (IOException e) {
                	// Couldn't reach host
                	UpdateCheckFailed(e.getMessage());
                    return;
                } catch (JSONException e) {
                	// Couldn't parse response
                	UpdateCheckFailed(e.getMessage());
                    return;
                } catch (NumberFormatException e) {
                	// Couldn't parse build number
                	UpdateCheckFailed(e.getMessage());
                    return;
                }
            }
        }.start();
    }

    /**
     * Called from the update worker thread, so the dialog is built inside runOnUiThread. Upgrade
     * starts DownloadWebapp, and Later only dismisses the dialog.
     */
    private void PromptUpgrade() {
    	// Ask the user whether to download the new build now
        this.runOnUiThread(new Runnable() {
            public void run() {
            	new AlertDialog.Builder(TrapCall.this)
            	.setIcon(R.drawable.icon)
            	.setTitle(_appName)
            	.setMessage("An update is available. Would you like to upgrade now?")
            	.setPositiveButton("Upgrade", new DialogInterface.OnClickListener() {
            		public void onClick(DialogInterface dialog, int whichButton) { DownloadWebapp(); }
            	})
            	.setNegativeButton("Later", null)
            	.create()
            	.show();
            }
        });
    }
    
    private void DownloadProgress(float percentComplete) {
    	// The fraction is scaled to a 0 to 100 range and truncated, so 0.999 shows as 99. The
    	// maximum is set to 100 on every call.
    	int iDownloadPercent = (int) (percentComplete * 100);
	   	ProgressBar progDownloading = (ProgressBar)findViewById(R.id.prog_downloading);
	   	progDownloading.setMax(100);
	   	progDownloading.setProgress(iDownloadPercent);
    }
    
    /**
     * Leaves the splash and progress views up with an error message. Only the next onCreate tries
     * loading again.
     */
    private void DownloadFailed() {
    	// Display error message in progress screen
        this.runOnUiThread(new Runnable() {
            public void run() {
            	TextView txtMessage = (TextView)findViewById(R.id.txt_status);
            	txtMessage.setText("Unable to download update!");
            }
        });

    	DEBUG("Webapp download FAILED!");
    }
    
    /**
     * Exception messages can be null, so the description is defaulted to empty before it is
     * logged.
     */
    private void UpdateCheckFailed(String description) {
    	// Display error message in progress screen
        this.runOnUiThread(new Runnable() {
            public void run() {
            	TextView txtMessage = (TextView)findViewById(R.id.txt_status);
            	txtMessage.setText("Unable to check for updates!");
            }
        });

        description = (description==null) ? "" : description;
    	DEBUG("Update Check FAILED! (" + description + ")");
    }
    
    /**
     * Swaps the splash and progress views for the WebView. It runs from onPageFinished, so it
     * fires after every page load, not only the first.
     */
    private void WebappLoaded(String source) {
        this.runOnUiThread(new Runnable() {
            public void run() {
            	// Display Webview Screen
            	LinearLayout viewSplash = (LinearLayout) findViewById(R.id.view_Splash);
    			LinearLayout viewProgress = (LinearLayout) findViewById(R.id.view_Progress);
    			webvBrowser.setVisibility(View.VISIBLE);
    			viewSplash.setVisibility(View.INVISIBLE);
    			viewProgress.setVisibility(View.INVISIBLE);
            }
        });
    	DEBUG("Webapp loaded into webview!");
    }

    /**
     * Returns the MD5 of the string's platform-default bytes as 32 lowercase hex characters, or an
     * empty string if the algorithm is unavailable.
     */
    public String md5(String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();
            
            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i=0; i<messageDigest.length; i++) {
                // Masking with 0xFF treats the byte as unsigned: byte -1 becomes "ff", and byte 10
                // becomes "a", which the loop below pads to "0a".
                String str = Integer.toHexString(0xFF & messageDigest[i]);
                while (str.length() < 2) str = "0" + str;
                hexString.append(str);
            }
            return hexString.toString();
            
        } catch (NoSuchAlgorithmException e) {}

        return "";
    }
    
    /**
     * Sizes the buffer from the file length, reads into it in one call, and decodes it with the
     * platform default charset. A missing file makes FileInputStream throw FileNotFoundException.
     */
    private static String readFileAsString(String filePath) throws java.io.IOException {
        byte[] buffer = new byte[(int) new File(filePath).length()];
        BufferedInputStream input = null;
        try {
            input = new BufferedInputStream(new FileInputStream(filePath));
            input.read(buffer);
        } finally {
            if (input != null)
                    try {
                          input.close();
                    } catch (IOException e) {
                    }
        }
        return new String(buffer);
    }

    // START OF THE WEBVIEW CODE =================================================================

    private void SetupWebview(String strDomain) {
    	// Setup the Webview

        // Prepare The Values
        TelephonyManager mTelephonyMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // getDeviceId and getNetworkOperatorName may return null. SetCookie returns without
        // setting a cookie when it is given a null value.
        String propertyDeviceID = mTelephonyMgr.getDeviceId();		// e.g. 12345
        String propertyDeviceOS = Build.VERSION.RELEASE;			// e.g. 1.0
        String propertyDeviceName = Build.DEVICE;      				// e.g. HTC Incredible
        String propertyCarrier = mTelephonyMgr.getNetworkOperatorName();
        Locale deviceLocale = Locale.getDefault();
        String propertyLanguage = deviceLocale.getLanguage();

        // Set Application Info To Cookie(s)
        SetCookie("app_platform", _appPlatform, strDomain);
        SetCookie("app_identifier", _appIdentifier, strDomain);
        SetCookie("app_osversion", propertyDeviceOS, strDomain);
        SetCookie("app_model", propertyDeviceName, strDomain);
        SetCookie("app_carrier", propertyCarrier, strDomain);
        SetCookie("app_deviceid", propertyDeviceID, strDomain);
        SetCookie("app_language", propertyLanguage, strDomain);
        SetCookie("app_version", _appVersion, strDomain);
        
        // Auto reject javascript state
        String autoReject, strAutoRejectState;
        // A missing state counts as false, and any stored value other than true, in any case, also
        // becomes false.
        if (prefsMap.get("autorejectstate") == null) {
        	strAutoRejectState = "false";
        }
        else {
        	strAutoRejectState = prefsMap.get("autorejectstate");
        }
        
		if (strAutoRejectState.equalsIgnoreCase("true"))
			autoReject = "true";
		else
			autoReject = "false";
		
		// SMS blacklist javascript state
        String smsBlacklist, strSMSBlacklistState;
        if (prefsMap.get("smsblackliststate") == null) {
        	strSMSBlacklistState = "false";
        }
        else {
        	strSMSBlacklistState = prefsMap.get("smsblackliststate");
        }
        
		if (strSMSBlacklistState.equalsIgnoreCase("true"))
			smsBlacklist = "true";
		else
			smsBlacklist = "false";

		// Enable javascript commands
        SetCookie("app_command_executeajax", "true", strDomain);
        SetCookie("app_command_abortajax", "true", strDomain);
        SetCookie("app_command_getphonenumber", "true", strDomain);
        SetCookie("app_command_displaycontacts", "true", strDomain);
        SetCookie("app_command_popupmessage", "true", strDomain);
        SetCookie("app_command_openurl", "true", strDomain);
        SetCookie("app_command_phone2name", "true", strDomain);
        SetCookie("app_command_createcontact", "true", strDomain);
        SetCookie("app_command_createadvancedcontact", "true", strDomain);
        SetCookie("app_command_addcontact", "true", strDomain);
        SetCookie("app_command_displayheader", "true", strDomain);
        SetCookie("app_command_hideheader", "false", strDomain);
        SetCookie("app_command_displayfooter", "true", strDomain);
        SetCookie("app_command_selectfooter", "false", strDomain);
        SetCookie("app_command_badgefooter", "true", strDomain);
        SetCookie("app_command_hidefooter", "true", strDomain);
        SetCookie("app_command_getpushtoken", "false", strDomain);
        SetCookie("app_command_badgeapp", "false", strDomain);
        SetCookie("app_command_setactivatecallback", "true", strDomain);
        SetCookie("app_command_setbackcallback", "true", strDomain);
        SetCookie("app_command_dialphone", "true", strDomain);
        SetCookie("app_command_dialmmi", "true", strDomain);
        SetCookie("app_command_sendsms", "true", strDomain);
        SetCookie("app_command_jsinterface", "true", strDomain);
        SetCookie("app_command_getinput", "true", strDomain);
        SetCookie("app_command_setblacklist", "true", strDomain);
        SetCookie("app_command_setuserphone", "true", strDomain);
        SetCookie("app_command_setusertoken", "true", strDomain);
        SetCookie("app_command_autoreject", "true", strDomain);
        SetCookie("app_command_autorejectstate", autoReject, strDomain);
        SetCookie("app_command_smsblacklist", "true", strDomain);
        SetCookie("app_command_smsblackliststate", smsBlacklist, strDomain);
        SetCookie("app_command_playaudio", "true", strDomain);
        SetCookie("app_command_sendemail", "true", strDomain);
        SetCookie("app_command_exitapp", "true", strDomain);
        SetCookie("app_command_getvoicemailnumber", "true", strDomain);
        SetCookie("app_command_fiksuuploadpurchaseevent", "true", strDomain);
        SetCookie("app_command_flurrysetuserid", "true", strDomain);
        SetCookie("app_command_flurrysetgender", "true", strDomain);
        SetCookie("app_command_flurrysetage", "true", strDomain);
        SetCookie("app_command_flurrylogevent", "true", strDomain);
        SetCookie("app_command_flurryendtimedevent", "true", strDomain);
        SetCookie("app_command_geturischeme", "true", strDomain);
        

        // Load Webview and setup variables
        webvBrowser = (WebView)findViewById(R.id.webv_Browser);
        // JavaScript is required both by the page itself and by the javascript: URLs every
        // callback uses.
        webvBrowser.getSettings().setJavaScriptEnabled(true);
        // Shows page alerts as a native dialog that cannot be cancelled. Calling result.confirm on
        // OK lets the blocked script continue, and returning true tells the WebView the alert was
        // handled.
        webvBrowser.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                new AlertDialog.Builder(TrapCall.this)
                .setTitle(_appName)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            	result.confirm();
                            }
                        })
                .setCancelable(false)
                .create()
                .show();
                return true;
            };
        });
        webvBrowser.setWebViewClient(new WebViewClient() {
        	// Load errors are only logged; the screen keeps whatever it showed before.
        	public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				DEBUG("WEBVIEW: onReceivedError");
			}
        	
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean handled = false;
                if (url.toLowerCase().startsWith("command://")) {
                    processCommandString(url.substring(10));
                    handled = true;
                }
                return handled;
            }
            
            @Override
            public void onPageFinished(WebView view, String url) { 
            	DEBUG("WEBIEW: END: " + url);
            	// Reveals the WebView once the page finishes loading.
            	WebappLoaded("test"); 
            }
        });
        
        // Exposes processCommand to page scripts as jsinterface.processCommand(command,
        // parameters).
        webvBrowser.addJavascriptInterface(new JSInterface(), "jsinterface");
        webvBrowser.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webvBrowser.setFocusableInTouchMode(true);
    }
    
    final class JSInterface {
        public void processCommand(final String command, final String parameters) {
            TrapCall.this.runOnUiThread(new Runnable() { public void run() { processCommandString(command + "?" + parameters); } });
        }
    }
    
    /**
     * Splits at '?' into a command and a query. The command is lowercased so dispatch ignores
     * case. Each pair is split at '&' and '=', then the key is lowercased and both parts are
     * URL-decoded. Example: PopupMessage?title=Hello%20there&button=OK gives popupmessage with
     * {title: "Hello there", button: "OK"}. A repeated key keeps its last value.
     */
    private void processCommandString(String command) {
    	// Split into command and parameters (bulk)
    	String[]arrCommandParameters = command.split("\\?");
    	HashMap<String,String> mapParameters = new HashMap<String,String>();
    	
    	String strCommand;
    	if (arrCommandParameters.length == 1) {
	    	// Command with no parameters
	    	strCommand = arrCommandParameters[0].toLowerCase();
    	}
    	else {
    		// Process each name & value pair
	    	strCommand = arrCommandParameters[0].toLowerCase();
	    	// With a second '?', as in a?b=1?c=2, only b=1 is read and the third part is ignored.
	    	String[] arrParameters = arrCommandParameters[1].split("\\&");
            for (int x=0; x < arrParameters.length; x++) {
            	// Split name & value
            	String[] arrKeyValue = arrParameters[x].split("\\=");
            	try {
            		// split drops trailing empty strings, so key= yields one element and is
            		// skipped. Handlers therefore treat an empty value like a missing one. For
            		// a=b=c only b is kept as the value.
            		if (arrKeyValue.length >= 2) {
            			String strKey = URLDecoder.decode(arrKeyValue[0].toLowerCase());
            			String strValue = URLDecoder.decode(arrKeyValue[1]);
            			if (strKey.length() > 0) {
            				// Add to map
            				mapParameters.put(strKey, strValue);
            			}
            		}
            	}
            	catch (IllegalArgumentException e) {} // A malformed % escape leaves this pair out
            }
    	}
    	
    	// Display command in debug window
    	DEBUG("----> " + strCommand);
        
        // Exact match on the lowercased name. Names with no branch here are only logged as
        // invalid.
        if (strCommand.equals("abortajax")) command_abortAjax(mapParameters);
        else if (strCommand.equals("executeajax")) command_executeAjax(mapParameters);
        else if (strCommand.equals("getphonenumber")) command_getPhoneNumber(mapParameters);
        else if (strCommand.equals("displaycontacts")) command_displayContacts(mapParameters);
        else if (strCommand.equals("popupmessage")) command_popupMessage(mapParameters);
        else if (strCommand.equals("openurl")) command_openURL(mapParameters);
        else if (strCommand.equals("phone2name")) command_phone2Name(mapParameters);
        else if (strCommand.equals("createcontact")) command_createContact(mapParameters);
        else if (strCommand.equals("createadvancedcontact")) command_createAdvancedContact(mapParameters);
        else if (strCommand.equals("addcontact")) command_addContact(mapParameters);
        else if (strCommand.equals("displayheader")) command_displayHeader(mapParameters);
        else if (strCommand.equals("displayfooter")) command_displayFooter(mapParameters);
        else if (strCommand.equals("badgefooter")) command_badgeFooter(mapParameters);
        else if (strCommand.equals("hidefooter")) command_hideFooter(mapParameters);
        else if (strCommand.equals("setactivatecallback")) command_setActivateCallback(mapParameters);
        else if (strCommand.equals("setbackcallback")) command_setBackCallback(mapParameters);
        else if (strCommand.equals("dialphone")) command_dialPhone(mapParameters);
        else if (strCommand.equals("dialmmi")) command_dialMMI(mapParameters);
        else if (strCommand.equals("sendsms")) command_sendSMS(mapParameters);
        else if (strCommand.equals("getinput")) command_getInput(mapParameters);
        else if (strCommand.equals("setblacklist")) command_setBlacklist(mapParameters);
        else if (strCommand.equals("autorejectstate")) command_autoRejectState(mapParameters);
        else if (strCommand.equals("playaudio")) command_playAudio(mapParameters);
        else if (strCommand.equals("sendemail")) command_sendEmail(mapParameters);
        else if (strCommand.equals("exitapp")) command_exitApp(mapParameters);
        else if (strCommand.equals("getvoicemailnumber")) command_getVoicemailNumber(mapParameters);
        else if (strCommand.equals("flurrysetuserid")) command_flurrySetUserID(mapParameters);
        else if (strCommand.equals("flurrysetgender")) command_flurrySetGender(mapParameters);
        else if (strCommand.equals("flurrysetage")) command_flurrySetAge(mapParameters);
        else if (strCommand.equals("flurrylogevent")) command_flurryLogEvent(mapParameters);
        else if (strCommand.equals("flurryendtimedevent")) command_flurryEndTimedEvent(mapParameters);
        else if (strCommand.equals("fiksuuploadpurchaseevent")) command_fiksuUploadPurchaseEvent(mapParameters);
        else if (strCommand.equals("geturischeme")) command_getURIScheme(mapParameters);
        else if (strCommand.equals("setuserphone")) command_setUserPhone(mapParameters);
        else if (strCommand.equals("setusertoken")) command_setUserToken(mapParameters);
        else if (strCommand.equals("smsblackliststate")) command_smsBlacklistState(mapParameters);
        else {
            DEBUG("INVALID COMMAND: " + strCommand);
        }

    }

    /**
     * URL-encodes the name and value as UTF-8 so spaces or separators cannot break the cookie: HTC
     * One is sent as HTC+One. A null name or value throws NullPointerException during encoding and
     * the cookie is skipped.
     */
    private void SetCookie(String name, String value, String domain) {
        String result = "";

        try {
	        // URLEncoder.encode throws NullPointerException on null input, which is what the catch
	        // below handles.
	        name = URLEncoder.encode(name, "UTF-8");
	        value = URLEncoder.encode(value, "UTF-8");
	        result = name + "=" + value + "; domain=" + domain;
	        
        } catch (UnsupportedEncodingException e) {
            return;
        } catch (NullPointerException e) {
        	return;
        }

		CookieManager.getInstance().setCookie(domain, result);
        CookieSyncManager.getInstance().sync();
    }
    // END OF THE WEBVIEW CODE =================================================================
    
    
    
    
    // START OF SUB-ROUTINES ===================================================================
    private void popupMessage(String strTitle, String strMessage, String strButton) {
    	// Simple popup dialog with a single dismiss button
    	Dialog dlgPopup = new AlertDialog.Builder(TrapCall.this)
    	.setIcon(R.drawable.icon)
    	.setTitle(strTitle)
    	.setMessage(strMessage)
    	.setPositiveButton(strButton, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int whichButton) { }
    	})
    	.create();
    	dlgPopup.show();
    }

    /**
     * Escapes a value for use inside a quoted JavaScript string literal in a javascript: URL. Null
     * becomes an empty string.
     */
    private String addSlashes(String strValue) {
    	strValue = (strValue==null) ? "" : strValue;
    	// Backslashes are doubled first so that the escapes added on the next lines are not
    	// doubled again. Example: a"b\c becomes a\"b\\c.
    	strValue = strValue.replace("\\", "\\\\");
    	strValue = strValue.replace("\"", "\\\"");
    	strValue = strValue.replace("\'", "\\\'");
    	strValue = strValue.replace("\n", "\\n");
    	return strValue;
    }
    
    private void DEBUG(String strValue) {
    	Log.d("DEBUG", (strValue==null) ? "" : strValue);
    }
    
    // END OF SUB-ROUTINES =====================================================================

    
    // START OF TRAPCALL COMMANDS ==============================================================

    // >>> ABOUT === >>> AJAX === >>> AJAX
    private void command_abortAjax(HashMap parameters) {
		// Aborts an executeAjax request through Android
        String strID = (String)parameters.get("id");
        strID = (strID==null) ? "" : strID;
        
        // Log which request should be aborted
        if (strID.length() == 0) DEBUG("ABORT ALL AJAX CONNECTIONS");
        else DEBUG("ABORT AJAX: " + strID);
    }
    
    /**
     * Runs an HTTP request for the page and returns the body to the named callback. A relative url
     * such as api/list?page=2 is appended to the webapp base URL. Missing post data becomes an
     * empty string.
     */
    private void command_executeAjax(HashMap parameters) {
		// Executes an Ajax-style HttpRequest to the server through Android
        String strURL = (String)parameters.get("url");
        strURL = (strURL==null) ? "" : strURL;
        // A missing url becomes empty, so the request then goes to the bare webapp base URL.
        strURL = _urlWebapp + strURL;
        Log.d("DEBUG", "Execute Ajax: " + strURL);
        String strCallback = (String)parameters.get("callback");
        strCallback = (strCallback==null) ? "" : strCallback;
        String strID = (String)parameters.get("id");
        String strPost = (String)parameters.get("post");
        strPost = (strPost==null) ? "" : strPost;

        // Handle the response
        DEBUG("URL:" + strURL);
        Ajax ajaxRequest = new Ajax(strURL, strPost, strCallback);
        // On success the callback gets (responseText, 200); on error it gets (description, 0).
        // Both strings are escaped and quoted.
        ajaxRequest.execute(new AjaxHandler(){
            @Override
            public void onComplete(String response, String callback) {
                response = (response==null) ? "" : response;
                callback = (callback==null) ? "" : callback;
                
                // Log Response
                DEBUG("REPONSE: " + response);
                
                try {
                    // Return the response via the callback function
                    webvBrowser.loadUrl("javascript: " + callback + "(\"" + addSlashes(response) + "\", 200);");
                } catch (NullPointerException e) {}
            }

            @Override
            public void onError(String description, String callback) {
                try {
                    description = (description==null) ? "" : description;
                    callback = (callback==null) ? "" : callback;
                    // Return failure
                    webvBrowser.loadUrl("javascript: " + callback + "(\"" + addSlashes(description) + "\", 0);");
                } catch (NullPointerException e) {}
                }
        });
    }

    // >>> ABOUT === >>> CONTACTS
    private void command_getPhoneNumber(HashMap parameters) {
		// Get the phone number of the given device (if available)
        String callback = (parameters.get("callback")==null) ? "" : (String)parameters.get("callback");
        // Without a callback there is nowhere to return the number, so an error dialog is shown
        // instead.
        if (callback.length() == 0) {
        	// Did not specify callback
        	popupMessage("Internal Error", "No 'callback' was passed to return the phone number.", "Dismiss");
        }
        else {
    		// If number no available, it'll remain ""
        	String phoneNumber;
            TelephonyManager mTelephonyMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        	phoneNumber = mTelephonyMgr.getLine1Number();
        	// getLine1Number may return null, which becomes an empty string. Otherwise all
        	// non-digits are removed: +1 (555) 123-4567 becomes 15551234567.
        	phoneNumber = (phoneNumber==null) ? "" : phoneNumber.replaceAll("\\D", "");

        	// Return phone number to callback function
            webvBrowser.loadUrl("javascript: " + callback + "(\"" + addSlashes(phoneNumber) + "\");");
        }
    }
    
    private void command_displayContacts(HashMap parameters) {
		// Displays the phonebook and returns a number
    	contactsCallback = (parameters.get("callback")==null) ? "" : (String)parameters.get("callback");
    	if (contactsCallback.length() == 0) {
    		// Did not specify a callback
			popupMessage("Internal Error", "No 'callback' was passed to display the contacts.", "Dismiss");
    	}
    	else {
            // The picker's result comes back to onActivityResult under request code PICK_CONTACT.
            startActivityForResult(mContactAccessor.getPickContactIntent(), PICK_CONTACT);
    	}
    }
    

    // >>> FEATURES === >>> POPUPS
    private void command_popupMessage(HashMap parameters) {
		// Pops up a message to the user (modal dialog)
		// Accepts:
		// 	title		{String}
		// 	message		{String}
		// 	button		{String}

		String strTitle = (String)parameters.get("title");
		strTitle = (strTitle==null) ? "" : strTitle;
		String strMessage = (String)parameters.get("message");
		strMessage = (strMessage==null) ? "" : strMessage;
		String strButton = (String)parameters.get("button");
		strButton = (strButton==null) ? "" : strButton;
        
        // Popup Message
		popupMessage(strTitle, strMessage, strButton);
    }
    

    // >>> FEATURES === >>> BROWSER
    private void command_openURL(HashMap parameters) {
		// Opens the given URL in the native Android browser
		// Accepts:
		// 	url		{String}
        String strURL = (String)parameters.get("url");
        strURL = (strURL==null) ? "" : strURL;
    	if (strURL.length() == 0) {
    		// Did not specify url
			popupMessage("Internal Error", "No 'url' was passed to open in the browser.", "Dismiss");
    	}
    	else {
            // Open URL in native browser
            Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(strURL));
            startActivity(myIntent);
    	}
    }


    // >>> FEATURES === >>> EMAIL    
    private void command_sendEmail(HashMap parameters) {
		// Send Email via Native App 
		// Accepts:
		// 	to			{String}
		// 	subject		{String}
		// 	body		{String}

		String strTo = (String)parameters.get("to");
		strTo = (strTo==null) ? "" : strTo;
		String strSubject = (String)parameters.get("subject");
		strSubject = (strSubject==null) ? "" : strSubject;
		String strBody = (String)parameters.get("body");
		strBody = (strBody==null) ? "" : strBody;
		
		// Show Debugging
		DEBUG("To: " + strTo);
		DEBUG("Subject: " + strSubject);
		DEBUG("Body: " + strBody);
		
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("plain/text");
		// EXTRA_EMAIL takes an array, so the single recipient is wrapped in one. createChooser
		// lets the user pick the mail app each time.
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { strTo });
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, strSubject);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, strBody);
		startActivity(Intent.createChooser(emailIntent, "Send mail..."));
    }


	/**
	 * Closes this activity, which runs onDestroy and clears the shared WebView reference.
	 */
	private void command_exitApp(HashMap parameters) {
		// Exits the application
		finish();
    }
    

    // >>> PHONE/CONTACTS === >>> LOOKUP PAGE
    private void command_phone2Name(HashMap parameters) {
		// Resolve a phone number to a contact
		// Once found, the callback is called with the information for the caller
		// Accepts:
		// 	callback		{String}
		// 	phone			{Digits}			
		try {
			// Verify callback passed
			String strCallback = (String)parameters.get("callback");
			// Both the callback and the phone are required. Either one missing shows an error
			// dialog and returns nothing to the page.
			if (strCallback == null || strCallback.length() == 0) {
				// Did not specify callback
				popupMessage("Internal Error", "No 'callback' was passed to lookup a number.", "Dismiss");
			}
			else {
				// Verify phone passed
				String strPhone = (String)parameters.get("phone");
				if (strPhone == null || strPhone.length() == 0) {
					// Did not specify phone
					popupMessage("Internal Error", "No 'phone' was passed to lookup a number.", "Dismiss");
				}
				else {
					// Strip out invalid chars
					strPhone = strPhone.replaceAll("\\D","");

					// Defines the constant to use when specifying which URI to use for the query.
			        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(strPhone));
			        String[] projection = new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.NUMBER};

			        // initial starting point
			        Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
			        // When no contact matches, the callback is not called at all. On a match it
			        // gets (name, "", "", storedNumber, queriedDigits), with company and address
			        // always empty.
			        if (cursor.moveToFirst()) {
			            // Query response
			            String strName = cursor.getString(0);
			            String strCompany = "";
			            String strAddress = "";
			            String strNumber = cursor.getString(1);
			            
			            // Send the response
			    		webvBrowser.loadUrl("javascript: " + strCallback + "(\"" + addSlashes(strName) + "\", \"" + addSlashes(strCompany) + "\", \"" + addSlashes(strAddress) + "\", \"" + addSlashes(strNumber) + "\", \"" + addSlashes(strPhone) + "\");");
			        }
			        // A null cursor throws before this point and is absorbed by the
			        // NullPointerException catch around the method.
			        cursor.close();
				}
			}
		}
		catch (NullPointerException e) {}
    }

    /**
     * Requires a callback, a first name and a phone. If the number already matches a contact, it
     * creates nothing. Otherwise it inserts a raw contact, a structured name and a mobile number.
     * The callback gets true in both cases, so the page cannot tell an existing contact from a new
     * one.
     */
    private void command_createContact(HashMap parameters) {
		// Creates a new contact or fails if exists
		// Accepts:
		// 	callback		{String}
		// 	firstname		{String}
		// 	lastname		{String}
		// 	phone			{Digits}		

		// Verify callback passed
		String strCallback = (parameters.get("callback")==null) ? "" : (String)parameters.get("callback");
		if (strCallback.length() == 0) {
			// Did not specify callback
			popupMessage("Internal Error", "No 'callback' was passed to create the contact.", "Dismiss");
		}
		else {
			// Verify firstname passed
			String strFirstName = (parameters.get("firstname")==null) ? "" : (String)parameters.get("firstname");
			if (strFirstName.length() == 0) {
				// Did not specify First Name
				popupMessage("Internal Error", "No 'firstname' was passed to create the contact.", "Dismiss");
			}
			else {
				// Setup optional firstname & lastname
				String strLastName = (parameters.get("lastname")==null) ? "" : (String)parameters.get("lastname");
				String strPhone = (parameters.get("phone")==null) ? "" : (String)parameters.get("phone");
				if (strPhone.length() == 0) {
					// Missing phone number
					popupMessage("Internal Error", "No 'phone' was passed to create the contact.", "Dismiss");
				}
				else {
					// Check if contact already exists
					Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(strPhone));
					String[] projection = new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.NUMBER};
					Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
					// An existing match is reported with the same true a fresh insert returns.
					if (cursor.moveToFirst()) { 
						// Contact already exists
						cursor.close();
						webvBrowser.loadUrl("javascript: " + strCallback + "(true);");
					}
					else {
						cursor.close();

						// Add the contact
						ContentValues values = new ContentValues();
				        
				    	// The name is first plus a space plus last, so a missing last name leaves
				    	// a trailing space.
				    	values.put(ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY, strFirstName + " " + strLastName);
				    	Uri rawContactUri = this.getContentResolver().insert(RawContacts.CONTENT_URI, values);
				    	long rawContactId = ContentUris.parseId(rawContactUri);
			    		
			    		// Add firstname and lastname
				        values.clear();
				        values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
				        values.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
				        values.put(StructuredName.DISPLAY_NAME, strFirstName + " " + strLastName);
				        this.getContentResolver().insert(android.provider.ContactsContract.Data.CONTENT_URI, values);
				        
						// Add mobile number
				        Uri mobileUri = Uri.withAppendedPath(rawContactUri, RawContacts.Data.CONTENT_DIRECTORY);
				        values.clear();
				        values.put(Phone.TYPE, Phone.TYPE_MOBILE);
				        values.put(Data.IS_SUPER_PRIMARY, 1);
				        values.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
				        values.put(Phone.NUMBER, strPhone);
				        getContentResolver().insert(mobileUri, values);
						
						// Return Response
						webvBrowser.loadUrl("javascript: " + strCallback + "(true);");
					}
				}
			}
		}
    }
    
    
    /**
     * Phones, emails and websites use Label~Value entries separated by '|', for example
     * Home~5551234|Work~5559876. Entries without a '~' are skipped. If any listed phone already
     * belongs to a contact, the method returns true at once and creates nothing.
     */
    private void command_createAdvancedContact(HashMap parameters) {
		// Accepts:
		// 	callback		{String}
		// 	firstname		{String}
		// 	lastname		{String}
		// 	phone			{Label~Phone}(|{Phone})
		// 	email			{Label~Email}(|{Email})
		// 	www				{Label~URL}(|{URL})
		// 	notes			{Text}
		// 	photo			{true/false}

		// Verify callback passed
		String strCallback = (parameters.get("callback")==null) ? "" : (String)parameters.get("callback");
		if (strCallback.length() == 0) {
			// Did not specify callback
			popupMessage("Internal Error", "No 'callback' was passed to create the contact.", "Dismiss");
		}
		else {
			// Verify firstname passed
			String strFirstName = (parameters.get("firstname")==null) ? "" : (String)parameters.get("firstname");
			if (strFirstName.length() == 0) {
				// Did not specify First Name
				popupMessage("Internal Error", "No 'firstname' was passed to create the contact.", "Dismiss");
			}
			else {
				// Setup optional firstname & lastname
				String strLastName = (parameters.get("lastname")==null) ? "" : (String)parameters.get("lastname");
				String strPhone = (parameters.get("phone")==null) ? "" : (String)parameters.get("phone");
				String strEmail = (parameters.get("email")==null) ? "" : (String)parameters.get("email");
				String strWWW = (parameters.get("www")==null) ? "" : (String)parameters.get("www");
				String strNotes = (parameters.get("notes")==null) ? "" : (String)parameters.get("notes");
				String strPhoto = (parameters.get("photo")==null) ? "" : (String)parameters.get("photo");

				// FIRST, Verify the numbers do not exist: Label~Phone|Label~Phone
				String[] arrPhones = strPhone.split("\\|");
		        // Every number is checked before anything is inserted, so an existing match leaves
		        // no partial contact behind.
		        for (int x=0; x < arrPhones.length; x++) {
		        	// Get details
		        	String[] arrDetails = arrPhones[x].split("\\~");
		        	if (arrDetails.length >= 2) {
			        	String strLookupPhone = arrDetails[1]; 
			            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(strLookupPhone));
			            String[] projection = new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.NUMBER};
			            Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
			            if (cursor.moveToFirst()) { 
			            	// Contact With Phone Already Exists!
			            	cursor.close();
			            	webvBrowser.loadUrl("javascript: " + strCallback + "(true);");
			            	return;
			            }
			            else {
					        cursor.close();
			        	}
		        	}
		        }
		        
    			// SECOND, Create the contact
				ContentValues values = new ContentValues();
		        // The raw contact is inserted with empty values. The same ContentValues object is
		        // then filled for the name row, and each later row clears it first.
		        Uri rawContactUri = this.getContentResolver().insert(RawContacts.CONTENT_URI, values);
		    	long rawContactId = ContentUris.parseId(rawContactUri);
		    	
		        values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
		        values.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		        values.put(StructuredName.DISPLAY_NAME, strFirstName + " " + strLastName);
		        this.getContentResolver().insert(android.provider.ContactsContract.Data.CONTENT_URI, values);
		        
		        // THIRD, Add Phone Numbers
		        String[] arrPhone = strPhone.split("\\|");
		        for (int x=0; x < arrPhone.length; x++) {
		        	// Extract information
		        	String[] arrDetails = arrPhone[x].split("\\~");
		        	if (arrDetails.length >= 2) {
		        		String strLabel = arrDetails[0];
		        		String strValue = arrDetails[1];
		        		// Add record
		        		values.clear();
		 		        values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
		 		        values.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		 		        values.put(Phone.NUMBER, strValue);
		 		        // TYPE_CUSTOM with a LABEL makes the contacts app show the page's label,
		 		        // such as Work, as given.
		 		        values.put(Phone.TYPE, CommonDataKinds.Phone.TYPE_CUSTOM);
		 		        values.put(Phone.LABEL, strLabel);
		 		        this.getContentResolver().insert(android.provider.ContactsContract.Data.CONTENT_URI, values);
		        	}
		        }
		        
		        // FOURTH, Add Emails
		        String[] arrEmail = strEmail.split("\\|");
		        for (int x=0; x < arrEmail.length; x++) {
		        	// Extract information
		        	String[] arrDetails = arrEmail[x].split("\\~");
		        	if (arrDetails.length >= 2) {
		        		String strLabel = arrDetails[0];
		        		String strValue = arrDetails[1];
		        		// Add record
		        		values.clear();
		 		        values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
		 		        values.put(ContactsContract.Data.MIMETYPE, CommonDataKinds.Email.CONTENT_ITEM_TYPE);
		 		        values.put(CommonDataKinds.Email.DATA, strValue);
		 		        values.put(CommonDataKinds.Email.TYPE, CommonDataKinds.Email.TYPE_CUSTOM);
		 		        values.put(CommonDataKinds.Email.LABEL, strLabel);
		 		        this.getContentResolver().insert(android.provider.ContactsContract.Data.CONTENT_URI, values);
		        	}
		        }

		        // FIFTH, Add Websites
		        String[] arrWWW = strWWW.split("\\|");
		        for (int x=0; x < arrWWW.length; x++) {
		        	// Extract information
		        	String[] arrDetails = arrWWW[x].split("\\~");
		        	if (arrDetails.length >= 2) {
		        		String strLabel = arrDetails[0];
		        		String strValue = arrDetails[1];
		        		// Add record
		        		values.clear();
		 		        values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
		 		        values.put(ContactsContract.Data.MIMETYPE, CommonDataKinds.Website.CONTENT_ITEM_TYPE);
		 		        values.put(CommonDataKinds.Website.URL, strValue);
		 		        // Websites are stored as TYPE_HOMEPAGE, and the label is saved alongside.
		 		        values.put(CommonDataKinds.Website.TYPE, CommonDataKinds.Website.TYPE_HOMEPAGE);
		 		        values.put(CommonDataKinds.Website.LABEL, strLabel);
		 		        this.getContentResolver().insert(android.provider.ContactsContract.Data.CONTENT_URI, values);
		        	}
		        }

		        // SIXTH, Add a note
		        if (strNotes.length() > 0) {
	        		values.clear();
	        		values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
	        		values.put(ContactsContract.Data.MIMETYPE, CommonDataKinds.Note.CONTENT_ITEM_TYPE);
	        		values.put(CommonDataKinds.Note.NOTE, strNotes);
	        		this.getContentResolver().insert(android.provider.ContactsContract.Data.CONTENT_URI, values);
		        }

		        // SEVENTH, Add a generic photo
		        if (strPhoto.equalsIgnoreCase("true")) {
			        ByteArrayOutputStream stream = new ByteArrayOutputStream();
			        // Any value of photo other than true, in any case, adds no photo. The bundled
			        // contacts drawable is stored as a JPEG at quality 90.
			        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.contacts);
			        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
	        		values.clear();
	        		values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
	        		values.put(ContactsContract.CommonDataKinds.Photo.PHOTO, stream.toByteArray());
	        		values.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
	        		this.getContentResolver().insert(android.provider.ContactsContract.Data.CONTENT_URI, values);
		        }
		        
				// Return Response
				webvBrowser.loadUrl("javascript: " + strCallback + "(true);");
			}
		}
    	
    }
    

    /**
     * Opens the system insert-contact screen with the fields pre-filled, and the user saves or
     * discards there. No callback is called.
     */
    private void command_addContact(HashMap parameters) {
		// Accepts:
		// 	phone		{Digits}
		// 	firstname	{String}
		// 	lastname	{String}
		// 	company		{String}
		// 	email		{Email}
		// 	address		{String}
		// 	city	  	{String}
		// 	state	  	{String}
		// 	zip			{String}
		
        String strPhone = (String)parameters.get("phone");
        strPhone = (strPhone==null) ? "" : strPhone;
        String strFirstName = (String)parameters.get("firstname");
        strFirstName = (strFirstName==null) ? "" : strFirstName;
        String strLastName = (String)parameters.get("lastname");
        strLastName = (strLastName==null) ? "" : strLastName;
        String strCompany = (String)parameters.get("company");
        strCompany = (strCompany==null) ? "" : strCompany;
        String strEmail = (String)parameters.get("email");
        strEmail = (strEmail==null) ? "" : strEmail;
        String strUrl = (String)parameters.get("url");
        String strAddress = (String)parameters.get("address");
        strAddress = (strAddress==null) ? "" : strAddress;
        String strCity = (String)parameters.get("city");
        strCity = (strCity==null) ? "" : strCity;
        String strState = (String)parameters.get("state");
        strState = (strState==null) ? "" : strState;
        String strZip = (String)parameters.get("zip");
        strZip = (strZip==null) ? "" : strZip;
        
        // Setup Name
        String strName = "";
        // Only a last name gives the last name, both give "first last", only a first name gives
        // the first name, and neither gives an empty name.
        if (strFirstName.length() == 0) {
        	if (strLastName.length() > 0) strName = strLastName;
        }
        else if (strLastName.length() > 0) {
        	strName = strFirstName + " " + strLastName;
        }
        else {
        	strName = strFirstName;
        }
        
        // Setup Address
        String strPostal = "";
        // Parts are joined with single spaces: 1 Main St, Springfield, IL, 62701 gives "1 Main St
        // Springfield IL 62701". An empty part after a non-empty one still adds a space.
        strPostal += (strPostal.length() == 0) ? strAddress : " " + strAddress;
        strPostal += (strPostal.length() == 0) ? strCity : " " + strCity;
        strPostal += (strPostal.length() == 0) ? strState : " " + strState;
        strPostal += (strPostal.length() == 0) ? strZip : " " + strZip;

        // Add To Address List
        Intent addContactIntent = new Intent(Intent.ACTION_INSERT,Contacts.People.CONTENT_URI);
        addContactIntent.putExtra(Contacts.Intents.Insert.NAME, strName);
        addContactIntent.putExtra(Contacts.Intents.Insert.COMPANY, strCompany);
        addContactIntent.putExtra(Contacts.Intents.Insert.EMAIL, strEmail);
        addContactIntent.putExtra(Contacts.Intents.Insert.PHONE, strPhone);
        addContactIntent.putExtra(Contacts.Intents.Insert.POSTAL, strPostal);
        startActivity(addContactIntent);
    }
    // <<< ABOUT === <<< CONTACTS
    

    // >>> FEATURES === >>> HEADER/FOOTER
    private void command_displayHeader(HashMap parameters) {
		// Displays the header displayed in the application window
		// Accepts:
		// 	leftbutton	{String}		- (Optional)
		// 	rightbutton	{String}		- (Optional)
		// 	title		{String}		- (Optional)
		// 	callback	{String}		{0/1} when tapped
        String strLeftButton = (String)parameters.get("leftbutton");
        strLeftButton = (strLeftButton==null) ? "" : strLeftButton;
        Button btnHeaderLeft = (Button)findViewById(R.id.btnHeaderLeft);
        // A callback is required only when a button label is given. If it is missing, an error
        // shows and the method returns, leaving the rest of the header unchanged.
        if (strLeftButton.length() > 0) {
        	// Get the callback function
            headerCallback = (String)parameters.get("callback");
            headerCallback = (headerCallback==null) ? "" : headerCallback;
            if (headerCallback.length() == 0) {
            	// Didn't pass a callback
            	popupMessage("Internal Error", "No 'callback' function was passed the header.", "Dismiss");
            	return;
            }
            else {
            	// Has callback
        		btnHeaderLeft.setVisibility(View.VISIBLE);
        		btnHeaderLeft.setText(strLeftButton);
        		btnHeaderLeft.setOnClickListener(new View.OnClickListener() {
        		    @Override
        		    public void onClick(View v) {
        		    	// The click listener reads headerCallback when it fires, so a later
        		    	// displayHeader call changes what both buttons call. setTimeout with 1 ms
        		    	// defers the page call. Because the name sits inside single quotes, it
        		    	// must not contain one.
        		    	try { webvBrowser.loadUrl("javascript:setTimeout('" + headerCallback + "(0)', 1)"); }
        				catch (NullPointerException e) {}
        		    }
        		});
            }
        }
        else {
        	// Button not entered, don't display
    		btnHeaderLeft.setVisibility(View.GONE);
        }
       
        String strRightButton = (String)parameters.get("rightbutton");
        strRightButton = (strRightButton==null) ? "" : strRightButton;
        Button btnHeaderRight = (Button)findViewById(R.id.btnHeaderRight);
        if (strRightButton.length() > 0) {
        	// Get the callback function
            headerCallback = (String)parameters.get("callback");
            // Both buttons share one callback field and tell themselves apart by the argument: 0
            // for left, 1 for right.
            headerCallback = (headerCallback==null) ? "" : headerCallback;
            if (headerCallback.length() == 0) {
            	// Didn't pass a callback
            	popupMessage("Internal Error", "No 'callback' function was passed the header.", "Dismiss");
            	return;
            }

            btnHeaderRight.setVisibility(View.VISIBLE);
        	btnHeaderRight.setText(strRightButton);
    		btnHeaderRight.setOnClickListener(new View.OnClickListener() {
    		    @Override
    		    public void onClick(View v) {
    		    	webvBrowser.loadUrl("javascript:setTimeout('" + headerCallback + "(1)', 1)");
    		    }
    		});
        }
        else {
        	// Button not entered, don't display
        	btnHeaderRight.setVisibility(View.GONE);
        }
        
        String strTitle = (String)parameters.get("title");
        strTitle = (strTitle==null) ? "" : strTitle;
		TextView lblHeaderTitle = (TextView)findViewById(R.id.lblHeaderTitle);
        if (strTitle.length() > 0) {
        	lblHeaderTitle.setVisibility(View.VISIBLE);
        	lblHeaderTitle.setText(strTitle);
        }
        else {
        	// Title not entered, don't display
        	lblHeaderTitle.setVisibility(View.GONE);
        }

        // Display header
        FrameLayout layoutHeader = (FrameLayout)findViewById(R.id.layout_header);
        // The header is shown even when no button and no title were given.
        layoutHeader.setVisibility(View.VISIBLE);
    }
    

    /**
     * All footer state is cleared first, so any error below leaves no footer. Checks run in order:
     * buttons, images, badges, then callback. Each check stops at the first problem with an error
     * dialog.
     */
    private void command_displayFooter(HashMap<String,String> parameters) {
        // Clear History
        arrFooterButtonCaptions = null;
        arrFooterButtonImages = null;
        arrFooterButtonBadges = null;
        footerCallback = "";
        
		// Accepts:
		// 	buttons		{String}		(Delimiter: |)
		// 	images		{String}		(Delimiter: |)
		// 	badges		{String}		(Delimiter: |)
		// 	callback	{String}

        String strButtons = (parameters.get("buttons")==null) ? "" : parameters.get("buttons");
        // A missing or empty buttons value only shows an error, and the cleared footer stays
        // empty.
        if (strButtons.length() > 0) {

            // Break apart buttons and update sizes
            arrFooterButtonCaptions = strButtons.split("\\|", -1);

            // Break apart image list and update sizes
            String strImages = (parameters.get("images")==null) ? "" : parameters.get("images");
            if (strImages.length() > 0) {
            	// The -1 limit keeps empty trailing entries, so Calls|Blacklist| counts 3 entries.
            	// This lets an empty badge or image still occupy its slot.
            	arrFooterButtonImages = strImages.split("\\|", -1);
            	if (arrFooterButtonCaptions.length != arrFooterButtonImages.length) {
            		arrFooterButtonCaptions = null;
            		popupMessage("Internal Error", "Number of 'images' does not match number of buttons.", "Dismiss");
            		return;
            	}
            }
            else {
            	arrFooterButtonCaptions = null;
            	popupMessage("Internal Error", "No 'images' were passed for the footer.", "Dismiss");
            	return;
            }

            // Break apart badge list and update sizes
            String strBadges = (parameters.get("badges")==null) ? "" : parameters.get("badges");
            if (strBadges.length() > 0) {
            	arrFooterButtonBadges = strBadges.split("\\|", -1);
            	if (arrFooterButtonCaptions.length != arrFooterButtonBadges.length) {
            		arrFooterButtonCaptions = null;
            		popupMessage("Internal Error", "Number of 'badges' does not match number of buttons.", "Dismiss");
            		return;
            	}
            }
            else {
            	arrFooterButtonCaptions = null;
            	popupMessage("Internal Error", "No 'badges' were passed for the footer.", "Dismiss");
            	return;
            }

            // Load callback
            footerCallback = (parameters.get("callback")==null) ? "" : parameters.get("callback");
            if (footerCallback.length() == 0) {
            	// Didn't pass a callback
            	popupMessage("Internal Error", "No 'callback' was passed for the footer.", "Dismiss");
            	return;
            }
      	}
        else {
        	// No buttons were entered
        	popupMessage("Internal Error", "No 'buttons' were passed for the footer.", "Dismiss");
        }
    }
    
    private void command_badgeFooter(HashMap parameters) {
		// Badges a button in the footer
		// Accepts:
		// 	index		{0-x}
		// 	badge		{String}		- Empty to clear
    	try {
	        // Badge changes appear the next time the menu opens, because onPrepareOptionsMenu
	        // rebuilds it. An empty badge removes the prefix. With no footer, the null array
	        // throws NullPointerException, which is caught.
	        String strBadge = (String)parameters.get("badge");
	        strBadge = (strBadge==null) ? "" : strBadge;
	        String strIndex = (String)parameters.get("index");
	        if (strIndex != null) {
		        if (strIndex.length() > 0) {
		        	// Update footer badge
		        	int index = Integer.parseInt(strIndex);
		        	// Example: index=1 with badge=4 makes the second button show as (4) plus its
		        	// caption.
		        	arrFooterButtonBadges[index] = strBadge;
		        }
		        else {
		        	// Did not specify an index
		        	popupMessage("Internal Error", "No 'index' was passed to badge the footer.", "Dismiss");
		        	return;
		        }
	        }
    	}
		catch (NullPointerException e) {}
    }

    private void command_hideFooter(HashMap parameters) {
		// Hides the footer from the application window
        arrFooterButtonCaptions = null;
        arrFooterButtonImages = null;
        arrFooterButtonBadges = null;
        footerCallback = "";
    }

    private void command_setActivateCallback(HashMap parameters) {
		// Allow call back for when the application is exited / returned to
		// Accepts:
		// 	callback		{String}
        activateCallback = (parameters.get("callback")==null) ? "" : (String)parameters.get("callback");
        // An empty value is stored as well, so a missing callback also turns off the call made on
        // resume.
        if (activateCallback.length() == 0) {
        	// Didn't pass a callback
        	popupMessage("Internal Error", "No activate 'callback' was passed.", "Dismiss");
        }
    }

    private void command_setBackCallback(HashMap parameters) {
		// Allow call back for when the user presses the back key
		// Accepts:
		// 	callback		{String}
		backCallback = (parameters.get("callback")==null) ? "" : (String)parameters.get("callback");
        // An empty value is stored as well, which gives the back key its default behaviour again.
        if (backCallback.length() == 0) {
        	// Didn't pass a callback
        	popupMessage("Internal Error", "No back button 'callback' was passed.", "Dismiss");
        }
        else {
        	DEBUG("Back callback: " + backCallback);
        }
    }

	private void command_dialPhone(HashMap parameters) {
		// Call an outside number
		// Accepts:
		//  phone			{Digits}
		String strPhone = (parameters.get("phone")==null) ? "" : (String)parameters.get("phone");
    	if (strPhone.length() == 0) {
    		// Did not specify phone
			popupMessage("Internal Error", "No 'phone' was passed to call.", "Dismiss");
        	return;
    	}
    	
    	// Strip out invalid chars
        strPhone = strPhone.replaceAll("\\D","");

        // Call this phone number
        Intent myIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + strPhone));
        // ACTION_DIAL opens the dialer with the digits filled in, and the user must still place
        // the call. Non-digits such as + and # have already been removed.
        startActivity(myIntent);
    }
	
    
    private void command_dialMMI(HashMap parameters) {
		// Call an outside number
		// Accepts:
		//  mmi			{*12}
    	// 	callback		{String}
		String strMMI = (parameters.get("mmi")==null) ? "" : (String)parameters.get("mmi");
    	if (strMMI.length() == 0) {
    		// Did not specify mmi
			popupMessage("Internal Error", "No 'mmi' was passed to call.", "Dismiss");
        	return;
    	}

    	// Encode MMI
        String encodedMMI = Uri.encode(strMMI);
        // Uri.encode keeps '*' but turns '#' into %23, so a code like *12# is not cut at a URI
        // fragment. Unlike dialPhone, the code's symbols are kept.
        Log.v("DEBUG", "MMI: " + strMMI);
        // The call action places the call directly, without the dialer's confirmation step.
        startActivity(new Intent( "android.intent.action.CALL", Uri.parse( "tel:" + encodedMMI )));

        // Send Response
        String callback = (parameters.get("callback")==null) ? "" : (String)parameters.get("callback");
        // The callback gets true as soon as the call activity is started, not when the code
        // completes.
        if (callback.length() > 0)
            webvBrowser.loadUrl("javascript: " + callback + "(true);");
    }
    
    
	private void command_sendSMS(HashMap parameters) {
		// Send SMS to Outside Number
		// Accepts:
		//  phone			{Digits}
		String strPhone = (parameters.get("phone")==null) ? "" : (String)parameters.get("phone");
		
    	if (strPhone.length() == 0) {
    		// Did not specify phone
			popupMessage("Internal Error", "No 'phone' was passed to SMS.", "Dismiss");
        	return;
    	}
    	
    	// Strip out invalid chars
        strPhone = strPhone.replaceAll("\\D","");

        // SMS this phone number
		Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + strPhone)); 
        // Opens the messaging app with the digits-only number as recipient.
        startActivity(myIntent);
    }

    
	private void command_getInput(HashMap parameters) {
    	// Get a basic input from the user (popup modal)
    	// Accepts:
    	// 	value		{String}		- (OPTIONAL) Value to preload
    	// 	caption		{String}		- (OPTIONAL) Input caption
    	// 	button		{String}		- (OPTIONAL) Button caption (default: 'OK')
    	// 	cancel		{String}		- (OPTIONAL) Cancel button caption (none if blank)
    	// 	field		{String}		- (REQUIRED) Field name
    	// 	keyboard	{Phone/Number}	- (REQUIRED) Keyboard type to display
    	// 	callback	{Function name}	- (REQUIRED) Function to return input value (if any)
    	//
    	// 	Returns:
    	// 	 -> {Function}({Field name}, {Input value}, {Cancel? [true/false]})
    	
    	// Extract Parameters
    	final String strValue = (parameters.get("value")==null) ? "" : (String)parameters.get("value");
    	// The button label defaults to OK, and the cancel button is added only when a cancel label
    	// is given.
    	final String strCaption = (parameters.get("caption")==null) ? "" : (String)parameters.get("caption");
    	String strButton = (parameters.get("button")==null) ? "" : (String)parameters.get("button");
    	strButton = (strButton.length() == 0) ? "OK" : strButton; // Default button label
    	final String strCancel = (parameters.get("cancel")==null) ? "" : (String)parameters.get("cancel");
    	final String strField = (parameters.get("field")==null) ? "" : (String)parameters.get("field");
    	// The required parameters are checked in order: field, keyboard, callback. The first
    	// missing one shows an error, and no dialog opens.
    	if (strField.length() == 0) {
    		// Missing field
    		popupMessage("Internal Error", "No 'field' was passed to get input.", "Dismiss");
        	return;
    	}

    	final String strKeyboard = (parameters.get("keyboard")==null) ? "" : (String)parameters.get("keyboard");
    	if (strKeyboard.length() == 0) {
    		// Missing keyboard
    		popupMessage("Internal Error", "No 'keyboard' was passed to get input.", "Dismiss");
        	return;
    	}

    	String strCallback = (parameters.get("callback")==null) ? "" : (String)parameters.get("callback");
    	if (strCallback.length() == 0) {
    		// Missing callback
    		popupMessage("Internal Error", "No 'callback' was passed to get input.", "Dismiss");
        	return;
    	}

    	// Display modal to user 
    	AlertDialog.Builder alert = new AlertDialog.Builder(this);
    	// A padded vertical layout wraps the EditText so the field sits inside the dialog's custom
    	// view area.
    	LinearLayout box = new LinearLayout(this);
    	box.setPadding(5,5,5,5);
    	box.setOrientation(LinearLayout.VERTICAL); 
    	final EditText input = new EditText(this);
    	input.setText(strValue);
    	
    	input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
    	    @Override
    	    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    	      // Returning false leaves editor actions to the default handling.
    	      return false;
    	    }
    	});
    	
    	// Show keyboard
    	input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
    	    // Forces the soft keyboard open when the field gains focus.
    	    public void onFocusChange(View v, boolean hasFocus) {
    	        if (hasFocus) {
    	            InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    	            mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);        
    	        }
    	    }
    	});

    	// Set keybaord type
    	if (strKeyboard.equalsIgnoreCase("phone")) input.setInputType(InputType.TYPE_CLASS_PHONE);
    	else if (strKeyboard.equalsIgnoreCase("number")) input.setInputType(InputType.TYPE_CLASS_NUMBER);
    	else input.setInputType(InputType.TYPE_CLASS_TEXT);
    	
    	// Assign to layout
    	box.addView(input);
    	// The caption becomes the dialog title, so an empty caption gives an untitled dialog.
    	alert.setTitle(strCaption); 
    	alert.setView(box);

    	// Final copies let the button listeners capture the callback and field names.
    	final String strCallbackFunc = strCallback;
    	final String strFieldName = strField;

    	// User pressed OK button
    	alert.setPositiveButton(strButton, new DialogInterface.OnClickListener() {

	    	public void onClick(DialogInterface dialog, int whichButton) {
	    		// The answer is trimmed before it is returned: callback("field", "value", false).
	    		String strInputValue = input.getText().toString().trim();
	    		
                // Hide keyboard
                InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // toggleSoftInput flips the keyboard's current state, which closes the keyboard
                // opened on focus.
                mgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);        

	    		// Notify the callback the user pressed 'OK'
                try { webvBrowser.loadUrl("javascript:" + strCallbackFunc + "(\"" + addSlashes(strFieldName) + "\", \"" + addSlashes(strInputValue) + "\", false)"); }
				catch (NullPointerException e) {}
	    }});

		// Does the cancel button get displayed?
		if (strCancel.length() > 0) {
			// User pressed CANCEL
	    	alert.setNegativeButton(strCancel, new DialogInterface.OnClickListener() {
		    	// Cancel always returns an empty value with true: callback("field", "", true).
		    	public void onClick(DialogInterface dialog, int whichButton) {
		    		
		    		// Hide keyboard
	                InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	    			mgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);        
		    		
		    		// Notify callback the user pressed cancel
	                try { webvBrowser.loadUrl("javascript:" + strCallbackFunc + "(\"" + addSlashes(strFieldName) + "\", \"\", true)"); }
			    			catch (NullPointerException e) {}
		    	}
	    	});
		}

		// Show modal
    	alert.show();
	}


    private void command_setBlacklist(HashMap parameters) {
		// Sets the internal blacklist numbers --- Call each time number is added, edited or deleted from blacklist
		// Accepts:
		// 	numbers			{Phone#,Phone#,...}
        
    	// Empty out Android internal blacklist
    	blacklistDB.deleteAll();
    	
		// The stored list is deleted first, so after this call the database holds exactly the
		// numbers sent. An empty list just leaves it cleared.
		String strNumbers = (parameters.get("numbers")==null) ? "" : (String)parameters.get("numbers");
    	if (strNumbers.length() == 0) {
    		DEBUG("Internal blacklist cleared");
    	}
    	else {
    		// The -1 limit keeps empty entries, so a trailing comma inserts an empty string.
    		String []arrNumbers = strNumbers.split(",", -1);
	        for (int x=0; x < arrNumbers.length; x++) {
	        	// Only digits are kept: (555) 987-6543 is stored as 5559876543.
	        	String strPhone = arrNumbers[x].replaceAll("\\D","");
	        	blacklistDB.insert(strPhone);
	    		DEBUG("--> Adding number: " + strPhone);
	        }
    	}

        // Restart The Boot Service
        startService(new Intent(this, BootService.class));
    }

    
	private void command_getVoicemailNumber(HashMap parameters) {
		// Get voicemail number for the given device (if available)
        String callback = (parameters.get("callback")==null) ? "" : (String)parameters.get("callback");
        if (callback.length() == 0) {
        	// Did not specify callback
        	popupMessage("Internal Error", "No 'callback' was passed to return the voicemail number.", "Dismiss");
        }
        else {
    		// If number no available, it'll remain ""
        	String voicemailNumber;
            TelephonyManager mTelephonyMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
            // getVoiceMailNumber may return null, which becomes an empty string. Otherwise only
            // digits are kept, as in command_getPhoneNumber.
            voicemailNumber = mTelephonyMgr.getVoiceMailNumber();
            voicemailNumber = (voicemailNumber==null) ? "" : voicemailNumber.replaceAll("\\D", "");

        	// Return voicemail number number to callback function
            webvBrowser.loadUrl("javascript: " + callback + "(\"" + addSlashes(voicemailNumber) + "\");");
        }
    }
    
    
    private void command_autoRejectState(HashMap parameters) {
		// Saves and returns the auto-reject state
    	String callback = (parameters.get("callback")==null) ? "" : (String)parameters.get("callback");
        if (callback.length() == 0) {
        	// Did not specify callback
        	popupMessage("Internal Error", "No 'callback' was passed to set the auto-reject.", "Dismiss");
        }
        else {
    		// Get auto-reject state
        	String value;
        	// Only true, in any case, becomes "true"; anything else, missing included, becomes
        	// "false".
        	value = (parameters.get("value")==null) ? "" : (String)parameters.get("value");
    		// The state is saved encrypted and returned as a quoted string. The cookie made in
    		// SetupWebview keeps the old value until the next onCreate.
    		if (value.equalsIgnoreCase("true")) value = "true";
    		else value = "false";

    		// Save the state
    		SavePreference("autorejectstate", value);
    		
        	// Return auto-reject state to callback function
            webvBrowser.loadUrl("javascript:" + callback + "(\"" + addSlashes(value) + "\")");
            DEBUG("Auto reject state: " + value);
        }
    }
    
	private void command_smsBlacklistState(HashMap parameters) {
		// Saves and returns the sms blacklist state
    	String callback = (parameters.get("callback")==null) ? "" : (String)parameters.get("callback");
        if (callback.length() == 0) {
        	// Did not specify callback
        	popupMessage("Internal Error", "No 'callback' was passed to set the sms blacklist.", "Dismiss");
        }
        else {
    		// Get sms blacklist state
        	String value;
        	// Normalised to "true" or "false" in the same way as the auto-reject state, then saved
        	// and echoed back.
        	value = (parameters.get("value")==null) ? "" : (String)parameters.get("value");
    		if (value.equalsIgnoreCase("true")) value = "true";
    		else value = "false";

    		// Save the state
    		SavePreference("smsblackliststate", value);
    		
        	// Return sms blacklist state to callback function
            webvBrowser.loadUrl("javascript:" + callback + "(\"" + addSlashes(value) + "\")");
            DEBUG("SMS Blacklist state: " + value);
        }
    }

    private void command_playAudio(HashMap parameters) {
		// Plays an MP3 via the native player
        String strURL = (parameters.get("url")==null) ? "" : (String)parameters.get("url");
		// Without a url, an error dialog is shown and nothing plays.
		if (strURL.length() == 0) {
    		// User didn't pass a URL
    		popupMessage("Internal Error", "No 'url' was passed to play the audio.", "Dismiss");
			return;
		}

		// Play audio file
		try {
	        DEBUG("Playing audio: " + strURL);
		    // First asks for an app that plays the URL as audio/mp3.
		    Intent intent = new Intent(android.content.Intent.ACTION_VIEW);            
		    Uri data = Uri.parse(strURL);
		    intent.setDataAndType(data, "audio/mp3");
		    startActivity(intent); 
	        DEBUG("Playing in native audio player");
		}
		catch (ActivityNotFoundException ex) {
			// Open URL in native browser
	        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(strURL));
	        // If no app accepts the audio type, the URL is opened with a plain view intent
	        // instead.
	        startActivity(myIntent);
	        DEBUG("Playing via the browser");
		}
    }

	private void command_flurrySetUserID(HashMap parameters) {
		// Sets Flurry User ID
		String userID = (parameters.get("userid")==null) ? "" : (String)parameters.get("userid");
		// A missing userid is sent as an empty string.
		FlurryAgent.setUserId(userID);
    }
    
	private void command_flurrySetGender(HashMap parameters) {
		// Sets Flurry User's Sex
		String gender = (parameters.get("gender")==null) ? "" : (String)parameters.get("gender");
		if (gender.length() != 0) {
			// The match ignores case: m sets 1 and f sets 0, and any other value leaves the gender
			// unchanged.
			if (gender.toLowerCase().equals("m"))
				FlurryAgent.setGender((byte) 1);
			else if (gender.toLowerCase().equals("f"))
				FlurryAgent.setGender((byte) 0);
		}
		
    }
    
	private void command_flurrySetAge(HashMap parameters) {
		// Sets Flurry User's Age
		String age = (parameters.get("age")==null) ? "" : (String)parameters.get("age");
		if (age.length() != 0) {
			try {
				// A value that is not an integer is ignored.
				FlurryAgent.setAge(Integer.parseInt(age));
			}
			catch (NumberFormatException e) {}
		}
    }
    
	private void command_flurryLogEvent(HashMap parameters) {
		// Logs A Flurry Event
		String event = (parameters.get("event")==null) ? "" : (String)parameters.get("event");
		if (event.length() != 0) {
			event = event.toLowerCase();
			HashMap<String,String> eventParameters = new HashMap<String,String>(); 

			// Build Event Parameters to pass to Flurry
			Iterator<?> keySetIterator = parameters.keySet().iterator(); 
			// Keys were lowercased in processCommandString, so parameter[Plan]=gold arrives as
			// parameter[plan] and is passed to the analytics call as plan=gold.
			while(keySetIterator.hasNext()){ 
			  Object theKey = keySetIterator.next();
			  String keyString = theKey.toString().toLowerCase();
				if (keyString.startsWith("parameter")) {
					int startChar = keyString.indexOf("[");
					int endChar = keyString.indexOf("]");
					// Only keys with '[' before ']' are taken. The text between the brackets
					// becomes the event parameter name.
					if (startChar >= 0 && endChar >= 0 && startChar < endChar) {
						String key = keyString.substring(startChar+1, endChar);
						eventParameters.put(key, (String)parameters.get(theKey));
					}
				}
			}
			
			// Log Flurry Event
			String timed = (parameters.get("timed")==null) ? "" : (String)parameters.get("timed");
			// Example: event=Signup with timed=true starts the timed event signup, with the
			// parameter map if it has entries.
			if (timed.toLowerCase().equals("true")) { // Start Timed Event
				if (eventParameters.size() > 0) {
					FlurryAgent.logEvent(event, eventParameters, true);
				}
				else {
					FlurryAgent.logEvent(event, true);
				}
			}
			else { // Single Event
				if (eventParameters.size() > 0) {
					FlurryAgent.logEvent(event, eventParameters);
				}
				else {
					FlurryAgent.logEvent(event);
				}
			}
		}
    }
    
	private void command_flurryEndTimedEvent(HashMap parameters) {
		// Ends A Flurry Event
		String event = (parameters.get("event")==null) ? "" : (String)parameters.get("event");
		if (event.length() != 0) {
			// Lowercased the same way as in command_flurryLogEvent, so the name matches the timed
			// event started there.
			event = event.toLowerCase();
			HashMap<String,String> eventParameters = new HashMap<String,String>(); 
			
			// Build Event Parameters to pass to Flurry
			Iterator<?> keySetIterator = parameters.keySet().iterator(); 
			while(keySetIterator.hasNext()){ 
			  Object theKey = keySetIterator.next();
			  String keyString = theKey.toString().toLowerCase();
				if (keyString.startsWith("parameter")) {
					int startChar = keyString.indexOf("[");
					int endChar = keyString.indexOf("]");
					if (startChar >= 0 && endChar >= 0 && startChar < endChar) {
						String key = keyString.substring(startChar+1, endChar);
						eventParameters.put(key, (String)parameters.get(theKey));
					}
				}
			}
			
			// End Timed Event
			if (eventParameters.size() > 0) {
				FlurryAgent.endTimedEvent(event);
			}
			else {
				FlurryAgent.endTimedEvent(event);
			}
		}
    }

	private void command_fiksuUploadPurchaseEvent(HashMap parameters) {
		// Logs A Fiksu Event
		String price = (parameters.get("price")==null) ? "" : (String)parameters.get("price");
		// Both price and currency are required. The currency is upper-cased, so usd becomes USD,
		// and a price that is not a number is ignored.
		if (price.length() != 0) {
			String currency = (parameters.get("currency")==null) ? "" : (String)parameters.get("currency");
			if (currency.length() != 0) {
				// Log Fiksu Event
				try { FiksuTrackingManager.uploadPurchaseEvent(this, "", Double.parseDouble(price), currency.toUpperCase()); }
				catch (NumberFormatException e) {}
			}
		}
    }

	private void command_getURIScheme(HashMap parameters) {
		// Gets URI Scheme
        String callback = (parameters.get("callback")==null) ? "" : (String)parameters.get("callback");
        // Returns the _uriScheme field as a quoted string, or shows an error when no callback is
        // given.
        if (callback.length() == 0) {
        	// Did not specify callback
        	popupMessage("Internal Error", "No 'callback' was passed to return the URI scheme.", "Dismiss");
        }
        else {
        	// Return URI Scheme to callback function
            webvBrowser.loadUrl("javascript: " + callback + "(\"" + addSlashes(_uriScheme) + "\");");
        }
    }
	
	private void command_setUserPhone(HashMap parameters) {
		// Sets The User Phone In Preferences
		String phone = (parameters.get("phone")==null) ? "" : (String)parameters.get("phone");
		// A missing phone is saved as an empty string, encrypted through SavePreference.
		SavePreference("userphone", phone);
		Log.v("DEBUG", "command_setUserPhone = " + phone);
    }

	private void command_setUserToken(HashMap parameters) {
		// Sets The User Token In Preferences
		String token = (parameters.get("token")==null) ? "" : (String)parameters.get("token");
		// Saved encrypted through SavePreference; only the command name is logged, not the token.
		SavePreference("usertoken", token);
		Log.v("DEBUG", "command_setUserToken");
    }


    // <<< PHONE/CONTACTS === <<< LOOKUP PAGE

    // END OF TRAPCALL COMMANDS ================================================================

}
