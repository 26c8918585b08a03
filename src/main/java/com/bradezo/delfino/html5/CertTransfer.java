/*
 * Relays a certificate package between two clients through a remote store, keyed by an
 * authCodeHash string. Requests arrive as JSON objects whose cmd field process routes to put, get,
 * status or cancel. Each of these checks authCodeHash, calls the shared static client and maps its
 * result to a JSON reply with a numeric status and usually a message.
 * setCertTransferDataServiceURL must run first, since every handler uses the client it creates and
 * all instances share it.
 */
package com.bradezo.delfino.html5;

import org.json.simple.JSONObject;

import java.net.MalformedURLException;

public class CertTransfer {
	public static final String Error_Not_Inited = new DelfinoSCException(11).toJSONString();
	/**
	 * Reply status that put uses when the client reports the save failed, kept apart from 1 for
	 * success and -1 for bad input.
	 */
	public static final int data_save_fail = 100;
	private static CertTransferDataClient client;
	
	/**
	 * CertTransfer 서버와 연결하기 위해 URL 을 설정한다. 
	 * @param urlStrings
	 */
	public static void setCertTransferDataServiceURL(String[] urlStrings){
		try {
			client = new CertTransferDataClient(urlStrings);
		}catch (MalformedURLException e) {
			// A malformed URL becomes an unchecked exception, and the assignment above never
			// happens, so any client set earlier stays in place.
			throw new RuntimeException("not set CertTransferDataServiceURL");
		}
	}
	
	public JSONObject put(JSONObject json){
		String authCodeHash = (String)json.get("authCodeHash");
		String p12 = (String)json.get("p12");
		// Both fields must be present and non-empty; otherwise nothing reaches the client and the
		// reply is status -1.
		if(authCodeHash == null || authCodeHash.length() == 0 || p12 == null || p12.length() == 0)
			return toErrorJSONObject(-1, "invalid argument");
		
		JSONObject ret = new JSONObject();
		boolean isSaved = client.save(authCodeHash, p12);
		if(isSaved)
		{
			ret.put("status", 1);
		}else{
			ret.put("status", data_save_fail);
			ret.put("message", "data save fail");
		}
		return ret; 
	}
	
	/**
	 * delete on server, the server does not keep data after get.
	 */
	public JSONObject get(JSONObject json){
		String authCodeHash = (String)json.get("authCodeHash");
		if(authCodeHash == null || authCodeHash.length() == 0)
			return toErrorJSONObject(-1, "invalid argument");
		
		CertTransferData cert = client.get(authCodeHash);
		JSONObject ret = new JSONObject();
		// A missing record, any status other than valid, or a valid record without p12 all answer
		// status 0 (pending). Only a valid record that carries data yields status 1 together with
		// its p12.
		if (cert == null || cert.getStatus() != CertTransferData.Status_Valid || cert.getP12() == null) {
			//1.처리대기
			ret.put("status", 0);
			ret.put("message", "none");
		} else {
			//2.처리완료
			ret.put("status", 1);
			ret.put("p12", cert.getP12());
		}
		return ret;
	}
	
	public JSONObject status(JSONObject json){
		String authCodeHash = (String)json.get("authCodeHash");
		if(authCodeHash == null || authCodeHash.length() == 0)
			return toErrorJSONObject(-1, "invalid argument");
		
		// Client codes are remapped for the reply: deleted becomes 1, valid becomes 0, and
		// cancelled, not found or any other value becomes -1 with an empty message.
		int status = client.status(authCodeHash);
		JSONObject ret = new JSONObject();
		if(status == CertTransferData.Status_Deleted){
			ret.put("status", 1);
			ret.put("message", "deleted");
		}else if(status == CertTransferData.Status_Valid){
			ret.put("status", 0);
			ret.put("message", "valid");
		}else{
			ret.put("status", -1);
			ret.put("message", "");
		}
		return ret;
	}

	public JSONObject cancel(JSONObject json){
		String authCodeHash = (String)json.get("authCodeHash");
		if(authCodeHash == null || authCodeHash.length() == 0)
			return toErrorJSONObject(-1, "invalid argument");
		
		// Cancelled maps to 1 and deleted to 0; any other code the client returns, such as valid
		// or not found, gives -1.
		int status = client.cancel(authCodeHash);
		JSONObject ret = new JSONObject();
		if(status == CertTransferData.Status_Cancelled){
			ret.put("status", 1);
			ret.put("message", "cancel");
		}else if(status == CertTransferData.Status_Deleted){
			ret.put("status", 0);
			ret.put("message", "deleted");
		}else{
			ret.put("status", -1);
			ret.put("message", "");
		}
		return ret;
	}
	
	private JSONObject toErrorJSONObject(int status, String message){
		JSONObject error = new JSONObject();
		error.put("status", status);
		error.put("message", message);
		return error;
	}
	/**
	 * Matching on cmd is exact and case-sensitive, so "GET" or a missing cmd falls through to the
	 * status -1 error.
	 */
	public JSONObject process(JSONObject json){
		String cmd = (String)json.get("cmd");
		if("put".equals(cmd)){
			return put(json);
		}else if("get".equals(cmd)){
			return get(json);
		}else if("status".equals(cmd)){
			return status(json);
		}else if("cancel".equals(cmd)){
			return cancel(json);
		}
		return toErrorJSONObject(-1, "invalid data cmd");
	}
}
