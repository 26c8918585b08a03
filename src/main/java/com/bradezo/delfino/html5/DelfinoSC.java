/*
 * Runs a two-step encrypted channel: init performs a key exchange, then decrypt and encrypt handle
 * requests and responses under the keys it fixed. init RSA-decrypts the client's nonce1 with the
 * configured private key and draws a random 32-byte nonce2. From SHA-256 of nonce1 followed by
 * nonce2 it derives four 16-byte values: a request key and IV and a response key and IV. Its reply
 * carries the sid, a MAC over nonce1, and nonce2 in base64. decrypt accepts only requests whose
 * sid matches the one stored by init, and every response reuses the same response key and IV.
 */
package com.bradezo.delfino.html5;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.bouncycastle.util.encoders.Base64;

import java.io.Serializable;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DelfinoSC implements Serializable {
	public static final String Error_Not_Inited = (new DelfinoSCException(11)).toJSONString();
	public static final String Error_Invalid_Cmd = (new DelfinoSCException(4)).toJSONString();
	
	/**
	 * Set by init and compared on every decrypt.
	 */
	private String sid;
	
	private byte[] nonce1;
	private byte[] nonce2;
	private byte[] ekey;
	private byte[] eiv;
	private byte[] dkey;
	private byte[] div;
	
	boolean keyexchanged = false;
	
	static SecureRandom random = new SecureRandom();
	// base64 PKCS#8 channel key, from g4.sc.privateKey (Service.setConfig)
	static String privateKey;
	private PrivateKey getPrivateKey() throws Exception {
		byte[] pkcs8 = Base64.decode(privateKey);
		PKCS8EncodedKeySpec ks = new PKCS8EncodedKeySpec(pkcs8);
		KeyFactory kf = KeyFactory.getInstance("RSA", Provider.BRADEZO);
		PrivateKey key = kf.generatePrivate(ks);
		return key;
	}
	
	/**
	 * RSA PKCS#1 v1.5 decryption of the base64 client nonce; the plaintext becomes nonce1 and
	 * seeds every derived key.
	 */
	public byte[] decryptNonce1(PrivateKey key, String nonce1) throws Exception {
		
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", Provider.BRADEZO);
		cipher.init(Cipher.DECRYPT_MODE, key);
		byte[] nonce = cipher.doFinal(Base64.decode(nonce1));
		return nonce;
	}
	
	private byte[] generateNonce2() {
		byte[] nonce = new byte[32];
		random.nextBytes(nonce);
		return nonce;
	}
	
	/**
	 * AES output, under the response key and IV, of SHA-256 over a fixed label and the nonce, so
	 * generateKey must run first; a client that derives the same keys can recompute it and
	 * compare.
	 */
	private String generateMac(byte[] nonce) throws Exception {
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("SHA-256", Provider.BRADEZO);
		} catch(NoSuchAlgorithmException e) {
			throw e;
		}
		md.update("bradezo delfino mac".getBytes());
		md.update(nonce);
		return encryptData(md.digest());
	}
	private String toSuccessResponse(JSONObject result) {
		return result.toJSONString();
	}
	
	public String getSid() {
		return this.sid;
	}
	
	/**
	 * Order matters here: nonce1 and nonce2 must exist before generateKey, and the keys must exist
	 * before the MAC.
	 */
	public String init(String jsondata) throws DelfinoSCException {
		try {
			JSONParser parser = new JSONParser();
			JSONObject jsonObject = null;

			jsonObject = (JSONObject) parser.parse(jsondata);
			// sid is stored before the null checks, so even a rejected init replaces the previous
			// session id.
			sid = (String) jsonObject.get("sid");
			String s_nonce = (String) jsonObject.get("nonce");
			
			if(sid == null)
				throw new DelfinoSCException(3, "sid is null"); 
			if(s_nonce == null)
				throw new DelfinoSCException(3, "nonce is null"); 
			
			this.nonce1 = decryptNonce1(getPrivateKey(), s_nonce);
			this.nonce2 = generateNonce2();
			// key exchange
			this.generateKey();
			// mac
			String mac = generateMac(this.nonce1);
			
			JSONObject result = new JSONObject();
			result.put("sid", this.sid);
			result.put("mac", mac);
			// nonce2 is sent as plain base64 because the client needs it to derive the same four
			// values.
			result.put("nonce", new String(Base64.encode(nonce2)));
			
			return toSuccessResponse(result);
			
		} catch(Exception e) {
			e.printStackTrace();
			throw new DelfinoSCException(1, e); 
		}
	}

	/**
	 * Non-protocol failures are printed and wrapped under code 1; DelfinoSCException instances
	 * pass through unchanged.
	 */
	JSONObject decrypt(String req) throws DelfinoSCException {
		try {
			JSONParser parser = new JSONParser();
			JSONObject jsonObject = (JSONObject) parser.parse(req);
			return decrypt(jsonObject);
		} catch(DelfinoSCException e) {
			e.printStackTrace();
			throw e;
		} catch(Exception e) {
			e.printStackTrace();
			throw new DelfinoSCException(1, e); 
		}			
	}
	
	
	
	private JSONObject decrypt(JSONObject req) throws DelfinoSCException {
		try {
			String s_sid = (String) req.get("sid");
			// The call is made on this.sid, so before any init the request ends in the outer catch
			// under code 1; a different sid gets code 12.
			if(this.sid.equals(s_sid) == false) {
				throw new DelfinoSCException(12, "mismatch sid");
			}
			
			byte[] data = decryptData((String) req.get("data"));
			JSONParser parser = new JSONParser();
			JSONObject jsonObject = (JSONObject) parser.parse(new String(data, "utf8"));
			return jsonObject;
		} catch(DelfinoSCException e) {
			e.printStackTrace();
			throw e;
		} catch(Exception e) {
			e.printStackTrace();
			throw new DelfinoSCException(1, e); 
		}			
	}
	
	
	/**
	 * The reply holds only the data field, with no sid, nonce or MAC, because the response key and
	 * IV stay fixed for the session.
	 */
	String encrypt(JSONObject res) throws DelfinoSCException {
		try {
			String data = encryptData(res.toJSONString().getBytes("utf8"));
			JSONObject result = new JSONObject();
			result.put("data", data);
			return toSuccessResponse(result);
		} catch(Exception e) {
			e.printStackTrace();
			throw new DelfinoSCException(1, e); 
		}	
		
	}
	
	private String encrypt(String jsonString) throws DelfinoSCException {
		try {
			String data = encryptData(jsonString.getBytes("utf8"));
			JSONObject result = new JSONObject();
			result.put("data", data);
			return toSuccessResponse(result);
			
		} catch(Exception e) {
			e.printStackTrace();
			throw new DelfinoSCException(1, e); 
		}
	}
	
	
	/**
	 * AES-128-CBC with PKCS5 padding under the request key and IV set by generateKey.
	 */
	private byte[] decryptData(String base64Data) throws Exception {
		SecretKeySpec sk = new SecretKeySpec(dkey, "AES");
        Cipher cipher = null;
        try {
        	cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", Provider.BRADEZO);
			cipher.init(Cipher.DECRYPT_MODE, sk ,  new IvParameterSpec(div));
	        byte[] data = Base64.decode(base64Data);
	        return cipher.doFinal(data);
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * Same cipher under the response key and IV; for example, a 20-byte JSON body pads to 32 bytes
	 * and encodes as 44 base64 characters.
	 */
	private String encryptData(byte[] jsonData) throws Exception {
		SecretKeySpec sk = new SecretKeySpec(ekey, "AES");
        Cipher cipher = null;
        try {
        	cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", Provider.BRADEZO);
			cipher.init(Cipher.ENCRYPT_MODE, sk , new IvParameterSpec(eiv));
	        byte[] encrypted = cipher.doFinal(jsonData);
	        return new String(Base64.encode(encrypted));
		} catch (Exception e) {
			throw e; 
		}
	}
	
	/**
	 * Four values come from one digest and differ only by label, so each label fixes which bytes
	 * serve as which key or IV.
	 */
	private void generateKey() throws Exception {
        // key
        MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("SHA-256", Provider.BRADEZO);
		} catch(NoSuchAlgorithmException e) {
			throw e;
		}
        md.update(nonce1);
        md.update(nonce2);
        byte[] finalDigest = md.digest();
        this.dkey = kdf("bradezo delfino key 1", finalDigest, 16);
        this.ekey = kdf("bradezo delfino key 2", finalDigest, 16);
        this.div = kdf("bradezo delfino iv 1", finalDigest, 16);
        this.eiv = kdf("bradezo delfino iv 2", finalDigest, 16);
	}
	
	/**
	 * Returns the first len bytes of SHA-256 over the label followed by the input; len must not
	 * exceed 32, the digest size, or arraycopy throws.
	 */
	private byte[] kdf(String label, byte[] nonce1, int len) throws Exception {

        MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("SHA-256", Provider.BRADEZO);
		} catch(NoSuchAlgorithmException e) {
			throw e;
		}
		md.update(label.getBytes());
		md.update(nonce1);
		byte[] temp = md.digest();
		byte[] kdfnonce = new byte[len];
		System.arraycopy(temp, 0, kdfnonce, 0, len);
		return kdfnonce;
	}
	
	/**
	 * Builds {"error":{"code":..,"message":..}} as text; toErrorJSONObject below returns the same
	 * shape as an object.
	 */
	static String toErrorResponse(int code, String message) {
		JSONObject error = new JSONObject();
		error.put("code", code);
		error.put("message", message);
		JSONObject response = new JSONObject();
		response.put("error", error);
		return response.toJSONString();
	}

	
	static JSONObject toErrorJSONObject(int code, String message) {
		JSONObject error = new JSONObject();
		error.put("code", code);
		error.put("message", message);
		JSONObject response = new JSONObject();
		response.put("error", error);
		return response;
	}

}
