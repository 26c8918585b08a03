/*
 * Client for a remote store of p12 data keyed by authCodeHash, sending save, get, status and
 * cancel as form-encoded POSTs and turning the JSON reply into a boolean, a CertTransferData or an
 * int. Each call picks an endpoint from the first character of the hash. If that endpoint gives no
 * reply or an empty JSON object, the call retries once on the next endpoint. Timeouts are static
 * fields, so they are shared by every instance and read again each time a connection opens.
 */
package com.bradezo.delfino.html5;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class CertTransferDataClient {

	/**
	 * Static, so a setter call changes the timeout for later requests of every client in the JVM,
	 * not just one instance.
	 */
	static int readTimeoutMillis = 10000;
	static int connectTimeoutMillis = 10000;
	/**
	 * set readTimeout, default is 10000 ms.
	 * @param readTimeoutMillis
	 */
	public static void setReadTimeoutMillis(int readTimeoutMillis){
		CertTransferDataClient.readTimeoutMillis = readTimeoutMillis;
	}
	public static void setConnectTimeoutMillis(int connectTimeoutMillis){
		CertTransferDataClient.connectTimeoutMillis = connectTimeoutMillis;
	}

	private URL[] urls;

	/**
	 * Strings are parsed in order, and one malformed entry aborts construction. An empty array is
	 * accepted here, but every later request then throws RuntimeException in getURLIndex.
	 */
	public CertTransferDataClient(String[] urlStrings) throws MalformedURLException {
		urls = new URL[urlStrings.length];
		for(int i = 0 ; i < urlStrings.length ; i++){
			urls[i] = new URL(urlStrings[i]);
		}
	}
	/**
	 * Returns true for any non-empty JSON object from either endpoint tried. The reply's contents
	 * are not inspected.
	 */
	public boolean save(String authCodeHash, String p12){
		JSONObject json = request(authCodeHash, "cmd=save&authCodeHash="+urlencode(authCodeHash)+"&p12="+urlencode(p12));
		if(json == null || json.size() <= 0){
			return false;
		}else{
			return true;
		}
	}
	/**
	 * Returns null when both endpoints tried give nothing or an empty object.
	 */
	public CertTransferData get(String authCodeHash){
		JSONObject json = request(authCodeHash, "cmd=get&authCodeHash="+urlencode(authCodeHash));
		if(json == null || json.size() <= 0){
			return null;
		}else{
			return new CertTransferData(json);
		}
	}
	/**
	 * json-simple parses integer JSON numbers as Long, hence the cast before intValue. Returns -1
	 * when no usable reply arrived.
	 */
	public int status(String authCodeHash){
		JSONObject json = request(authCodeHash, "cmd=status&authCodeHash="+urlencode(authCodeHash));
		if(json == null || json.size() <= 0){
			return -1;
		}else{
			return ((Long)json.get("status")).intValue();
		}
	}
	public int cancel(String authCodeHash){
		JSONObject json = request(authCodeHash, "cmd=cancel&authCodeHash="+urlencode(authCodeHash));
		if(json == null || json.size() <= 0){
			return -1;
		}else{
			return ((Long)json.get("status")).intValue();
		}
	}
	
	/**
	 * The same hash always maps to the same endpoint, so a save and a later get reach the same
	 * server. Example: hash "1234567890" starts with '1' (char code 49); with 3 URLs, 49 % 3 = 1
	 * picks the second URL. An empty hash makes charAt throw.
	 */
	private int getURLIndex(String authCodeHash){
		if(urls.length == 0){
			throw new RuntimeException("not set URLs");
		}
		return authCodeHash.charAt(0) % urls.length;
	}
	
	/**
	 * Form-encodes the value as UTF-8. If the charset were unsupported, the parameter would be
	 * sent as an empty value.
	 */
	private String urlencode(String str){
		try {
			return URLEncoder.encode(str, "utf8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}
	/**
	 * Only one fallback is tried, at (index + 1) mod length. Example: with 3 URLs and index 2, the
	 * retry goes to index 0. With a single URL there is no retry.
	 */
	private JSONObject request(String authCodeHash, String param){
		int index = getURLIndex(authCodeHash);
		JSONObject json = request(urls[index], param);
		if((json == null || json.size() == 0) && urls.length > 1){
			int secondIndex = (index + 1) % urls.length;
			json = request(urls[secondIndex], param);
		}
		return json;
	}
	/**
	 * Any failure returns null after printing the stack trace. This covers connect or read
	 * timeouts, an error status (getInputStream throws IOException), unparsable JSON, and a
	 * top-level array failing the JSONObject cast.
	 */
	private JSONObject request(URL url, String param){
		try {
		    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
	        conn.setRequestMethod("POST");

	        conn.setDoInput(true);
	        conn.setDoOutput(true);

	        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
	        conn.setConnectTimeout(connectTimeoutMillis);
	        conn.setReadTimeout(readTimeoutMillis);
	        
	        OutputStream os = conn.getOutputStream();
		    // The parameters are already URL-encoded to ASCII, so the default charset of getBytes
		    // does not alter them.
		    os.write(param.getBytes());
		    os.flush();
		    os.close();
	        
	        BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
	        String output;
	        StringBuffer jsonStrBuf = new StringBuffer();
	        // Lines are joined without separators, which is enough for JSON whose line breaks fall
	        // only between tokens.
	        while((output = in.readLine()) != null) {
	        	jsonStrBuf.append(output);
	        }
	        in.close();
	        
	        return (JSONObject)new JSONParser().parse(jsonStrBuf.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Manual run against a single endpoint: get, save, status, then get twice. The second get
	 * shows the entry's state after the server has handed it out once.
	 */
	public static void main(String[] args) throws IOException {
		String[] urls = new String[]{
				"http://localhost/delfino4html/web/ctd-service.jsp",
		};
		CertTransferDataClient client = new CertTransferDataClient(urls);
		String authCodeHash = "1234567890";
		
		System.out.println("=====get");
		CertTransferData data = client.get(authCodeHash);
		if(data != null){
			System.out.println("auth:"+data.getAuthCodeHash());
			System.out.println("status:"+data.getStatus());
		}else{
			System.out.println("data null");
		}
		
		System.out.println("=====save");
		client.save(authCodeHash, "1");
		
		System.out.println("=====status");
		int status = client.status(authCodeHash);
		System.out.println("status:"+status);
		System.out.println("=====get");
		data = client.get(authCodeHash);
		if(data != null){
			System.out.println("auth:"+data.getAuthCodeHash());
			System.out.println("status:"+data.getStatus());
		}else{
			System.out.println("data null");
		}
		
		System.out.println("=====get");
		data = client.get(authCodeHash);
		if(data != null){
			System.out.println("auth:"+data.getAuthCodeHash());
			System.out.println("status:"+data.getStatus());
		}else{
			System.out.println("data null");
		}
	}
}
