/*
 * Routes each servlet request by its service parameter. The targets are on-screen keyboard
 * rendering, encrypted storage-secret, certificate-transfer and key-signing handlers, a TCP relay
 * to allowed CMP endpoints, a version string and a public key. setConfig must run before any
 * request: it stores the ServletContext, rethrows any failure from creating the shared handlers,
 * and reads the properties, most of which are required. All state is static and shared by every
 * request. Per-user channel objects live in the HTTP session, and CMP connections are kept in a
 * map keyed by session id and client handle.
 */
package com.bradezo.delfino.html5;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import com.bradezo.delfino.html5.v2.BFAttackCheckerConfig;
import com.bradezo.delfino.html5.v2.StorageSecretV2;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class Service {
	public final static String BUILD_VERSION = "2.2.2";
	public final static String BUILD_DATE = "2021-02-04 16:25:04";
	public final static String BUILD_REVISION = "${svnversion}";

	/**
	 * Error codes placed in the JSON error bodies: the 1000 range is for CMP relay failures, and
	 * the 2000 range below is for failures reading a JSON request body.
	 */
	public static int ERROR_CMP_ConnectException = 1001;
	public static int ERROR_CMP_IOException = 1002;
	public static int ERROR_CMP_NoneCmpTcp = 1003;

	public static int ERROR_JSON_IOException = 2001;
	public static int ERROR_JSON_ParseException = 2002;

	private static String loggingDir = null;
	private final static String LogFileNamePrefix = "delfino-g4";
	/**
	 * Compared against 1, 2 and 3 by the isLogging checks; the default 0 suppresses every writeLog
	 * call.
	 */
	private static int loggingLevel = 0;
	/**
	 * When false, the 'one' command creates no session and builds a new DelfinoOneSC for each
	 * request instead of reusing one.
	 */
	private static boolean useSession = true;


	private static CmpTcpMap cmpTcpMap;
	/**
	 * Replaced wholesale by setConfig; a connection is allowed only if the exact string host + ":"
	 * + port is present, which is why list items are trimmed when read.
	 */
	static Set<String> cmpCAs; // host:port the cmp service may connect to (g4.cmpCA)
	private static StorageSecret storageSecret;
	private static CertTransfer certTransfer;
	private static StorageSecretV2 storageSecretV2;
	private static KeySigner keySigner;

	/**
	 * Keeps any Throwable from the static initializer so class loading still succeeds and
	 * setConfig can report it as the cause.
	 */
	private static Throwable clinitException;

	static {
		// Handlers are created once and shared by all requests; if one constructor throws, the
		// fields after it stay null.
		try {
			cmpTcpMap = new CmpTcpMap();
			storageSecret = new StorageSecret();
			certTransfer = new CertTransfer();
			storageSecretV2 = new StorageSecretV2();
			keySigner = new KeySigner();
		} catch (Throwable e) {
			e.printStackTrace();
			clinitException = e;
		}
	}

	/**
	 * Also stores the context used by the one-argument service overload, before the initialization
	 * check, so the field is set even when that check throws. A missing required key throws
	 * RuntimeException and skips every later step.
	 */
	public static void setConfig(Properties config, ServletContext servletContext) {
		/* ServletContext save */
		Service.servletContext = servletContext;

		/* static init */
		if (clinitException != null)
			throw new RuntimeException("Service.<clinit> error", clinitException);

		/* DelfinoSC, DelfinoOneSC */
		DelfinoSC.privateKey = getConfigString(config, "g4.sc.privateKey");

		/* CMP */
		cmpCAs = new HashSet<String>(Arrays.asList(getConfigStringArray(config, "g4.cmpCA")));

		/* CertTransfer */
		String[] certTransferDataServiceURL = getConfigStringArray(config, "g4.certTransferDataServiceURL");
		setCertTransferDataServiceUR(certTransferDataServiceURL);

		/* StorageSecret */
		loadStorageSecret(getConfigInputStream(config, "g4.storageSecret", servletContext));
		// All four deny-rule values are required integers; a missing key or a value such as '10s'
		// throws.
		setStorageSecretDenyRule(getConfigInt(config, "g4.storageSecretDenyRule.checkTimeSec"),
				getConfigInt(config, "g4.storageSecretDenyRule.thresholdRequestCount"),
				getConfigInt(config, "g4.storageSecretDenyRule.denyingTimeSec"),
				getConfigInt(config, "g4.storageSecretDenyRule.clearTimeSec"));
		
		/* StorageSecretV2 */
		loadStorageSecretV2(getConfigInputStream(config, "g4.storageSecret", servletContext));		
		// A fresh stream for the same g4.storageSecret location was given to the V2 loader above;
		// these brute-force limits are also required integers.
		BFAttackCheckerConfig bfConf = new BFAttackCheckerConfig();
		bfConf.setAllowIntervalTimeSec(getConfigInt(config, "g4.storageSecret.bfa.allowIntervalTimeSec"));
		bfConf.setAllowCountInDay(getConfigInt(config, "g4.storageSecret.bfa.allowCountInDay"));
		bfConf.setLockTimeSec(getConfigInt(config, "g4.storageSecret.bfa.lockTimeSec"));
		StorageSecretV2.setConfig(bfConf);

		/* SKeyboard */
		try {
			// Keyboard settings are optional: an absent property is skipped, and any failure is
			// printed without stopping configuration.
			String keyboardLogoPath = config.getProperty("g4.keyboardLogo");
			if (keyboardLogoPath != null)
				SKeyboard.setKeyboardLogo(keyboardLogoPath, servletContext);

			String keyboardPath = config.getProperty("g4.keyboard");
			if (keyboardPath != null)
				SKeyboard.setKeyImageDir(keyboardPath);
		} catch (Exception e) {
			e.printStackTrace();
		}

		/* KeySigner */
		try {
			// Unlike keyboard errors, a key that fails to load aborts setConfig; an absent key is
			// skipped.
			String key = config.getProperty("g4.keysign.privateKey");
			if (key != null)
				keySigner.setKey(key);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("KeySigner.setKey error", e);
		}
	}

	public static void setUseSession(boolean useSession) {
		Service.useSession = useSession;
	}

	public static void setStorageSecretDenyRule(int checkTimeSec, int thresholdRequestCount, int denyingTimeSec,
			int clearTimeSec) {
		StorageSecret.setDenyRule(checkTimeSec, thresholdRequestCount, denyingTimeSec, clearTimeSec);
	}

	/**
	 * Loader exceptions are printed and swallowed, so a bad secret source does not stop setConfig;
	 * the V2 loader below behaves the same way.
	 */
	public static void loadStorageSecret(InputStream in) {
		try {
			StorageSecret.loadSecret(in);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void loadStorageSecretV2(InputStream in) {
		try {
			StorageSecretV2.loadSecret(in);
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}	

	public static void setCertTransferDataServiceUR(String[] certTransferDataServiceURL) {
		CertTransfer.setCertTransferDataServiceURL(certTransferDataServiceURL);
	}

	/**
	 * Central lookup for required properties: a null value throws a RuntimeException that names
	 * the key.
	 */
	private static String getConfigString(Properties config, String key) {
		String value = config.getProperty(key);
		if (value == null)
			throw new RuntimeException(key + " not set");
		return value;
	}

	/**
	 * Example: '30' gives 30, while ' 30' or 'abc' throw a RuntimeException naming the key,
	 * because parseInt does not trim.
	 */
	private static int getConfigInt(Properties config, String key) {
		String value = getConfigString(config, key);
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			throw new RuntimeException(key + " invalid");
		}
	}

	/**
	 * Splits on commas and trims each item, so 'h1:829, h2:829' gives 'h1:829' and 'h2:829'.
	 */
	private static String[] getConfigStringArray(Properties config, String key) {
		String value = getConfigString(config, key);
		String[] array = value.split(",");
		for (int i = 0; i < array.length; i++)
			array[i] = array[i].trim();
		return array;
	}

	/**
	 * A 'file:' prefix opens the rest as a filesystem path; anything else is resolved as a
	 * web-application resource. A missing file or resource becomes a RuntimeException naming the
	 * key.
	 */
	private static InputStream getConfigInputStream(Properties config, String key, ServletContext servletContext) {
		String value = getConfigString(config, key);
		try {
			if (value.startsWith("file:")) {
				return new FileInputStream(value.substring("file:".length()));
			} else {
				InputStream in = servletContext.getResourceAsStream(value);
				if (in == null)
					throw new RuntimeException(key + " invalid");
				return in;
			}
		} catch (FileNotFoundException e) {
			throw new RuntimeException(key + " invalid");
		}
	}

	/*
	 * ----------------------------------------------------------------- CMP
	 * ----------------------------------------------------------------
	 */
	private static String serviceCmp(HttpServletRequest req) throws UnknownHostException, IOException {
		// Relays one CMP message over a TCP connection kept per session and handle. Type 21 opens
		// a new connection if the target is allowed, -1 only closes, and 19 sends a final message
		// and then closes. Other types reuse the stored connection. The session created here
		// supplies the map key.
		HttpSession session = req.getSession();

		String data = req.getParameter("data");
		String type = req.getParameter("type");
		String caName = req.getParameter("caName");
		String caHost = req.getParameter("caHost");
		String caPortStr = req.getParameter("caPort");
		String handle = req.getParameter("handle");

		/* caHost */
		String host = caHost;

		/* caPort */
		int port = 0;
		// Without caPort the port stays 0, so a type 21 request passes the allow-list only if
		// 'host:0' is listed.
		if (caPortStr != null) {
			port = Integer.parseInt(caPortStr);
		}

		/* return */
		String rdata = "";

		// Example: session id ABC and handle 7 give the key 'ABC-7'; a missing handle gives
		// 'ABC-null'.
		String id = session.getId() + "-" + handle;

		if (isLoggingInfo())
			writeLog("[serviceCmp] type=[" + type + "] handle=[" + handle + "] id=[" + id + "] cmpTcpMap.size:"
					+ cmpTcpMap.size());
		if (isLoggingDebug())
			writeLog("[serviceCmp] cmpTcpMap:" + cmpTcpMap.info());

		CmpTcp cmpTcp = null;
		try {
			// Returns at once; the finally block skips type -1, so the closed connection is not
			// added back.
			if ("-1".equals(type)) { // connection 종료
				cmpTcp = cmpTcpMap.get(id);
				if (cmpTcp != null)
					cmpTcp.close();
				cmpTcpMap.remove(id);
				if (isLoggingDebug())
					writeLog("[serviceCmp] remove CmpTcp:" + id + ":" + cmpTcp);
				return rdata;
			}

			if ("21".equals(type)) {
				// Checked before any socket is opened; caHost h1 with caPort 829 must appear in
				// the list exactly as 'h1:829'.
				if (!cmpCAs.contains(host + ":" + port))
					throw new ConnectException("not in g4.cmpCA: " + host + ":" + port);
				cmpTcp = new CmpTcp(host, port);
				if (isLoggingDebug())
					writeLog("[serviceCmp] new CmpTcp:" + cmpTcp);
			} else {
				// An unknown or already removed id yields null, which produces the none-CmpTcp
				// error instead of an exception.
				cmpTcp = cmpTcpMap.get(id);
				if (isLoggingDebug())
					writeLog("[serviceCmp] get CmpTcp:" + id + ":" + cmpTcp);
			}

			if (cmpTcp != null) {
				cmpTcp.send(data);
				rdata = cmpTcp.recv();
			} else {
				if (isLoggingError())
					writeLog("[serviceCmp] not found CmpTcp id:" + id);
				rdata = "{\"error\": {\"code\":" + ERROR_CMP_NoneCmpTcp + ", \"message\": \"none CmpTcp\"}}";
			}
		} catch (ConnectException e) {
			// Catching ConnectException before IOException is required because it is a subclass;
			// it also reports the allow-list rejection above.
			if (isLoggingError())
				writeLog("[serviceCmp] ConnectException:" + e);
			rdata = "{\"error\": {\"code\":" + ERROR_CMP_ConnectException + ", \"message\": \"connection fail ("
					+ caHost + ":" + caPortStr + ")\"}}";
		} catch (IOException e) {
			if (isLoggingError())
				writeLog("[serviceCmp] IOException:" + e);
			rdata = "{\"error\": {\"code\":" + ERROR_CMP_IOException + ", \"message\": \"network io error\"}}";
		} finally {
			// Runs after both success and failure: type 19 closes and drops the connection, and
			// other types store it under id so the next request with this session and handle finds
			// it.
			if (!"-1".equals(type)) {
				if ("19".equals(type)) { // connection 종료
					if (cmpTcp != null)
						cmpTcp.close();
					cmpTcpMap.remove(id);
					if (isLoggingDebug())
						writeLog("[serviceCmp] remove CmpTcp:" + id + ":" + cmpTcp);
				} else if (cmpTcp != null) {
					cmpTcpMap.add(id, cmpTcp);
					if (isLoggingDebug())
						writeLog("[serviceCmp] add CmpTcp:" + id + ":" + cmpTcp);
				}
			}
		}

		// Ensures the caller always receives a string even if recv produced null.
		if (rdata == null)
			rdata = "";

		return rdata;
	}

	/* Logging Method */
	private static void writeLog(String log) {
		Log.writeLog(getLoggingDir(), LogFileNamePrefix, log);
	}

	/**
	 * Levels are cumulative, so debug (3) also enables info and error output.
	 */
	private static boolean isLoggingError() {
		return (loggingLevel >= 1);
	}

	private static boolean isLoggingInfo() {
		return (loggingLevel >= 2);
	}

	private static boolean isLoggingDebug() {
		return (loggingLevel >= 3);
	}

	/*
	 * parameter loggingLevel: 0: none, 1: error, 2: info, 3: debug
	 */
	public static void setLoggingLevel(int level) {
		loggingLevel = level;
	}

	public static String getLoggingDir() {
		return loggingDir;
	}

	public static void setLoggingDir(String loggingDir) {
		Service.loggingDir = loggingDir;
	}

	/*
	 * ----------------------------------------------------------------- service
	 * ------------------------------------------------------------------------
	 */
	private static String serviceStorageSecretOrTransferCertOrSignKey(HttpServletRequest req, String service) {
		// 'init' stores a new DelfinoSC in the session, and 'data' decrypts with it and routes to
		// storage-secret or transfer-cert. 'one' uses a DelfinoOneSC that needs no prior init and
		// can also reach storage-secret-v2 and sign-key.
		JSONObject rMessage;
		String command = req.getParameter("cmd");
		String data = req.getParameter("data");

		String contentType = req.getContentType();
		// A JSON body overrides the form parameters; data may be a nested object, which is
		// re-serialized to text, or a string; any other type becomes null.
		if (contentType != null && contentType.startsWith("application/json")) { // cmd and data from JSON body
			try {
				JSONObject jo = (JSONObject) (new JSONParser()).parse(req.getReader());

				command = (String) jo.get("cmd");
				Object o = jo.get("data");
				if (o instanceof JSONObject)
					data = ((JSONObject) o).toJSONString();
				else if (o instanceof String)
					data = (String) o;
				else
					data = null;
			} catch (IOException e) {
				e.printStackTrace();
				return toErrorJSONObject(ERROR_JSON_IOException, e.getMessage());
			} catch (ParseException e) {
				e.printStackTrace();
				return toErrorJSONObject(ERROR_JSON_ParseException, e.getMessage());
			}
		}

		try {
			// The DelfinoSC is kept under 'delfinosc' so later 'data' calls in the same session
			// can use it.
			if ("init".equals(command)) {
				HttpSession session = req.getSession();
				DelfinoSC sc = new DelfinoSC();
				String result = sc.init(data);
				session.setAttribute("delfinosc", sc);
				return result;
			} else if ("data".equals(command)) {
				HttpSession session = req.getSession();
				DelfinoSC sc = (DelfinoSC) session.getAttribute("delfinosc");
				// A 'data' call before 'init' in this session returns the not-inited error instead
				// of failing.
				if (sc == null)
					return DelfinoSC.Error_Not_Inited;
				rMessage = sc.decrypt(data);

				JSONObject returnMessage = null;
				if ("storage-secret".equals(service)) {
					returnMessage = storageSecret.process(rMessage);
				} else if ("transfer-cert".equals(service)) {
					returnMessage = certTransfer.process(rMessage);
				} else {
					// Services this command does not handle, such as storage-secret-v2, get an
					// empty JSON object, which is still encrypted.
					returnMessage = new JSONObject();
				}
				return sc.encrypt(returnMessage);
			} else if ("one".equals(command)) {
				HttpSession session = null;
				// With sessions off, none is created, so the channel state lasts only for this
				// request.
				if (useSession)
					session = req.getSession();
				DelfinoOneSC sc = null;
				if (session != null)
					sc = (DelfinoOneSC) session.getAttribute("delfinoonesc");
				if (sc == null)
					sc = new DelfinoOneSC();

				rMessage = sc.decrypt(data);

				// Stored only after a successful decrypt; if decrypt throws, a newly built object
				// is not saved.
				if (session != null)
					session.setAttribute("delfinoonesc", sc);

				JSONObject returnMessage = null;
				if ("storage-secret".equals(service)) {
					returnMessage = storageSecret.process(rMessage);
				} else if ("storage-secret-v2".equals(service)) {
					returnMessage = storageSecretV2.process(rMessage);
				} else if ("transfer-cert".equals(service)) {
					returnMessage = certTransfer.process(rMessage);
				} else if ("sign-key".equals(service)) {
					returnMessage = keySigner.process(rMessage);
				} else {
					returnMessage = new JSONObject();
				}

				return sc.encrypt(returnMessage);
			}
			// Reached for a missing or unrecognized cmd.
			return DelfinoSC.Error_Invalid_Cmd;
		} catch (DelfinoSCException e) {
			// Channel errors are returned to the client as the exception's own JSON instead of
			// being thrown.
			e.printStackTrace();
			return e.toJSONString();
		}
	}

	private static String serviceSkeyboard(HttpServletRequest req, ServletContext servletContext)
			throws IOException, GeneralSecurityException {
		// A missing, empty or non-numeric width stays 0 and is passed on; only a parse failure is
		// printed.
		String type = req.getParameter("type");
		String nonce = req.getParameter("nonce");
		String widthStr = req.getParameter("width");
		int width = 0;
		if (widthStr != null && widthStr.isEmpty() == false) {
			try {
				width = Integer.parseInt(widthStr);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		String style = req.getParameter("style");

		return SKeyboard.getKeyboard(type, nonce, width, style, servletContext);
	}

	/**
	 * Builds an object with an 'error' member holding 'code' and 'message', the same keys
	 * serviceCmp writes by hand.
	 */
	private static String toErrorJSONObject(int code, String message) {
		JSONObject errorObject = new JSONObject();
		errorObject.put("code", code);
		errorObject.put("message", message);

		JSONObject rootObject = new JSONObject();
		rootObject.put("error", errorObject);

		return rootObject.toJSONString();
	}
	
	/**
	 * Set by setConfig and read only by the one-argument service overload.
	 */
	private static ServletContext servletContext;

	public static String service(HttpServletRequest req, ServletContext servletContext)
			throws IOException, GeneralSecurityException {
		// Checks run in a fixed order; an absent or unknown service returns an empty string
		// instead of an error.
		String service = req.getParameter("service");

		if ("skeyboard".equals(service))
			return serviceSkeyboard(req, servletContext);

		if ("storage-secret".equals(service) || "storage-secret-v2".equals(service) || "transfer-cert".equals(service) || "sign-key".equals(service))
			return serviceStorageSecretOrTransferCertOrSignKey(req, service);

		if ("cmp".equals(service))
			return serviceCmp(req);

		if ("version".equals(service)) {
			return "VERSION: " + BUILD_VERSION + "<br/>" + "REVISION: " + BUILD_REVISION + "<br/>" + "DATE: "
					+ BUILD_DATE;
		}

		if ("publicKey".equals(service))
			return keySigner.getPublicKey().toJSONString();

		return "";
	}

	public static String service(HttpServletRequest req) throws IOException, GeneralSecurityException {
		// setConfig is the only place that assigns this field, so calling this overload before it
		// fails fast.
		if(servletContext == null) {
			throw new IllegalStateException("servletContext is null. Call 'setConfig'");
		}
		return service(req, servletContext);
	}
}
