/*
 * Appends text lines to daily log files named prefix_yyyyMMdd.log inside a given directory, and
 * builds formatted log lines for requests, responses and OCSP calls. writeLog passes to
 * writeLogV2. That method keeps one shared BufferedWriter and reopens it whenever the computed
 * file name differs from the last one, which happens on a change of day, directory or prefix.
 * Directories are created on first use and remembered in existLogDirs. When writing fails, the
 * message is printed to standard output instead.
 */
package com.bradezo.delfino.html5;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class Log {
	private static final String PATTERN = "yyyyMMdd";
	private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    private static final String VALUE_OCSP_BACKUP = "BACKUP";

	private static ArrayList<String> existLogDirs = new ArrayList<String>();
	private static BufferedWriter oneDayWriter = null;
	private static String oldFileName = null;

	/**
	 * Uses the default time zone at call time, so a new file name starts at local midnight.
	 */
	private static String getFileName(String logPrefix) {
		DateFormat dateFormat = new SimpleDateFormat(PATTERN);
		return (logPrefix + "_" + dateFormat.format(new Date()) + ".log");
	}
	public static void writeLog(String logDir, String logPrefix, String message) {
		/**
		 * 저장 중 Error 발생 한 경우 stdio 로그 남기고 종료.
		 */
		writeLogV2(logDir, logPrefix, message);
	}

	/**
	 * Opens, appends to and closes the file on every call, so no writer stays open between calls.
	 */
	public static void writeLogV1(String logDir, String logPrefix, String message) {
		FileWriter fw = null;
		String sLogPath = "";

		// Makes sure the directory path ends with a separator before the file name is appended.
		if (logDir.endsWith(File.separator)) {
			sLogPath += logDir;
		} else {
			sLogPath += logDir + File.separator;
		}

		File dir = new File(sLogPath);

		// log파일이 저장될 Directory 확인
		if (!dir.exists()) {
			try {
				dir.mkdirs();
			} catch (Exception e) {
				System.out.println(message);
			}
		}

		sLogPath += getFileName(logPrefix);

		File file = new File(sLogPath);
		// 해당 log파일이 존재여부 확인
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				System.out.println(message);
			}
		}

		try {
			fw = new FileWriter(file, true);
			fw.write(message + LINE_SEPARATOR);
			fw.flush();
		} catch (IOException e) {
			System.out.println(message);

		} finally {
			try {
				if (fw != null) fw.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Static and synchronized, so all calls are serialized on the Log class. Alternating between
	 * two prefixes or directories closes and reopens the writer on each call, because only one
	 * file stays open.
	 */
	public static synchronized void writeLogV2(String logDir, String logPrefix, String message) {
		//존재하는 폴더 목록에 추가
		synchronized (existLogDirs) {
			// Existence is checked only the first time each logDir string is seen. Later calls
			// skip the filesystem check.
			if (!existLogDirs.contains(logDir)) {
				File dir = new File(logDir);
				if (!dir.exists()) {
					try {
						dir.mkdirs();
					} catch (Exception e) {
						e.printStackTrace();
						System.out.println(message);
						return;
					}
				}

				existLogDirs.add(logDir);
			}
		}

		String fileName = new File(logDir, getFileName(logPrefix)).getPath();

		if (oneDayWriter == null || !fileName.equals(oldFileName)) {
			// The old writer is closed only after the new one opens. If opening fails, the
			// previous writer and oldFileName remain in place and the message goes to standard
			// output.
			BufferedWriter fw_old = oneDayWriter;
			try {
				File f = new File(fileName);
				oneDayWriter = new BufferedWriter(new FileWriter(f, true));
			} catch (IOException e) {
				e.printStackTrace();
				System.out.println(message);
				return;
			}
			oldFileName = fileName;

			if (fw_old != null) {
				try {
					fw_old.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		try {
			synchronized (oneDayWriter) {
				oneDayWriter.write(message + LINE_SEPARATOR);
				oneDayWriter.flush();
			}
		} catch (IOException e) {
			System.out.println(message);
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Format arguments in order: time, delfinoMessage (with null turned into ""), message.
	 */
	public static String getRequestLoggingMessage(String patternTime, String patternFormat, String delfinoMessage, String message){
        
        SimpleDateFormat sdf = new SimpleDateFormat(patternTime, Locale.getDefault());
        String nowDateTime = sdf.format(new Date());
        if(delfinoMessage == null) delfinoMessage = "";
        
        return String.format(patternFormat, nowDateTime, delfinoMessage, message);
    }
	
	//Request Standard
	public static String getRequestLoggingMessage(String patternTime, String patternFormat, String msgId, X509Certificate certificate, String message){
	    
	    SimpleDateFormat sdf = new SimpleDateFormat(patternTime, Locale.getDefault());
	    String nowDateTime = sdf.format(new Date());
	    
	    if(msgId == null) msgId = "";

	    // BigInteger hex drops leading zeros. The padding below restores whole bytes: a serial of
	    // 0x0ABC gives "abc", which becomes "0abc".
	    String serialNumber = certificate.getSerialNumber().toString(16);
	    String dnString = certificate.getSubjectDN().getName();
	    
	    if(serialNumber.length() % 2 == 1){
		    serialNumber = "0" + serialNumber;
	    }
	    
	    // Format arguments in order: time, msgId, serial hex, subject DN, message.
	    return String.format(patternFormat, nowDateTime, msgId, serialNumber, dnString, message);
	}
	
	/**
	 * The same layout as the certificate overload, with the serial and DN supplied by the caller.
	 * The serial is padded to an even length in the same way.
	 */
	public static String getRequestLoggingMessage(String patternTime, String patternFormat, String msgId, String loginPersonSerialNumber, String loginPersonDnString, String message){
	    
	    SimpleDateFormat sdf = new SimpleDateFormat(patternTime, Locale.getDefault());
	    String nowDateTime = sdf.format(new Date());
	    
	    if(msgId == null) msgId = "";
	    
	    if(loginPersonSerialNumber.length() % 2 == 1){
	    	loginPersonSerialNumber = "0" + loginPersonSerialNumber;
	    }
	    
	    return String.format(patternFormat, nowDateTime, msgId, loginPersonSerialNumber, loginPersonDnString, message);
	}
	
	//Response
	public static String getResponseLoggingMessage(String patternTime, String patternFormat, String msgId, String loginPersonSerialNumber, String loginPersonDnString, String message){
	    
	    SimpleDateFormat sdf = new SimpleDateFormat(patternTime, Locale.getDefault());
	    String nowDateTime = sdf.format(new Date());
	    
	    if(loginPersonSerialNumber.length() % 2 == 1){
	    	loginPersonSerialNumber = "0" + loginPersonSerialNumber;
	    }
	    
	    return String.format(patternFormat, nowDateTime, msgId, loginPersonSerialNumber, loginPersonDnString, message);
	}
	
	/**
	 * Format arguments in order: time, msgId, uuid, "BACKUP" or "" for the backup server, serial
	 * hex, subject DN, message.
	 */
	public static String getOcspRequestLoggingMessage(String pTime, String pFormat, String msgId, String uuid, boolean isBackupServer, X509Certificate certificate, String message) { 
		SimpleDateFormat sdf = new SimpleDateFormat(pTime, Locale.getDefault());
	    String nowDateTime = sdf.format(new Date());
	    if (msgId == null) msgId = "";
	    
	    String serialNumber = certificate.getSerialNumber().toString(16);
	    String dnString = certificate.getSubjectDN().getName();
	    if(serialNumber.length() % 2 == 1){
		    serialNumber = "0" + serialNumber;
	    }
	    
	    String backup = isBackupServer ? VALUE_OCSP_BACKUP : "";
 		
 	    return String.format(pFormat, nowDateTime, msgId, uuid, backup, serialNumber, dnString, message);
	}

	/**
	 * The same seven-argument order as the OCSP request form, with the serial and DN supplied by
	 * the caller.
	 */
	public static String getOcspResponseLoggingMessage(String pTime, String pFormat, String msgId, String uuid, boolean isBackupServer, String loginPersonSerialNumber, String loginPersonDnString, String message){
	    
		SimpleDateFormat sdf = new SimpleDateFormat(pTime, Locale.getDefault());
	    String nowDateTime = sdf.format(new Date());
	    
	    if(loginPersonSerialNumber.length() % 2 == 1){
	    	loginPersonSerialNumber = "0" + loginPersonSerialNumber;
	    }
	    String backup = isBackupServer ? VALUE_OCSP_BACKUP : "";
	    
	    return String.format(pFormat, nowDateTime, msgId, uuid, backup, loginPersonSerialNumber, loginPersonDnString, message);
	}
	
}
