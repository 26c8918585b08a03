/*
 * Signs text with an RSA private key and reports the matching public key, answering JSON requests
 * through process(). The key arrives as Base64 text holding a PKCS#8 key encrypted with SEED in
 * CBC mode. The SEED key and IV are derived once by repeated SHA-1 hashing of a fixed passphrase
 * and salt, and are kept in static fields shared by every instance. setKey() must run before
 * signing, because it sets both privateKey and encodedPublicKey. main() produces that encrypted
 * Base64 text from a new or given key.
 */
package com.bradezo.delfino.html5;

import org.json.simple.JSONObject;
import org.bouncycastle.util.encoders.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class KeySigner {
    /**
     * Negative codes placed in the "code" field of error replies from process().
     */
    static final int INVALID_CMD = -11;
    static final int ERROR_SIGN = -12;

    RSAPrivateCrtKey privateKey;
    String encodedPublicKey;
    
    /**
     * Signs the UTF-8 bytes of the request's "data" string with SHA256withRSA and returns
     * {"signature": Base64}. A missing "data" value makes data null, and the call to getBytes then
     * throws.
     */
    public JSONObject sign(JSONObject req) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException, UnsupportedEncodingException{
        String data = (String) req.get("data");
        Signature sig = Signature.getInstance("SHA256withRSA", Provider.BRADEZO);
        sig.initSign(privateKey);
        sig.update(data.getBytes("utf-8"));
        
        String signature = Base64.toBase64String(sig.sign());
        
        JSONObject res = new JSONObject();
        res.put("signature", signature);
        return res;
    }
    
    /**
     * Reverses main()'s output: the text is Base64-decoded, decrypted with SEED, and then parsed
     * as PKCS#8.
     */
    public void setKey(String s64PrivateKey) throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException{
        byte[] encryptedKey = Base64.decode(s64PrivateKey);
        byte[] encodedPrivateKey = decryptKey(encryptedKey);
        setEncodedPrivateKey(encodedPrivateKey);
    }
    
    /**
     * The private key must be an RSA CRT key, or the cast fails. The public key is rebuilt from
     * its modulus and public exponent, and its standard X.509 encoding is stored in Base64 for
     * getPublicKey().
     */
    public void setEncodedPrivateKey(byte[] encodedPrivateKey) throws NoSuchAlgorithmException, InvalidKeySpecException{
        PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(encodedPrivateKey);
        KeyFactory kf = KeyFactory.getInstance("RSA", Provider.BRADEZO);
        
        privateKey = (RSAPrivateCrtKey) kf.generatePrivate(spec);
        
        RSAPublicKey publicKey = (RSAPublicKey) kf.generatePublic(
                new RSAPublicKeySpec(privateKey.getModulus(), privateKey.getPublicExponent())
        );
        
        encodedPublicKey = Base64.toBase64String(publicKey.getEncoded());
    }
    
    public JSONObject getPublicKey(){
        JSONObject res = new JSONObject();
        res.put("publicKey", encodedPublicKey);
        return res;
    }
    
    /**
     * A null or unknown "cmd" gives INVALID_CMD. Any exception from sign() is printed and turned
     * into an ERROR_SIGN reply that carries its message.
     */
    public JSONObject process(JSONObject req){
        String cmd = (String) req.get("cmd");
        if("sign".equals(cmd)){
            try {
                return sign(req);
            } catch (Exception e) {
                e.printStackTrace();
                return toErrorJSONObject(ERROR_SIGN, e.getMessage());
            } 
        } else if ("publicKey".equals(cmd)){
            return getPublicKey();
        } else {
            return toErrorJSONObject(INVALID_CMD, "sign-key invalid data cmd:"+cmd);
        }
    }
    
    /**
     * Builds the error reply shape {"error": {"code": n, "message": text}}.
     */
    private JSONObject toErrorJSONObject(int code, String message){
        JSONObject error = new JSONObject();
        error.put("code", code);
        error.put("message", message);
        
        JSONObject res = new JSONObject();
        res.put("error", error);
        return res;
    }
    
    /**
     * 16 bytes each, which matches SEED's 128-bit key and block size. They are derived once and
     * then reused by decryptKey and encryptKey.
     */
    private static byte[] iv_for_server = new byte[16], password_for_server = new byte[16];
    private static boolean inited = false;
    /**
     * Hashes the passphrase bytes and then the salt bytes, both in the platform default charset,
     * and rehashes the result. The first 16 bytes of the 20-byte digest become the IV, and one
     * more digest supplies the key.
     */
    private static void initPasswordAndIV(){
        if(inited) return ;
        
        String passphrase = "CHANGE_ME_PASSPHRASE";
        String salt = "salt";
        int iterationCount = 1024;
        
        MessageDigest sha1Digest = null;
        try {
            sha1Digest = MessageDigest.getInstance("SHA1", Provider.BRADEZO);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        sha1Digest.update(passphrase.getBytes());
        sha1Digest.update(salt.getBytes());

        byte[] key = sha1Digest.digest();
        
        // With iterationCount 1024, i runs from 1 to 1022. That makes 1022 rehashes after the
        // first digest, so the IV comes from the 1023rd digest and the key from the 1024th.
        for (int i = 1; i < iterationCount - 1; i++) {
            key = sha1Digest.digest(key);
        }
        
        System.arraycopy(key, 0, iv_for_server, 0, 16);
        key = sha1Digest.digest(key);
        System.arraycopy(key, 0, password_for_server, 0, 16);
        inited = true;
    }

    private static byte[] decryptKey(byte[] data) throws NoSuchAlgorithmException, NoSuchPaddingException,
    InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        initPasswordAndIV();
        
        SecretKeySpec secretKey = new SecretKeySpec(password_for_server, "SEED");
        Cipher cipher = Cipher.getInstance("SEED/CBC/PKCS5Padding", Provider.BRADEZO);
        cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv_for_server));
        
        // PKCS5 padding is stripped here. Data that was not produced by encryptKey with the same
        // derived key and IV usually fails with BadPaddingException.
        return cipher.doFinal(data);
    }
    
    
    /**
     * The inverse of decryptKey, using the same key and IV, so its output can be passed back to
     * setKey.
     */
    private static byte[] encryptKey(byte[] data) throws NoSuchAlgorithmException, NoSuchPaddingException,
    InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        initPasswordAndIV();
        
        SecretKeySpec secretKey = new SecretKeySpec(password_for_server, "SEED");
        Cipher cipher = Cipher.getInstance("SEED/CBC/PKCS5Padding", Provider.BRADEZO);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv_for_server));
        
        return cipher.doFinal(data);
    }
    
    /**
     * "gen" creates a 2048-bit RSA pair, and "enc" takes a Base64 PKCS#8 private key as its second
     * argument. Both encrypt the key and print it as a g4.keysign.privateKey line. They also load
     * it through setKey, which checks that it decrypts and parses, and then print the derived
     * public key JSON.
     */
    public static void main(String[] argv) throws Exception{
        if(argv.length < 1 ){
            usage();
            return;
        }
        if("gen".equals(argv[0])){
            SecureRandom random = new SecureRandom();
            KeyPairGenerator keypairGenerator = KeyPairGenerator.getInstance("RSA", Provider.BRADEZO);
            keypairGenerator.initialize(2048, random);
            
            KeyPair keypair = keypairGenerator.genKeyPair();
            
            byte[] encodedPrivateKey = keypair.getPrivate().getEncoded(); 
            encodedPrivateKey = encryptKey(encodedPrivateKey);
            String s64PrivateKey = Base64.toBase64String(encodedPrivateKey);

            KeySigner signer = new KeySigner();
            signer.setKey(s64PrivateKey);
            System.out.println("========== generate key ==========");
            System.out.println("[g4.keysign.privateKey = "+ s64PrivateKey+"]");
            System.out.println();
            System.out.println(signer.getPublicKey());
            System.out.println("==================================");
            
        } else if("enc".equals(argv[0])){
            if(argv.length < 2){
                usage();
                return;
            }
            byte[] encodedPrivateKey = Base64.decode(argv[1]);
            encodedPrivateKey = encryptKey(encodedPrivateKey);
            String s64PrivateKey = Base64.toBase64String(encodedPrivateKey);

            KeySigner signer = new KeySigner();
            signer.setKey(s64PrivateKey);
            System.out.println("========== encrypt key ==========");
            System.out.println("[g4.keysign.privateKey = "+ s64PrivateKey+"]");
            System.out.println();
            System.out.println(signer.getPublicKey());
            System.out.println("==================================");
            
        } else {
            usage();
            return;
        }

        
        
    }
    /**
     * Prints the accepted command forms. main() calls it when arguments are missing or unknown.
     */
    static void usage(){
        System.out.println("java ...KeySigner [gen|enc ${encodedPrivateKey}]");
    }
}
