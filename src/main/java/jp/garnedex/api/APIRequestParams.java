/*
 * Collects string parameters plus at most one file part, given either as a File or as a byte
 * array, for APIRequester to encode. Setting a file records its part name and size, hasFile tells
 * the requester to build a multipart body, and an upload listener can be attached for progress.
 */
package jp.garnedex.api;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class APIRequestParams {
	
	private HashMap<String, String> params = new HashMap<String, String>();
	private String fileParamName;
	private File file;
	private byte[] fileData;
	private long fileSize;
	private FileUploadListener fileUploadListener;
	
	public APIRequestParams() {
		super();
	}
	
	public APIRequestParams(Map<String, String> params) {
		this.params.putAll(params);
	}

	public void putParam(String name, CharSequence value) {
		this.putParam(name, value.toString());
	}
	public void putParam(String name, String value) {
		params.put(name, value);
	}
	public HashMap<String, String> getParams() {
		// Returns a shallow copy, so callers may iterate or change it without touching this
		// object's map.
		return (HashMap<String, String>)params.clone();
	}
	
	/**
	 * Pair order follows HashMap iteration, not insertion order.
	 */
	public List<NameValuePair> toNameValuePairList() {
		List<NameValuePair> results = new ArrayList<NameValuePair>();
		Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, String> entry = iterator.next();
			String name = entry.getKey();
			String value = entry.getValue();
			results.add(new BasicNameValuePair(name, value));
		}
		return results;
	}
	
	public void setFile(String name, File file) {
		this.fileParamName = name;
		this.file = file;
		// The size is read once here; File.length gives 0 for a missing file.
		this.fileSize = file.length();
	}
	/**
	 * Neither overload clears the other source; if both are set, APIRequester sends the File.
	 */
	public void setFile(String name, byte[] data) {
		this.fileParamName = name;
		this.fileData = data;
		this.fileSize = data.length;
	}
	public void setFile(String name, File file, FileUploadListener listener) {
		this.setFile(name, file);
		this.setFileUploadListener(listener);
	}
	public void setFile(String name, byte[] data, FileUploadListener listener) {
		this.setFile(name, data);
		this.setFileUploadListener(listener);
	}
	public void setFileUploadListener(FileUploadListener listener) {
		this.fileUploadListener = listener;
	}
	
	public boolean hasFile() {
		// True only with a part name and at least one data source.
		return fileParamName != null && (file != null || fileData != null);
	}

	public FileUploadListener getFileUploadListener() {
		return this.fileUploadListener;
	}
	
	public String getFileParamName() {
		return fileParamName;
	}

	public File getFile() {
		return file;
	}
	public byte[] getByteArray() {
		return fileData;
	}
	
	public long getFileSize() {
		return fileSize;
	}
	

}
