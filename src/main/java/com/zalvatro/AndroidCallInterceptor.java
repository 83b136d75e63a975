/*
 * Exposes call-blocking controls to a Cordova web app: execute maps each action string to a
 * handler that reads its JSON arguments and answers through the callback with a success text or an
 * error. Initialization and list replacement run on the Cordova thread pool and answer from there.
 * The other handlers act on the CallInterceptor statics directly and answer before execute
 * returns. Those handlers need a context stored by an earlier initialize call, made either by this
 * plugin's "initialize" action or by the call receiver.
 */
package com.zalvatro;

import android.widget.Toast;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class AndroidCallInterceptor extends CordovaPlugin {
	
	public static final String ACTION_ECHO = "echo";
	public static final String ACTION_INIT = "initialize";
	public static final String ACTION_SET_LISTS = "set_lists";
	public static final String ACTION_ADD_BLACKLIST = "add_to_blacklist";
	public static final String ACTION_REMOVE_BLACKLIST = "remove_from_blacklist";
	public static final String ACTION_GET_REJECT_BLOCKED_CALLS = "get_reject_blocked_calls";
	public static final String ACTION_SET_REJECT_BLOCKED_CALLS = "set_reject_blocked_calls";
	public static final String ACTION_GET_REJECT_BLACKLISTED_CALLS = "get_reject_blacklisted_calls";
	public static final String ACTION_SET_REJECT_BLACKLISTED_CALLS = "set_reject_blacklisted_calls";
    
    private static final int PERMISSION_REQUEST_READ_PHONE_STATE = 1;

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        boolean status = true;
        
        try {
          if (ACTION_ECHO.equals(action)) {
        	echo(args.getString(0), callbackContext);
          }
          else if (ACTION_SET_LISTS.equals(action)) {
        	setLists(args, callbackContext);
          }
          else if (ACTION_ADD_BLACKLIST.equals(action)) {
        	addNumberToBlacklist(args, callbackContext);
          }
          else if (ACTION_REMOVE_BLACKLIST.equals(action)) {
          	removeNumberFromBlacklist(args, callbackContext);
            }
          else if (ACTION_INIT.equals(action)) {
        	initialize(callbackContext);
          }
          else if (ACTION_GET_REJECT_BLOCKED_CALLS.equals(action)) {
        	getRejectBlockedCalls(callbackContext);
          }
          else if (ACTION_SET_REJECT_BLOCKED_CALLS.equals(action)) {
        	setRejectBlockedCalls(args, callbackContext);
          }
          else if (ACTION_GET_REJECT_BLACKLISTED_CALLS.equals(action)) {
          	getRejectBlacklistedCalls(callbackContext);
            }
          else if (ACTION_SET_REJECT_BLACKLISTED_CALLS.equals(action)) {
        	setRejectBlacklistedCalls(args, callbackContext);
          }
          else {
        	callbackContext.error("Invalid action");
        	status = false;
          }
        }
        catch(Exception e) {
          callbackContext.error(e.getMessage());
          status = false;
        }

        return status;
    }

	/** DEBUG ACTIONS **/
    
    private void echo(String message, CallbackContext callbackContext) {
      // A null or empty string yields an error reply and no toast.
      if (message != null && message.length() > 0) {
		Toast.makeText(webView.getContext(), message, Toast.LENGTH_LONG).show();
		callbackContext.success(message);
      }
      else {
    	callbackContext.error("Empty message!");
      }
    }
    
    /** INITIALIZATION ACTION **/
    
    private void initialize(final CallbackContext callbackContext) {
    	// On a first call, initialize also loads both stored lists, and the reply is sent from the
    	// pool thread only after that finishes.
    	cordova.getThreadPool().execute(new Runnable() {
			public void run() {
		        try {
		        	CallInterceptor.initialize(webView.getContext());
		        	
					callbackContext.success("ACK initialized");
				}
				catch (Exception e) {
					callbackContext.error(e.getMessage());
				}
			}
		});
    }
    
    /** WHITELIST/BLACKLIST ACTIONS **/
    
    private void setLists(JSONArray args, final CallbackContext callbackContext) {
    	// Expects args[0] to be the blacklist and args[1] the whitelist, both JSON arrays; if
    	// either is missing or of another type, the exception is thrown inside the task and
    	// becomes an error reply.
    	final JSONArray arrayArguments = args;
    	
    	cordova.getThreadPool().execute(new Runnable() {
			public void run() {
		        try {
		        	// setLists is static, so the instance returned here goes unused; the call
		        	// replaces both stored lists and reloads the in-memory sets.
		        	CallInterceptor.sharedInstance().setLists(arrayArguments.getJSONArray(0), arrayArguments.getJSONArray(1));
		        
		        	callbackContext.success("Successfully set blacklist");
		        } catch (Exception e) {
		        	callbackContext.error("Unable to set blacklist: " + e.getMessage());
		        }
			}
		});
    }
    
    /**
     * args[0] must be a JSON array of numbers; before any initialize the stored context is null,
     * and the resulting exception becomes the error reply.
     */
    private void addNumberToBlacklist(JSONArray args, CallbackContext callbackContext) {
    	try {
    		CallInterceptor.sharedInstance().addNumberToBlacklist(args.getJSONArray(0));
        
    		callbackContext.success("Successfully added to blacklist");
        } catch (Exception e) {
        	callbackContext.error("Unable to add to blacklist: " + e.getMessage());
        }
    }
    
    /**
     * Removal matches after stripping non-digits, so "415-555-0123" removes the entry 4155550123.
     */
    private void removeNumberFromBlacklist(JSONArray args, CallbackContext callbackContext) {
    	try {
    		CallInterceptor.sharedInstance().removeNumberFromBlacklist(args.getJSONArray(0));
        
    		callbackContext.success("Successfully removed blacklist");
        } catch (Exception e) {
        	callbackContext.error("Unable to remove blacklist: " + e.getMessage());
        }
    }
    
    /** REJECTING CALLS ACTIONS **/
    
    private void setRejectBlockedCalls(JSONArray args, final CallbackContext callbackContext) {
    	// args.getBoolean(0) also accepts the strings "true" and "false"; other values throw and
    	// become the error reply.
    	try {
    		CallInterceptor.sharedInstance().setRejectBlockedCalls(args.getBoolean(0));
    		
    		callbackContext.success("Setting updated successfully.");
    	}
        catch (Exception e) {
        	callbackContext.error("Unable to update setting: " + e.getMessage());
        }
    }
    
    private void getRejectBlockedCalls(final CallbackContext callbackContext) {
    	try {
    		// The flag goes back as the text "true" or "false", not a JSON boolean, so the web
    		// side must compare strings.
    		boolean shouldRejectBlockedCalls = CallInterceptor.sharedInstance().getRejectBlockedCalls();
    		
    		if (shouldRejectBlockedCalls) {
    			callbackContext.success("true");
    		} else {
    			callbackContext.success("false");
    		}
    	}
        catch (Exception e) {
        	callbackContext.error("Unable to get the setting: " + e.getMessage());
        }
    }
    
    private void setRejectBlacklistedCalls(JSONArray args, final CallbackContext callbackContext) {
    	try {
    		// Same argument rules as setRejectBlockedCalls; the saved value gates the blacklist
    		// check in handleIncomingCall.
    		CallInterceptor.sharedInstance().setRejectBlacklistedCalls(args.getBoolean(0));
    		
    		callbackContext.success("Setting updated successfully.");
    	}
        catch (Exception e) {
        	callbackContext.error("Unable to update setting: " + e.getMessage());
        }
    }
    
    private void getRejectBlacklistedCalls(final CallbackContext callbackContext) {
    	try {
    		// Reads the saved flag, which is true when nothing valid has been saved.
    		boolean shouldRejectBlacklistedCalls = CallInterceptor.sharedInstance().getRejectBlacklistedCalls();
    		
    		if (shouldRejectBlacklistedCalls) {
    			callbackContext.success("true");
    		} else {
    			callbackContext.success("false");
    		}
    	}
        catch (Exception e) {
        	callbackContext.error("Unable to get the setting: " + e.getMessage());
        }
    }
    
}
