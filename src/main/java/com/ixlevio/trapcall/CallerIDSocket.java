/*
 * Keeps one TCP connection to a caller-ID lookup server and shows the looked-up caller details as
 * a repeated toast. The server host and port come once from an HTTP JSON lookup. connectSocket
 * opens the socket on a worker thread, and cnamLookup stores the number and request time before
 * generateRequest sends a JSON lookup through socketSend. Every message in both directions is
 * framed as a decimal length, a colon and the payload. socketSend reads the reply on its own
 * looper thread, where processResponse parses it and displayCNAM builds the toast, while
 * socketError and resetSocket reconnect so generateRequest can resend a still-recent buffered
 * number.
 */
package com.ixlevio.trapcall;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class CallerIDSocket {
	
	public Context appContext;

	public Socket socket;
	/**
	 * Set only after a successful connect in connectSocket; while it is null, socketSend's write
	 * throws and goes down its reconnect path.
	 */
	public OutputStream outputStream;
	public Timer timerReconnect;
	public Timer timerKeepAlive;
	
	/**
	 * Number from the latest cnamLookup, kept so a reconnect in connectSocket can send it again
	 * through generateRequest, which rewrites it in place to its + form.
	 */
	public String bufferedPhoneNumber;
	/**
	 * Time in ms of the latest cnamLookup; generateRequest stops sending once more than 10000 ms
	 * have passed since this value.
	 */
	public long requestedTime;
	
	
	/* ACCOUNT DATA  */
	
	public String accountPhone;
	public String accountToken;
	
	/* CONFIGURABLE SETTINGS  */
	
	public String socketAddressLookupURL = "http://app.callerid-lookup.example/_ajax/socketaddress.php";
	/**
	 * Empty until downloadSocketAddress fills it; while it is empty connectSocket's worker gives
	 * up, and once it is set it is never fetched again.
	 */
	public String serverHost = "";
	public int serverPort = 0;
	/**
	 * Delay in ms before a delayed reconnect: 300000 ms is five minutes.
	 */
	public int reconnectDelay = 300000;
	/**
	 * Keep-alive period in ms: 1800000 ms is thirty minutes between PING messages, and the first
	 * one also comes thirty minutes after construction.
	 */
	public int keepAliveTimeout = 1800000;

	/* MAIN INITIALIZATION */
	
	public CallerIDSocket(Context currentContext) {
		
		Log.v("SOCKET", "Socket initialized...");
		
		appContext = currentContext;
		
		// Connecting runs on a worker thread, so the constructor returns before the socket is
		// open.
		connectSocket();
		
		timerKeepAlive = new Timer();
		
		
		
		
        // A failed PING send takes socketSend's reconnect path, and a pong reply is dropped by
        // processResponse without display.
        timerKeepAlive.schedule(new TimerTask() {
      	    public void run() {
      	    	
      	    	Log.v("SOCKET", "Timer Keep-Alive Fired");
      	    	socketSend("PING");
      	    	
      	    }
      	}, keepAliveTimeout, keepAliveTimeout);
        
		
	}

	
	
	/*
	Create new socket connection. 
	*/
	
	public boolean isConnecting = false;
		
    
	
	/**
	 * The isConnecting flag is set before the worker starts and cleared on every exit from it, so
	 * a call that arrives during a connect returns at once. The synchronized lock covers only
	 * these checks, because the connect itself runs on a new thread. The network checks below
	 * return early without touching the flag.
	 */
	public synchronized void connectSocket() {

		Log.v("SOCKET", "connectSocket: " + serverHost + " on port " + serverPort);
		
		if(isConnecting) {
			
			Log.v("SOCKET", "Aborting connect because we are already connecting");
			return;
			
		}
		
		try {
			
			
			/* NETWORK CHECK */
			
			boolean isCDMA = false;
			
			try {
				
				ConnectivityManager mConnectivity = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
				
				// Abort if there is no connection or background data is disabled
		        NetworkInfo i = mConnectivity.getActiveNetworkInfo();
		        if (i == null || !mConnectivity.getBackgroundDataSetting()) {

		            Log.v("SOCKET", "Aborting connection: No Connection or Background data disabled");
		            return;

		        }

		        // Check for a CDMA mobile network
		        int netType = i.getType();
		        int netSubType = i.getSubtype();
		        
		        // Only mobile connections of subtype CDMA, EVDO rev 0 or EVDO rev A set isCDMA,
		        // and such a connection is never TYPE_WIFI, so the test below always aborts for
		        // them.
		        if (netType == ConnectivityManager.TYPE_MOBILE && netSubType == TelephonyManager.NETWORK_TYPE_CDMA) {

		            isCDMA = true;

		        } else if (netType == ConnectivityManager.TYPE_MOBILE && netSubType == TelephonyManager.NETWORK_TYPE_EVDO_0) {

		            isCDMA = true;

		        } else if (netType == ConnectivityManager.TYPE_MOBILE && netSubType == TelephonyManager.NETWORK_TYPE_EVDO_A) {

		            isCDMA = true;
		            
		        }
		        
		        

		        if(isCDMA && netType != ConnectivityManager.TYPE_WIFI) {

		            Log.v("SOCKET", "Aborting connection: Network is CDMA and WiFi is not connected");
		            return;
		 
		        }


		        
			} catch( Exception e ) {
				
				// A failure inside the checks is only logged, and the connect goes ahead.
				Log.v("SOCKET", "Skipping CDMA check: " + e.getLocalizedMessage() );
				
			}
			
			
	        
			
			// Set before the thread starts so that a second call made meanwhile is turned away.
			isConnecting = true;
			
			
			
			
			new Thread() {
			    public void run() {
			    	
			    	try {
			    		
			    		// Runs here because it does blocking HTTP, and it returns at once when
			    		// serverHost is already known.
			    		downloadSocketAddress();
						
						if(serverHost.length() == 0) {
							
							Log.v("SOCKET", "Aborting connection.  Socket address is unknown.");
							isConnecting = false;
							return;
							
						}
			    		
				    	
					    // Closes any earlier socket. On the first connect socket is null, so the
					    // call throws and the exception is ignored.
					    try { socket.close(); } catch (Exception e) {}
					    socket = new Socket();
					    
					    
						
		  
						Log.v("SOCKET", "Creating new socket " + serverHost  + " on port " + serverPort );
						
					    SocketAddress sa = new InetSocketAddress(serverHost, serverPort);
					
					    // Blocks with no timeout until the connection is made or fails; a failure
					    // lands in the catch, which schedules a delayed reconnect.
					    socket.connect(sa);
					    outputStream = socket.getOutputStream();
						
					    
					    isConnecting = false;
					    Log.v("SOCKET", "Connection established!");
					    
					    // Resends the buffered lookup once the link is up, provided a number
					    // exists and its ten-second window has not passed.
					    generateRequest();
					    
						
					} catch (Exception e) {
						
						socketError( e );
						isConnecting = false;
						
					}
			    	
			    }
			}.start();
	        

			
		} catch( Exception e ) {
			
			socketError(e);
			isConnecting = false;
			
		}
			
		
	}
	

	/* SOCKET ERROR HANDLER */
	
	public void socketError(Exception e) {
		
		Log.v("SOCKET", "socketError: " + e.getLocalizedMessage());
		// false selects the delayed path: reconnect after reconnectDelay rather than at once.
		resetSocket(false);
		
	}
	
	
	/*
	Send data to socket server
	*/
	
	public void socketSend(String data) {
		
		Log.v("SOCKET", "socketSend");
		
		
		
		try {
			
			new Thread() {
			    public void run() {
			    	
			    	try {
			    		
			    		// Frames the payload as its character count, a colon and the text, e.g.
			    		// PING becomes 4:PING.
			    		String output = data.length() + ":" + data;
			    		
						Log.v("SOCKET", "OUPUT length: " + output.length());
						
						
						outputStream.flush();
						outputStream.write(output.getBytes("UTF-8"), 0, output.length() );
					    
					    
					    InputStream is = socket.getInputStream();
					    InputStreamReader isr = new InputStreamReader(is);
					    BufferedReader br = new BufferedReader(isr);
					    char[] charBuffer = new char[1000];
		            
		                 
		            	// A reply may come in pieces: read on while it is a length and ":" with fewer characters after them than that length
		            	String response = "";
		            	for (int count; (count = br.read(charBuffer, 0, 1000)) > 0; ) {
		            		response += new String( charBuffer, 0, count );
		            		int delimiter = response.indexOf(":");
		            		// Reading stops when the text so far is not a digit prefix with an
		            		// optional colon part, or when the part after the first colon has
		            		// reached the declared length. Example: a first chunk 12:{"caller":
		            		// has 10 characters after the colon, fewer than 12, so the loop reads
		            		// again, while 4:PONG stops at once. A read result of 0 or -1 also
		            		// ends the loop.
		            		if (!response.matches("(?s)\\d{1,9}(:.*)?") || delimiter > 0 && response.length() - delimiter - 1 >= Integer.parseInt(response.substring(0, delimiter))) break;
		            	}
		            	
		            	// Any NUL characters are removed before processResponse compares the
		            	// declared length with what remains.
		            	response = response.replaceAll("\0", "");
		            	
		            	
			    		final String finalResponse = response;

		        		// Gives this thread its own looper so the Toast built in displayCNAM has a
		        		// queue to run on; Looper.loop below blocks until the delayed quit.
		        		Looper.prepare();
		        		Handler mHandler = new Handler();
		        		
		        		
		        		
		        		mHandler.post(new Runnable() {

		                    public void run() {

		                    	processResponse( finalResponse );
		                    	
		                    	// A caller-ID toast made here shows through this looper for about ten seconds; then the thread ends
		                    	mHandler.postDelayed(new Runnable() { public void run() { Looper.myLooper().quit(); } }, 15000);

		                    }
		                });
		        		
		        		Looper.loop();
					        

					} catch (Exception e) {
						
						// Both paths run: socketError schedules a reconnect after reconnectDelay
						// and resetSocket(true) tries at once, and the isConnecting guard drops
						// the immediate attempt if a connect is already running.
						socketError( e );
						resetSocket(true);
						
					}
			    	
			    }
			}.start();
        
			
		} catch ( Exception e) {
			
			socketError(e);
			resetSocket(true);
			
		}
		
		
	}

	/* RESET SOCKET WITH DELAY */
	
	public void resetSocket(final boolean forceReconnect) {
		
		Log.v("SOCKET", "resetSocket");
		
		// true reconnects right away; false replaces any pending reconnect timer with a new one
		// that fires after reconnectDelay.
		if( forceReconnect ) {
			
			connectSocket();
			
		} else {
			
			try {
				
				// On the first call timerReconnect is still null, so this throws and the exception
				// is ignored.
				timerReconnect.cancel();
				
			} catch( Exception e ) {}
			
			timerReconnect = new Timer();
			
			
            timerReconnect.schedule(new TimerTask() {
          	    public void run() {
          	    	
          	    	Log.v("SOCKET", "Timer Reconnect Fired");
          	    	
          	    	// The timer cancels itself on its first run, so the periodic schedule produces
          	    	// only one reconnect attempt.
          	    	timerReconnect.cancel();
          	    	connectSocket();
          	    	
          	    }
          	}, reconnectDelay, reconnectDelay);

			
			
			
		}
		
		
		
	}
	

	/* PROCESS SERVER RESPONSE */
	
	public void processResponse(String response) {
		
		Log.v("SOCKET", "processResponse: " + response );
		
		int expectedLength;
		String responsePayload;
		
		try {
			
			// Splits at the first colon, e.g. 4:PONG gives expectedLength 4 and payload PONG. A
			// non-numeric prefix makes parseInt throw, and the payload length must then equal the
			// prefix exactly, or the reply is dropped.
			int delimiter = response.indexOf(":");
			
			if(delimiter < 0) {
				
				Log.v("SOCKET", "Unable to locate response delimiter");
				return;
				
			}

            String strLength = response.substring(0, delimiter);
            expectedLength = Integer.parseInt(strLength);
            
            responsePayload = response.substring ( delimiter + 1 );
			
        } catch (Exception e) {
        	
        	Log.v("SOCKET", "Failed to process response: " + e.getLocalizedMessage());
        	return;
                    
        }
		
	
		
		/* TEST RESPONSE LENGTH */
		
		if( expectedLength != responsePayload.length() ) {
			
			Log.v("SOCKET", "Response length is invalid!");
			return;
			
		}
		
		
		// Keep-alive replies end here without any display.
		if( responsePayload.equalsIgnoreCase("pong") ) {
			
			return;
			
		}
		
		
		String cnamName = "";
		String bnaFirstName = "";
		String bnaLastName = "";
		String bnaAddress = "";
		String bnaCity = "";
		String bnaState = "";
		String bnaZip = "";
				
		
		try {
			
		

			// Expects the key caller and, inside it, name and bna. A missing key throws
			// JSONException, caught below, so nothing is shown. org.json returns the text null for
			// a JSON null, which is why strings are compared with "null".
			JSONObject jsonObj = new JSONObject(responsePayload);
			
			
			
			String caller = jsonObj.getString("caller");
			
			if( caller.equalsIgnoreCase("null") ) {
					
				
			} else {
				
				// getString on a nested object returns its JSON text, which is parsed again here.
				JSONObject jsonObjCaller = new JSONObject(caller);
				cnamName = jsonObjCaller.getString("name");
				
				if( cnamName.equalsIgnoreCase("null") ) {
					
					cnamName = "";
					
				}

				String bna = jsonObjCaller.getString("bna");
				
				if( bna.equalsIgnoreCase("null") ) {
					
					
				} else {
					
					JSONObject jsonObjCallerBNA = new JSONObject(bna);
					bnaFirstName = jsonObjCallerBNA.getString("first_name");
							
							
					if( bnaFirstName.equalsIgnoreCase("null") ) {
								
						bnaFirstName = "";
								
					}
					
					
					bnaLastName = jsonObjCallerBNA.getString("last_name");
					
					if( bnaLastName.equalsIgnoreCase("null") ) {
								
						bnaLastName = "";
								
					}
					
					
					bnaAddress = jsonObjCallerBNA.getString("address");
					
					if( bnaAddress.equalsIgnoreCase("null") ) {
								
						bnaAddress = "";
								
					}

					
					bnaCity = jsonObjCallerBNA.getString("city");
					
					if( bnaCity.equalsIgnoreCase("null") ) {
								
						bnaCity = "";
								
					}
					

					bnaState = jsonObjCallerBNA.getString("state");

					if( bnaState.equalsIgnoreCase("null") ) {
								
						bnaState = "";
								
					}

					
					bnaZip = jsonObjCallerBNA.getString("zip");
					
					if( bnaZip.equalsIgnoreCase("null") ) {
								
						bnaZip = "";
								
					}

					
				}

				
			}
							
			// A caller of null also reaches this call, so a toast with only the title line is
			// shown.
			displayCNAM(cnamName, bnaFirstName, bnaLastName, bnaAddress, bnaCity, bnaState, bnaZip);
			
		
			
		} catch ( JSONException e) {
			
			Log.v("SOCKET", "Failed to decode JSON: " + e.getLocalizedMessage() );
				 
		}
		
	}

	
	
	
	/**
	 * Each field is made null-safe and trimmed, then the city is title-cased and a two-letter
	 * state is upper-cased. Lines are added only for non-empty values, e.g. city NEW YORK, state
	 * ny and zip 10001 give the last line New York, NY 10001. This method creates the Toast, so it
	 * must run on a thread with a looper; here that thread is socketSend's reply thread.
	 */
	public void displayCNAM(String cnamName, String bnaFirstName, String bnaLastName, String bnaAddress, String bnaCity, String bnaState, String bnaZip) {
			
		
		if( cnamName == null ) {
			
			cnamName = "";
			
		}
		
		cnamName = cnamName.trim();
		
		if( bnaFirstName == null ) {
			
			bnaFirstName = "";
			
		}

		bnaFirstName = bnaFirstName.trim();
		
		if( bnaLastName == null ) {
			
			bnaLastName = "";
			
		}

		bnaLastName = bnaLastName.trim();

		if( bnaAddress == null ) {
			
			bnaAddress = "";
			
		}
		
		bnaAddress = bnaAddress.trim();
		
		if( bnaCity == null ) {
			
			bnaCity = "";
			
		}

		bnaCity = bnaCity.trim();

		if( bnaState == null ) {
			
			bnaState = "";
			
		}

		bnaState = bnaState.trim();

		if( bnaZip == null ) {
			
			bnaZip = "";
			
		}
		
		bnaZip = bnaZip.trim();

		
		/* CAPITALIZE CLEANUP */
		

		
		bnaCity = UppercaseFirstLetters(bnaCity);
		
		if( bnaState.length() == 2 ) {
			
			bnaState = bnaState.toUpperCase();
			
		} else {
			
			bnaState = UppercaseFirstLetters(bnaState);
			
		}

		
		/* POPUP OUTPUT */
		
		
		final StringBuilder message = new StringBuilder();
		message.append(">> TrapCall Caller ID <<\n\n");
		
		if( cnamName.length() > 0 ) {
			
			message.append(cnamName);
			message.append("\n");
			
		}


		String bna = bnaFirstName.trim() + " " +  bnaLastName.trim();
		bna = bna.trim();
		
		if( bna.length() > 0 ) {
			
			message.append(bna);
			message.append("\n");
			
		}
		
		if( bnaAddress.length() > 0 ) {
			
			message.append(bnaAddress);
			message.append("\n");
			
		}
		
		String cityState = "";
		
		if( bnaCity.length() > 0 ) {
			
			
			cityState = bnaCity;
			
		}

		if( bnaState.length() > 0 ) {
			
			if( cityState.length() > 0 ) {
				
				cityState = cityState + ", " + bnaState;
				
			} else {
				
				cityState = bnaState;
				
			}
			
		}


		if( bnaZip.length() > 0 ) {
			
			
			cityState = cityState + " " + bnaZip;
			
		}
		
		cityState = cityState.trim();
		
		if( cityState.length() > 0 ) {
			
			
			message.append(cityState);
			
		}
		
		
		
		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		TextView textView = new TextView(appContext);
		textView.setPadding(40, 20, 40, 20);
		textView.setLayoutParams(lp);

		textView.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
		textView.setText(message.toString());



		textView.setBackgroundColor(Color.BLACK);
		// Alpha 150 of 255 leaves the black background partly see-through.
		textView.getBackground().setAlpha(150);

		final Toast toast = new Toast(appContext);
		toast.setView(textView);

		Thread timerThread = new Thread() {

		    @Override
		    public void run() {

		        // Five shows spaced 1.85 s apart keep the toast on screen for about 9.25 s, longer
		        // than a single toast lasts.
		        for (int i = 0; i < 5; i++) {
		    		
		        	toast.show();

		            try {
		                sleep((long) (1.85*1000));
		            } catch (InterruptedException e) {
		                // couldn't sleep()
		            }
		        }
		    }
		};

		timerThread.start();


	}
	
	
    /**
     * Lower-cases the text, then capitalizes each letter that starts the string or follows
     * whitespace. Other non-letters such as digits or a period end a word without starting a new
     * one, so st. louis becomes St. Louis and 3rd ave becomes 3rd Ave.
     */
    public String UppercaseFirstLetters(String str) {
        boolean prevWasWhiteSp = true;
        char[] chars = str.toLowerCase().toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if( Character.isLetter(chars[i]) ) {
                if (prevWasWhiteSp) {
                    chars[i] = Character.toUpperCase(chars[i]);
                }
                prevWasWhiteSp = false;
            } else {
                prevWasWhiteSp = Character.isWhitespace(chars[i]);
            }
        }
        return new String(chars);
    }
	
	
	
	/*
	Generate request and send it.
	*/
	
	
	public void generateRequest() {
		
		Log.v("SOCKET", "generateRequest");
		
		// Safe values
		
		if(bufferedPhoneNumber == null) bufferedPhoneNumber = "";
		
		// Keeps only digits, so any leading + is dropped here and added back below.
		bufferedPhoneNumber = bufferedPhoneNumber.replaceAll("\\D","");
		
		
		if(bufferedPhoneNumber.length() == 0) {
			
			

			Log.v("SOCKET", "ABORT: bufferedPhoneNumber length is 0");
			return;
			
		}
		
		
		
		// accountPhone and accountToken are set by cnamLookup, so this method expects that call to
		// have run first.
		if(accountPhone.length() == 0) {

			Log.v("SOCKET", "ABORT: accountPhone length is 0");
			return;
			
			
		}

		if(accountToken.length() == 0) {
			
			Log.v("SOCKET", "ABORT: accountToken length is 0");
			return;

		}

		
		long currentTime = System.currentTimeMillis();
		
		// Sends only while at most 10000 ms have passed since cnamLookup set requestedTime, so a
		// later reconnect does not resend an old number.
		if(currentTime - requestedTime > (1000 * 10) ) {

			Log.v("SOCKET", "ABORT: Request was within 10 seconds" );
			return;
			
		}
		
		
		

		

		
		
		
		// Ten digits get +1 and any other length gets +, e.g. (555) 123-4567 becomes +15551234567.
		// The stored value is rewritten, so a second call strips it to 15551234567 and adds +
		// again, giving the same result.
		if( bufferedPhoneNumber.length() == 10) {
			
			bufferedPhoneNumber = "+1" + bufferedPhoneNumber;
			
		} else {
			
			if( bufferedPhoneNumber.length() > 0 ) {
				
				String firstChar = bufferedPhoneNumber.substring(0, 1);
				
				if( !firstChar.equalsIgnoreCase("+")) {
					
					bufferedPhoneNumber = "+" + bufferedPhoneNumber;
					
				}
				
				
				
			}
			
			
			
		}
		

		JSONObject json = null;
		
		
		try {
			
			json = new JSONObject();
			
			// The request carries the account number and session token from cnamLookup together
			// with the normalized caller number.
			json.put("command", "cnam_lookup");
			json.put("phone_number", accountPhone);
			json.put("session_token", accountToken);
			json.put("calling_number", bufferedPhoneNumber);
			
		} catch (JSONException e) {
			
			Log.v("SOCKET", "Unable to generate request JSON: " + e.getLocalizedMessage());
			
		}

		Log.v("SOCKET", "Lookup: " + bufferedPhoneNumber + ", Time: " + (currentTime - requestedTime) );
		
		socketSend(json.toString());
		
		
		
		
	}


	
	/* GET SOCKET ADDRESS */
	
	public void downloadSocketAddress() {

		Log.v("SOCKET", "downloadSocketAddress");
		
		
		// Cached: once a host is known, the lookup URL is not fetched again.
		if(serverHost.length() > 0) return;
		
		try {
			
			StringBuilder response = new StringBuilder();

			URL url = new URL(socketAddressLookupURL);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();

			// Any other status leaves the body empty, so the JSON parse below throws and
			// serverHost stays empty.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
			    BufferedReader input = new BufferedReader(
			    new InputStreamReader(conn.getInputStream()), 8192);
			
			    String strLine = null;
			    while ((strLine = input.readLine()) != null) {
			        response.append(strLine);
			    }
			    
			    input.close();
			}
			
			
			JSONObject jsonObj = new JSONObject( response.toString() );
			
			String address = jsonObj.getString("address");
			int port = jsonObj.getInt("port");
			
			// An empty address keeps the old values, which leaves connectSocket to abort.
			if(address.length() > 0 ) {
				
				serverHost = address;
				serverPort = port;
				
			}
			
			Log.v("SOCKET", "Lookup Response: " + response.toString() );
            
			
		} catch (Exception e) {
		
			Log.v("SOCKET", "Socket Address Error: " + e.getLocalizedMessage());
		
		}
		
		
	}

	
	/* START CNAM LOOKUP */
	
	public void cnamLookup(String phoneNumber, String trapcallPhoneNumber, String trapcallToken) {
		
		Log.v("SOCKET", "cnamLookup: " + phoneNumber );
		
		if(phoneNumber == null) phoneNumber = "";
		
		// Stored for generateRequest and for a resend after a reconnect within the ten-second
		// window.
		bufferedPhoneNumber = phoneNumber;
		requestedTime = System.currentTimeMillis();
		
		
        if(trapcallPhoneNumber == null) trapcallPhoneNumber = "";
        if(trapcallToken == null) trapcallToken = "";

        
        // Makes sure the account number starts with +, e.g. 15550001111 becomes +15550001111. An
        // empty number is kept as it is, and generateRequest then aborts.
        if(trapcallPhoneNumber.length() > 0) {
        
        
        	String firstChar = trapcallPhoneNumber.substring(0, 1);
			
			if( !firstChar.equalsIgnoreCase("+")) {
				
				accountPhone = "+" + trapcallPhoneNumber;
				
			} else {
				
				accountPhone = trapcallPhoneNumber;
				
			}
        	
        } else {
        	
        	accountPhone = trapcallPhoneNumber;
        	
        }
        
        accountToken = trapcallToken;
                
        
        // Sends on the current socket. If none is up, the send fails and the reconnect path
        // resends the buffered number.
        generateRequest();
	}
	

}
