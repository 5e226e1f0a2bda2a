/*
 * Writes a small XML status file next to a processed file, advancing the shared progress dialog
 * before each write. getStatusFile derives the status path, and the write methods overwrite it
 * with either an ERROR element carrying an escaped description and detail, or an OK element
 * carrying the escaped invoice id. Write failures are logged as warnings and not thrown. General
 * codes are non-negative and the SIGN_ codes negative.
 */
package com.telnedor.businesscrypto.common;

import com.telnedor.businesscrypto.common.ui.ProgressDialog;
import com.telnedor.common.logging.LoggingUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.logging.Level;

import org.apache.commons.lang.StringEscapeUtils;

public class ErrorCode {
	public static final int OK = 0;
	public static final int CANCEL = 1;
	public static final int INTERNAL_ERROR = 2;
	
	public static final int FORMAT_ERROR = 3;
	public static final int IO_ERROR = 4;
	public static final int PARAMS_ERROR = 6;
	
	public static final int SIGN_UNSIGNED_ERROR = -1;
	public static final int SIGN_REVOKED_ERROR = -2;
	public static final int SIGN_UNKNOWN_ERROR = -3;
	public static final int SIGN_EXPIRED_ERROR = -4;
	public static final int SIGN_OTHER_ERROR = -5;
	
	public static File getStatusFile(File file) {
		// Drops the last four characters, meant for an extension: 'invoice.xml' becomes
		// 'invoice_status.xml' in the same directory; a name shorter than four characters throws
		// StringIndexOutOfBoundsException, which the write methods do not catch.
		String newName = file.getName().substring(0, file.getName().length() - 4) + "_status.xml";  
		// A file with no parent gives a null parent, and the status file then resolves against the
		// working directory.
		File statusFile = new File(file.getParent(), newName);
		return statusFile;
	}
	public static void writeErrorStatusMessage(String descr, File file, Exception ex, int increase) {
		try {
			// Progress advances even when the status file then fails to open.
			ProgressDialog.increase(increase);
			File statusFile = getStatusFile(file);
			PrintWriter pWriter = new PrintWriter(statusFile);
			pWriter.write("<ERROR>");
			pWriter.write("<DESCRIPTION>" + StringEscapeUtils.escapeXml(descr) + "</DESCRIPTION>");
			pWriter.write("<DATA>");
			if (ex != null) {
				ByteArrayOutputStream bOut = new ByteArrayOutputStream();
				// The whole stack trace is captured as text and escaped into DATA; a null
				// exception leaves DATA empty.
				ex.printStackTrace(new PrintStream(bOut));
				pWriter.write(StringEscapeUtils.escapeXml(bOut.toString()));
			}
			pWriter.write("</DATA>");
			pWriter.write("</ERROR>");
			pWriter.close();
		} catch (IOException e) {
			LoggingUtils.getLogger().log(Level.WARNING, "Error escribiendo mensaje de error para fichero de metadatos", e);
		}
	}
	public static void writeErrorStatusMessage(String descr, File file, String data, int increase) {
		try {
			ProgressDialog.increase(increase);
			File statusFile = getStatusFile(file);
			PrintWriter pWriter = new PrintWriter(statusFile);
			pWriter.write("<ERROR>");
			pWriter.write("<DESCRIPTION>" + StringEscapeUtils.escapeXml(descr) + "</DESCRIPTION>");
			pWriter.write("<DATA>");
			pWriter.write(StringEscapeUtils.escapeXml(data));
			pWriter.write("</DATA>");
			pWriter.write("</ERROR>");
			pWriter.close();
		} catch (IOException e) {
			LoggingUtils.getLogger().log(Level.WARNING, "Error escribiendo mensaje de error para fichero de metadatos", e);
		}		
	}	
	public static void writeOkStatusMessage(String invoiceId, File file) {
		// Default progress step is 1, with no link information.
		writeOkStatusMessage(invoiceId, file, 1);
	}
	public static void writeOkStatusMessage(String invoiceId, File file, int increase) {
		writeOkStatusMessage(invoiceId, file, increase, null);
	}	
	public static void writeOkStatusMessage(String invoiceId, File file, int increase, String linkInfo) {
		try {
			ProgressDialog.increase(increase);
			File statusFile = getStatusFile(file);
			PrintWriter pWriter = new PrintWriter(statusFile);
			pWriter.write("<OK>");
			// Without linkInfo the result is <OK>id</OK>; with it,
			// <OK><id>id</id><linked>info</linked></OK>.
			if (linkInfo != null) pWriter.write("<id>");
			pWriter.write(StringEscapeUtils.escapeXml(invoiceId));
			if (linkInfo != null) pWriter.write("</id>");
			if (linkInfo != null) pWriter.write("<linked>" + StringEscapeUtils.escapeXml(linkInfo) + "</linked>");
			pWriter.write("</OK>");
			pWriter.close();
		} catch (IOException e) {
			LoggingUtils.getLogger().log(Level.WARNING, "Error escribiendo mensaje de éxito para fichero de metadatos", e);
		}
	}
}
