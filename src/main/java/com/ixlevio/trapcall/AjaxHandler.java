package com.ixlevio.trapcall;

//TODO: this might not need to extend TrapCall
public class AjaxHandler extends TrapCall{
	
	/**
	 * Both callbacks do nothing here; subclasses override the ones they need.
	 */
	public void onComplete(String response, String callback){
		
	}
	public void onError(String errorMsg, String callback){
		
	}

}
