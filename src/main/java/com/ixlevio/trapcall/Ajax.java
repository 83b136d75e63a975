/*
 * Sends a form-encoded HTTP POST on a background thread and reports the outcome to an AjaxHandler.
 * The constructor stores the URL, a query-style parameter string and a callback tag. execute
 * splits that string into decoded key/value pairs and posts them. It then passes either the
 * response body or an error message, together with the tag, to onComplete or onError, both called
 * on the worker thread.
 */
package com.ixlevio.trapcall;

import android.util.Log;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class Ajax {
	
	private String ajaxURL;
	private String ajaxParameters;
	private String ajaxCallback;
	
	public Ajax(String URL, String Parameters, String callback){
		
		ajaxURL = URL;
		ajaxParameters = Parameters;
		ajaxCallback = callback;
		
	}
	
	public void execute(final AjaxHandler handler){
		
		// This sets a JVM-wide system property, so it turns off HTTP keep-alive for the whole
		// process, not just this request.
		System.setProperty("http.keepAlive", "false");
		
		/**
		  * do the HTTP request in the background to avoid hanging the UI
		  */
		new Thread(){
			public void run(){
				
				HttpClient httpclient = new DefaultHttpClient();
			    HttpPost httppost = new HttpPost(ajaxURL);
			    
			    try {
			    	
			    	Log.d("DEBUG"," >>" + ajaxParameters);
			    	
			        // Add your data
			        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			        
			        String[] split_params = ajaxParameters.split("&");
			        for (int x = 0, len = split_params.length; x < len; x++){
			        	// Only the first two pieces are used: "a=b=c" sends a=b, while "flag" or
			        	// "flag=" sends flag with an empty value.
			        	String[] keyval = split_params[x].split("=");
			        	String key = "";
			        	String val = "";
			        	try { 
			        		key = URLDecoder.decode(keyval[0], "UTF-8"); 
			        	}
			        	catch (ArrayIndexOutOfBoundsException e) { 
			        	}
			        	try { 
			        		val = URLDecoder.decode(keyval[1], "UTF-8"); 
			        	}
			        	catch (ArrayIndexOutOfBoundsException e) { 
			        	}
			        	nameValuePairs.add(new BasicNameValuePair(key, val));
			        }
			        
			        // The decoded pairs are percent-encoded again here, so "x=a%20b" is sent as
			        // x=a+b.
			        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			        // Execute HTTP Post Request
			        ResponseHandler<String> responseHandler = new BasicResponseHandler();
		            // BasicResponseHandler throws a ClientProtocolException for statuses of 300
		            // and above, so those responses reach onError instead of onComplete.
		            String response = httpclient.execute(httppost, responseHandler);
		            
		            Log.d("DEBUG"," >>" + response);
		            handler.onComplete(response,ajaxCallback);
		            
			    } catch (ClientProtocolException e) {
			    	handler.onError(e.getMessage(),ajaxCallback);
			    } catch (IOException e) {
			    	handler.onError(e.getMessage(),ajaxCallback);
			    } catch (IllegalArgumentException e) {
			    	// A malformed % escape in the parameters
			    	handler.onError(e.getMessage(),ajaxCallback);
			    }
			    // This runs after success or any of the three caught failures, releasing the
			    // client's connections.
			    httpclient.getConnectionManager().shutdown();
			    
			}
		}.start();
		
	}
	
}
