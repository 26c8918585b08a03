/*
 * Builds the JSON answer to a secure keyboard request: the caller's nonce is echoed, and the type
 * picks a generator whose lower, upper and, for some types, special and selected-key layouts are
 * added as nested JSON. The static setters configure the generators' shared key image folder and
 * logo, and are meant to run before any keyboard is built.
 */
package com.bradezo.delfino.html5;

import org.json.simple.JSONAware;
import org.json.simple.JSONObject;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletContext;

/**
 * service=skeyboard: type 별 보안 키보드를 만든다.
 */
public class SKeyboard {
	static final int INVALID_TYPE = -1;

	public static void setKeyImageDir(String dir) {
		PcSKeyboardGenerator.setKeyImageDir(dir);
		TabletSKeyboardGeneratorX2.setKeyImageDir(dir);
	}

	/**
	 * Each generator gets its own stream from getResource, because an InputStream can be read
	 * through only once.
	 */
	public static void setKeyboardLogo(String path, ServletContext servletContext) throws IOException {
		PcSKeyboardGenerator.setKeyboardLogo(getResource(path, servletContext));
		MobileSKeyboardGenerator.setKeyboardLogo(getResource(path, servletContext));
		TabletSKeyboardGenerator.setKeyboardLogo(getResource(path, servletContext));
	}

	private static InputStream getResource(String path, ServletContext servletContext) throws IOException {
		InputStream is = servletContext.getResourceAsStream(path);
		if (is == null)
			throw new IOException("keyboard logo not found:" + path);
		return is;
	}

	// 생성기가 만든 JSON 문자열을 그대로 넣는다.
	private static JSONAware json(final String json) {
		// Wrapping the string as JSONAware makes JSONObject emit it verbatim as nested JSON
		// instead of quoting it as a string value.
		return new JSONAware() {
			public String toJSONString() {
				return json;
			}
		};
	}

	/**
	 * width is used only by the mobile type; tablet-x2 calls static methods, so no generator
	 * instance or servletContext is involved there.
	 */
	public static String getKeyboard(String type, String nonce, int width, String style,
			ServletContext servletContext) throws IOException {
		JSONObject res = new JSONObject();
		res.put("nonce", nonce);
		if ("pc".equals(type)) {
			PcSKeyboardGenerator generator = new PcSKeyboardGenerator(style, servletContext);
			res.put("lower", json(generator.createLowerKeyboard()));
			res.put("upper", json(generator.createUpperKeyboard()));
		} else if ("mobile".equals(type)) {
			MobileSKeyboardGenerator generator = new MobileSKeyboardGenerator(width, style, servletContext);
			res.put("lower", json(generator.createLowerKeyboard()));
			res.put("upper", json(generator.createUpperKeyboard()));
			res.put("special", json(generator.createSpecialKeyboard()));
			res.put("selectedKey", json(generator.createSelectedKey()));
		} else if ("tablet".equals(type)) {
			TabletSKeyboardGenerator generator = new TabletSKeyboardGenerator(style, servletContext);
			res.put("lower", json(generator.createLowerKeyboard()));
			res.put("upper", json(generator.createUpperKeyboard()));
			res.put("special", json(generator.createSpecialKeyboard()));
		} else if ("tablet-x2".equals(type)) {
			res.put("lower", json(TabletSKeyboardGeneratorX2.createLowerKeyboard()));
			res.put("upper", json(TabletSKeyboardGeneratorX2.createUpperKeyboard()));
			res.put("special", json(TabletSKeyboardGeneratorX2.createSpecialKeyboard()));
		} else {
			// An unknown or null type replaces the whole object, so the error response carries
			// code -1 and no nonce.
			res = DelfinoSC.toErrorJSONObject(INVALID_TYPE, "invalid skeyboard type:" + type);
		}
		return res.toJSONString();
	}
}
