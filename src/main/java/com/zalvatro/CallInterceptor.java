/*
 * Decides whether to end an incoming call and keeps the data that decision reads. Two boolean
 * settings and the blacklist and whitelist are stored as strings in one private SharedPreferences
 * file. The lists are also held as static sets of digit-only numbers, loaded by setupSpamBlocking
 * and edited by the add and remove methods, which write the set back to storage. initialize stores
 * the first context it receives, and every method that reads storage or the telephony service
 * depends on it. handleIncomingCall checks hidden numbers first and the lists second, ending the
 * call through the hidden telephony interface.
 */
package com.zalvatro;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AlignmentSpan;
import android.util.Log;
import android.widget.Toast;

import com.android.internal.telephony.ITelephony;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;

/**
 * Singleton object handling the incoming calls
 *
 */
public class CallInterceptor {

	/**
	 * Set once by the first initialize call and never replaced, so contexts passed to later calls
	 * are ignored.
	 */
	private static Context _context;
	private static CallInterceptor _instance;

	/**
	 * Fallbacks used when no valid "true"/"false" text is stored: hidden-number rejection starts
	 * off and blacklist rejection starts on.
	 */
	private static boolean defaultRejectBlockedCalls = false;
	private static boolean defaultRejectBlacklistedCalls = true;
	private static boolean defaultDisplayCNAM = true;

	static boolean mBound = false;

	private static String sharedPreferencesName = "com.example.callinterceptor";

	/**
	 * Static sets shared by all callers; entries hold digits only, matching the way incoming
	 * numbers are stripped before lookup.
	 */
	private static Set<String> _blacklist = new HashSet<String>();
	private static Set<String> _whitelist = new HashSet<String>();

	private CallInterceptor() { }

	public static CallInterceptor initialize(Context context) {
		Log.i("CallInterceptor", "Initializing interceptor now...");

		// Later calls return the existing instance without reloading, so the lists are loaded from
		// storage here only on the first call.
		if (_instance == null) {
			_context = context;
			_instance = new CallInterceptor();
			setupSpamBlocking();
		}

		return _instance;
	}

	public static void terminate(Context context) {

	}

	/**
	 * Returns null until initialize has run.
	 */
	public static CallInterceptor sharedInstance() {
		return _instance;
	}

	/** WHITELIST/BLACKLIST BEHAVIOR **/

	public static JSONArray getWhitelist() {
		SharedPreferences prefs = _context.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);
		// A missing key and text that fails to parse both yield an empty array; the parse error is
		// only logged.
		String setting = prefs.getString("whitelist", null);

		if(setting != null) {
			try {
				return new JSONArray(setting);
			} catch (Exception e) {
				Log.e("CallInterceptor", String.format("[ACK] getWhitelist: %s", e.getMessage()));
			}
		}

		return new JSONArray();
	}

	public static JSONArray getBlacklist() {
		SharedPreferences prefs = _context.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);
		String setting = prefs.getString("blacklist", null);

		if(setting != null) {
			try {
				return new JSONArray(setting);
			} catch (Exception e) {
				Log.e("CallInterceptor", String.format("[ACK] getBlacklist: %s", e.getMessage()));
			}
		}

		return new JSONArray();
	}

	/**
	 * Stores both arrays as given and then reloads the sets, which strips each entry to digits;
	 * apply updates the in-memory preferences at once, so the reload sees the new text even before
	 * it reaches disk.
	 */
	public static synchronized void setLists(JSONArray blacklist, JSONArray whitelist) {
		SharedPreferences prefs = _context.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);
		prefs.edit().putString("blacklist", blacklist.toString()).apply();
		prefs.edit().putString("whitelist", whitelist.toString()).apply();
		setupSpamBlocking();
	}

	public static synchronized void removeNumberFromBlacklist(JSONArray blacklist) {
		Log.i("CallInterceptor", "About to start removing blacklist entries ...");
		SharedPreferences prefs = _context.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);

		try {
			for (int i = 0; i < blacklist.length(); i++) {
				try {
					// Strips everything but digits, e.g. "(415) 555-0123" becomes "4155550123", so
					// the entry matches the stored form.
					String phoneNumber = blacklist.get(i).toString().replaceAll("[^\\d]", "");

					if (_blacklist.contains(phoneNumber)) {
						_blacklist.remove(phoneNumber);
					}
				} catch (Exception e) {
					Log.e("CallInterceptor", String.format("Unable to remove blacklist entry due to (err: %s)", e.getMessage()));
				}
			}

			// Saves the whole current set, replacing the stored blacklist; the stored whitelist is
			// left as it was.
			prefs.edit().putString("blacklist", new JSONArray(_blacklist).toString()).apply();
		} catch (Exception e) {
			Log.e("CallInterceptor", String.format("Unable to remove blacklist entries due to (err: %s)", e.getMessage()));
		}
	}

	public static synchronized void addNumberToBlacklist(JSONArray blacklist) {
		Log.i("CallInterceptor", "About to start adding blacklist entries.");
		SharedPreferences prefs = _context.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);

		try {
			for (int i = 0; i < blacklist.length(); i++) {
				try {
					String phoneNumber = blacklist.get(i).toString().replaceAll("[^\\d]", "");

					// A number already present is left as it is, so the set holds each number
					// once.
					if (!_blacklist.contains(phoneNumber)) {
						_blacklist.add(phoneNumber);
					}
				} catch (Exception e) {
					Log.e("CallInterceptor", String.format("Unable to add blacklist entry due to (err: %s)", e.getMessage()));
				}
			}

			prefs.edit().putString("blacklist", new JSONArray(_blacklist).toString()).apply();
		} catch (Exception e) {
			Log.e("CallInterceptor", String.format("Unable to add blacklist entries due to (err: %s)", e.getMessage()));
		}
	}

	/**
	 * Loads _whitelist and _blacklist anew from the stored lists, so a number dropped from them is
	 * no longer matched.
	 */
	private static synchronized void setupSpamBlocking() {
		// If loading throws part way through, the outer catch leaves the sets holding only the
		// entries read before the failure.
		_whitelist.clear();
		_blacklist.clear();

		try {
			JSONArray whitelist = getWhitelist();
			Log.i("CallInterceptor", String.format("Started loading %s whitelist entries.", whitelist.length()));

			for (int i = 0; i < whitelist.length(); i++) {
				// Each element is turned into text first, so numeric JSON entries such as
				// 4155550123 are accepted as well as strings.
				final String number = whitelist.get(i).toString();

				if (number != null) {
					try {
						final String phoneNumber = number.replaceAll("[^\\d]", "");
						_whitelist.add(phoneNumber);
					} catch (Exception e) {
						Log.e("CallInterceptor", String.format("Unable to set whitelist entry due to (err: %s)", e.getMessage()));
					}
				}
			}

			JSONArray blacklist = getBlacklist();
			Log.i("CallInterceptor", String.format("Started loading %s blacklist entries.", blacklist.length()));

			for (int i = 0; i < blacklist.length(); i++) {
				final String number = blacklist.get(i).toString();

				if (number != null) {
					try {
						final String phoneNumber = number.replaceAll("[^\\d]", "");
						_blacklist.add(phoneNumber);
					} catch (Exception e) {
						Log.e("CallInterceptor", String.format("Unable to set blacklist entry due to (err: %s)", e.getMessage()));
					}
				}
			}
		} catch (Exception e) {
			Log.e("CallInterceptor", String.format("Unable to load blacklist entries due to (err: %s)", e.getMessage()));
		}
	}

	/** CALLING FEATURES LOGIC */

	/**
	 * Handling incoming calls accordingly
	 */
	public void handleIncomingCall(String phoneNumber) {

		// The hidden-number rule runs first and takes precedence; the blacklist is consulted only
		// when that rule is off or the number is not hidden. Each check reads its flag from
		// storage on every call.
		if (getRejectBlockedCalls() == true && isPhoneNumberBlocked(phoneNumber)) {
			Log.i("CallInterceptor", String.format("New incoming call (number: %s) appears to be blocked on behalf of user request. Rejecting this call now ...", phoneNumber));
			rejectPhoneCall(phoneNumber);
		} else {
			if (getRejectBlacklistedCalls() == true && isPhoneNumberBlacklisted(phoneNumber)) {
				Log.i("CallInterceptor", String.format("New incoming call from %s is blacklisted - rejecting it now", phoneNumber));
				rejectPhoneCall(phoneNumber);
			}
		}
	}

	public void handleOffhookCall(String phoneNumber) {

	}

	public void handleIdleCall(String phoneNumber) {

	}

	private void onCallNotAnswered(String _call, String phoneNumber) {

	}

	private void onCallAnswered(String _call, String phoneNumber) {

	}

	/**
	 * Whether the number is hidden: missing, without digits, or made of only 0s and 1s
	 *
	 * @param phoneNumber phoneNumber
	 * @return boolean indicating whether this call should be blocked or not
	 */
	private boolean isPhoneNumberBlocked(final String phoneNumber) {
		// Example: "000-111-1010" strips to "0001111010", and removing every 0 and 1 leaves
		// nothing, so it counts as blocked; "Unknown" has no digits, and a null number is blocked
		// outright.
		return phoneNumber == null ||
			phoneNumber.replaceAll("[^\\d]", "").length() == 0 ||
			phoneNumber.replaceAll("[^\\d]", "").replaceAll("[10]", "").length() == 0;
	}

	/**
	 * Is the number on the users blacklist, or do its first seven
	 * digits (NPA-NXX) match a blacklist entry? Whitelisted numbers never match.
	 *
	 * @param phoneNumber phoneNumber
	 * @return boolean indicating whether this call should be blacklisted or not
	 */
	private static synchronized boolean isPhoneNumberBlacklisted(String phoneNumber) {

		if (phoneNumber == null) {
            return false;
        } else if (phoneNumber.length() == 0) {
            return false;
        } else {

			try {
				// Example: "+1 (415) 555-0123" becomes "14155550123"; if the whole number is not
				// listed, its first seven digits "1415555" are looked up, and a number shorter
				// than seven digits is checked against itself again.
				String number = phoneNumber.replaceAll("[^\\d]", "");

				if (_whitelist.contains(number)) {
					return false;
				} else if (_blacklist.contains(number)) {
					Log.i("CallInterceptor", String.format("number: %s is in _blacklist", number));
					return true;
				}

				String NPANXX = number.substring(0, Math.min(number.length(), 7));
				boolean contains = _blacklist.contains(NPANXX);
				Log.i("CallInterceptor", String.format("NPANXX: %s contains: %s", NPANXX, String.valueOf(contains)));
				return contains;
			} catch (Exception e) {
				return false;
			}
		}
	}

	private void rejectPhoneCall(String phoneNumber) {
		TelephonyManager tm = (TelephonyManager) _context.getSystemService(Context.TELEPHONY_SERVICE);

		try {
			// getITelephony is not public, so it is looked up by reflection and made accessible;
			// any failure, such as the method being absent, is only printed and the call is not
			// ended here.
			Method m = tm.getClass().getDeclaredMethod("getITelephony");
			m.setAccessible(true);
			ITelephony telephonyService = (ITelephony) m.invoke(tm);
			telephonyService.endCall();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void displayToast(final String message) {
		// Posts to the main looper so the toast can be shown whichever thread calls this method.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
            public void run() {
				String message_ = ">>> TrapCall <<<\n\n" + message;

				Spannable centeredText = new SpannableString(message_);
				centeredText.setSpan(
					new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0,
					message_.length() - 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE
				);

				Toast.makeText(_context, centeredText, Toast.LENGTH_LONG).show();
			}
		});
	}

	/** SETTINGS LOGIC **/

	public static boolean getRejectBlockedCalls() {
		SharedPreferences prefs = _context.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);
		// Stored as the text "true" or "false"; any other stored text, or none, falls back to the
		// default, e.g. "TRUE" gives false.
		String setting = prefs.getString("reject_blocked_calls", null);

        Log.i("CallInterceptor", String.format("Setting reject_blocked_calls: %s", setting));

        if(setting != null) {
            if(setting.equals("true")) {
                return true;
            } else if(setting.equals("false")) {
                return false;
            }
        }

        return defaultRejectBlockedCalls;
	}

	public static void setRejectBlockedCalls(boolean reject) {
        Log.i("CallInterceptor", String.format("Reject: %s", String.valueOf(reject)));

		SharedPreferences prefs = _context.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);

		if(reject) {
			// The getter reads this text back, and a missing value there means never set and
			// returns the default.
			prefs.edit().putString("reject_blocked_calls", "true").apply();
		} else {
			prefs.edit().putString("reject_blocked_calls", "false").apply();
		}
	}

	public static boolean getRejectBlacklistedCalls() {
		SharedPreferences prefs = _context.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);
		// Same parsing as getRejectBlockedCalls, but an unset value gives true.
		String setting = prefs.getString("reject_blacklisted_calls", null);

        Log.i("CallInterceptor", String.format("Setting reject_blacklisted_calls: %s", setting));

        if(setting != null) {
            if(setting.equals("true")) {
                return true;
            } else if(setting.equals("false")) {
                return false;
            }
        }

        return defaultRejectBlacklistedCalls;
	}

	public static void setRejectBlacklistedCalls(boolean reject) {
        Log.i("CallInterceptor", String.format("Reject: %s", String.valueOf(reject)));
        
		SharedPreferences prefs = _context.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);

		if(reject) {
			prefs.edit().putString("reject_blacklisted_calls", "true").apply();
		} else {
			prefs.edit().putString("reject_blacklisted_calls", "false").apply();
		}
	}
}
