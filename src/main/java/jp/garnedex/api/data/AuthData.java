/*
 * Parses an ampersand-separated key=value string into a success flag and the sid and sns values;
 * success holds only for the exact text "true".
 */
package jp.garnedex.api.data;

import java.util.HashMap;

public class AuthData{
	
	public boolean success = false;
	public String sid;
	public String sns;
	
	public AuthData(String result){
		HashMap<String, String> values = new HashMap<String, String>();
		String[] pairParams = result.split("&");
		for( int i= 0; i < pairParams.length; i++ ){
			String[] pair = pairParams[i].split("=");
			// Pieces that do not split into exactly two parts, such as "a=" or "a=b=c", are
			// skipped, so that key stays null.
			if( pair.length == 2 ){
				values.put(pair[0], pair[1]);
			}
		}
		success = "true".equals(values.get("success"));
		sid = values.get("sid");
		sns = values.get("sns");
	}

	public boolean isSucceeded() {
		return success;
	}

}
