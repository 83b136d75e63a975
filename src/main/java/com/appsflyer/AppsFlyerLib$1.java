/*
 * Merges conversion data into the attribution map held since construction, saves it as JSON under
 * "deeplinkAttribution" while the context is still reachable, then passes it on for deep-link
 * handling. On failure it saves the unmerged map and reports the error to the static listener.
 */
package com.appsflyer;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONObject;

final class AppsFlyerLib$1 implements p.a {
    private AppsFlyerLib appsFlyerLib;
    private Map data;
    private WeakReference contextRef;

    AppsFlyerLib$1(AppsFlyerLib appsFlyerLib, Map data, WeakReference contextRef) {
        this.appsFlyerLib = appsFlyerLib;
        this.data = data;
        this.contextRef = contextRef;
    }

    @Override
    public final void onConversionDataSuccess(Map<String, String> conversionData) {
        // Writes into the caller's own map, so incoming keys replace existing ones with the same
        // name.
        for (String key : conversionData.keySet())
            this.data.put(key, conversionData.get(key));
            
        sendAttribution(this.data);
        
        AppsFlyerLib.handleDeepLinkData(this.data);
    }

    @Override
    public final void onConversionDataFail(String data) {
        if (AppsFlyerLib.conversionListener != null) {
        	sendAttribution(this.data);
        	
            AppsFlyerLib.conversionListener.onAttributionFailure(data);
        }
    }
    
	private void sendAttribution(Map<String, String> map) {
		if (this.contextRef.get() != null) {
			String json = new JSONObject(map).toString();
			
			AppsFlyerLib.storeValue((Context) this.contextRef.get(), "deeplinkAttribution", json);
		}
	}
}
