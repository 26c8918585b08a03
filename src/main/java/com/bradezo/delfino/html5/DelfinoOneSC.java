/*
 * Decrypts JSON requests and encrypts JSON responses for a channel whose keys are derived again on
 * every call, with no separate handshake. A request carries a session id, an RSA-encrypted nonce
 * and AES data. When the id differs from the cached one, the nonce is decrypted with the private
 * key text held in DelfinoSC and cached as nonce1 along with the id. Request keys come from
 * SHA-256 of nonce1 alone. Each response draws a fresh 32-byte nonce and takes its keys from
 * nonce1 plus that nonce. encrypt relies on an earlier successful decrypt having set sid and
 * nonce1.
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

public class DelfinoOneSC implements Serializable {
	/**
	 * Prebuilt JSON error strings for codes 11 and 4, created once when the class loads.
	 */
	public static final String Error_Not_Inited = (new DelfinoSCException(11)).toJSONString();
	public static final String Error_Invalid_Cmd = (new DelfinoSCException(4)).toJSONString();
	
	private String sid;
	private byte[] nonce1;
	private byte[] dkey;
	private byte[] div;
	
	boolean keyexchanged = false;
	
	static SecureRandom random = new SecureRandom();
	/**
	 * Rebuilds the RSA key from the base64 PKCS#8 text in DelfinoSC.privateKey on each call, so
	 * that field must be set before the first request with a new sid.
	 */
	private PrivateKey getPrivateKey() throws Exception {
		byte[] pkcs8 = Base64.decode(DelfinoSC.privateKey);
		PKCS8EncodedKeySpec ks = new PKCS8EncodedKeySpec(pkcs8);
		KeyFactory kf = KeyFactory.getInstance("RSA", Provider.BRADEZO);
		PrivateKey key = kf.generatePrivate(ks);
		return key;
	}
	
	public byte[] decryptNonce1(String nonce1) throws Exception {
		PrivateKey key = getPrivateKey();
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
	 * SHA-256 over a fixed label and the nonce, then AES-encrypted under the response key, so the
	 * client can check it only after deriving the same key from the returned nonce.
	 */
	private String generateMac(Key ekey, byte[] nonce) throws Exception {
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("SHA-256", Provider.BRADEZO);
		} catch(NoSuchAlgorithmException e) {
			throw e;
		}
		md.update("bradezo delfino mac".getBytes());
		md.update(nonce);
		return encryptData(ekey, md.digest());
	}
	private String toSuccessResponse(JSONObject result) {
		return result.toJSONString();
	}
	
	public String getSid() {
		return this.sid;
	}
	
	/**
	 * A parse failure or other non-protocol error is printed and rethrown under code 1;
	 * DelfinoSCException instances pass through unchanged.
	 */
	JSONObject decrypt(String req) throws DelfinoSCException {
		
		if(req == null)
			throw new DelfinoSCException(3, "data is null"); 
		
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
			if(s_sid == null)
				throw new DelfinoSCException(3, "sid is null"); 
			
			String s_nonce = (String) req.get("nonce");
			if(s_nonce == null)
				throw new DelfinoSCException(3, "nonce is null"); 
			
			// Only a new sid triggers the RSA step; later requests under the same sid reuse the
			// cached nonce1 and ignore the nonce they carry.
			if(s_sid.equals(this.sid) == false ) {
				this.sid = s_sid;
				this.nonce1 = decryptNonce1(s_nonce);
			} 
			// Runs on every call because the branch above may have just replaced nonce1; the
			// derivation is deterministic, so an unchanged nonce1 yields the same key and IV.
			this.generateDecryptKey();
			
			byte[] data = decryptData((String) req.get("data"));
			
			JSONParser parser = new JSONParser();
			JSONObject jsonObject = (JSONObject) parser.parse(new String(data, "utf8"));
			return jsonObject;
		} catch(DelfinoSCException e) {
			throw e;
		} catch(Exception e) {
			throw new DelfinoSCException(1, e); 
		}			
	}
	
	String encrypt(JSONObject res) throws DelfinoSCException {
		return encrypt(res.toJSONString());
	}
	/**
	 * A new response nonce is drawn on every call, so two identical payloads give different
	 * ciphertexts and MACs; the nonce is returned in base64 so the client can derive the same key
	 * and IV.
	 */
	private String encrypt(String jsonString) throws DelfinoSCException {
		try {
			Key ekey = generateEncryptKey();
			// The MAC covers nonce1, not the payload.
			String mac = generateMac(ekey, nonce1);
			byte[] jsonstringbyte = jsonString.getBytes("utf8");
			String data = encryptData(ekey, jsonstringbyte);
			
			JSONObject result = new JSONObject();
			result.put("sid", this.sid);
			result.put("mac", mac);
			result.put("nonce", new String(Base64.encode(ekey.nonce)));
			result.put("data", data);
			
			return toSuccessResponse(result);
			
		} catch(Exception e) {
			e.printStackTrace();
			throw new DelfinoSCException(1, e); 
		}
	}
	
	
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
	 * AES-128-CBC with PKCS5 padding; for example, a 20-byte JSON body pads to 32 bytes and
	 * encodes as 44 base64 characters.
	 */
	private String encryptData(Key ekey, byte[] jsondata) throws Exception {
		SecretKeySpec sk = new SecretKeySpec(ekey.key, "AES");
        Cipher cipher = null;
        try {
        	cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", Provider.BRADEZO);
			cipher.init(Cipher.ENCRYPT_MODE, sk , new IvParameterSpec(ekey.iv));
	        byte[] encrypted = cipher.doFinal(jsondata);
	        return new String(Base64.encode(encrypted));
		} catch (Exception e) {
			throw e; 
		}
	}
	
	private void generateKey() throws Exception {
        generateDecryptKey();
        generateEncryptKey();
	}
	
	/**
	 * Hashes nonce1, then runs the digest through kdf under two labels, giving a 16-byte AES key
	 * and a 16-byte IV that depend on nonce1 alone.
	 */
	private void generateDecryptKey() throws Exception {
        // key
        MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("SHA-256", Provider.BRADEZO);
		} catch(NoSuchAlgorithmException e) {
			throw e;
		}
        md.update(this.nonce1);
        byte[] dekey = md.digest();
        this.dkey = kdf("bradezo delfino key 1", dekey, 16);
        this.div = kdf("bradezo delfino iv 1", dekey, 16);
	}
	
	/**
	 * Hashing nonce1 followed by the fresh nonce ties each response key to both the session and
	 * this one response.
	 */
	private Key generateEncryptKey() throws Exception {
		// nonce
		Key ekey = new Key();
		ekey.nonce = this.generateNonce2();
		
        // key
        MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("SHA-256", Provider.BRADEZO);
		} catch(NoSuchAlgorithmException e) {
			throw e;
		}
        md.update(nonce1);
        md.update(ekey.nonce);
        byte[] edkey = md.digest();
        
        ekey.key = kdf("bradezo delfino key 2", edkey, 16);
        ekey.iv = kdf("bradezo delfino iv 2", edkey, 16);
        return ekey;
	}
	
	
	/**
	 * Returns the first len bytes of SHA-256 over the label followed by the input; a len above 32,
	 * the digest size, makes arraycopy throw.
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
	 * Builds the shape {"error":{"code":..,"message":..}} as text; toErrorJSONObject below builds
	 * the same shape as an object.
	 */
	private static String toErrorResponse(int code, String message) {
		JSONObject error = new JSONObject();
		error.put("code", code);
		error.put("message", message);
		JSONObject response = new JSONObject();
		response.put("error", error);
		return response.toJSONString();
	}
	
	/**
	 * Per-response material: a 16-byte key, a 16-byte IV and the 32-byte nonce they were derived
	 * from.
	 */
	class Key {
	    byte[] key;
	    byte[] iv;
	    byte[] nonce;
	}
	
	private static JSONObject toErrorJSONObject(int code, String message) {
		JSONObject error = new JSONObject();
		error.put("code", code);
		error.put("message", message);
		JSONObject response = new JSONObject();
		response.put("error", error);
		return response;
	}
}
