package jp.garnedex.api.data;

/**
 * API response JSON to Java Object mapper
 *
 */
public class BaseData{
	public boolean success;
	public String[] error_fields;
	public int error;
	public String error_description;
	public String error_message;
	public String[] ngword_fields;
	
	public boolean isSucceeded(){
		return success;
	}
}
