/*
 * At startup, loads a properties file, passes it to Service.setConfig, then applies logging and
 * session settings from the servlet init parameters. Every request is handed to Service.service,
 * and its string result is written to the response.
 */
package com.bradezo.delfino.html5;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.security.GeneralSecurityException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ServiceServlet extends HttpServlet {
	private static final long serialVersionUID = -4902630575102640448L;

  @Override
	public void init() throws ServletException {
		// delfinoConfigLocation accepts 'file:' for a filesystem path, 'classpath:' (stripped,
		// then resolved as a web resource) or a plain resource path; it defaults to the
		// WEB-INF/lib properties file.
		Properties config = new Properties();
		String delfinoConfigPath = getInitParameter("delfinoConfigLocation");
		if(delfinoConfigPath == null) {
			delfinoConfigPath = "/WEB-INF/lib/delfino.properties";			
		} 
		InputStream in = null;
		try {
			if(delfinoConfigPath.startsWith("file:"))
				in = new FileInputStream(delfinoConfigPath.substring("file:".length()));
			else {
				String path = delfinoConfigPath;				
				if(path.startsWith("classpath:"))
					path = path.substring("classpath:".length());				
				in = getServletContext().getResourceAsStream(path);
				
				
			}
			// A missing resource yields a null stream, and load then throws; every exception in
			// this block becomes a not-found RuntimeException that fails servlet initialization.
			config.load(in);
			
			DateFormat loggerTimeFormat = new SimpleDateFormat("[yyyy/MM/dd HH:mm:ss]");
			System.out.println("##############################################################################");
			System.out.println("### Delfino-G4(delfino4html.jsp) load " + loggerTimeFormat.format(new Date()));
			System.out.println("### storageSecret[" + config.getProperty("g4.storageSecret") + "]");
			System.out.println("##############################################################################");
		} catch (Exception e) {
			throw new RuntimeException("delfino.properties not found");
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException e) { }
		}
		
		Service.setConfig(config, getServletContext());
		
		try {
			// A missing or non-numeric loggingLevel is printed and leaves the level at its current
			// value.
			String loggingLevel = getInitParameter("loggingLevel");
			Service.setLoggingLevel(Integer.parseInt(loggingLevel));
		} catch (Exception e) {
			e.printStackTrace();
		}		
		String loggingDir = getInitParameter("loggingDir");
		Service.setLoggingDir(loggingDir);
		
		try {
			// parseBoolean returns true only for 'true' in any case, so sessions are turned off
			// when the parameter is absent or has any other value.
			String useSession = getInitParameter("useSession");
			Service.setUseSession(Boolean.parseBoolean(useSession));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// IOException passes through to the container, while security failures are wrapped in
		// ServletException.
		PrintWriter out = resp.getWriter();
		
		try {
			String data = Service.service(req, getServletContext());
			out.write(data);
		} catch (GeneralSecurityException e) {
			throw new ServletException("GeneralSecurityException", e);
		}
	}

}
