/*
 * Asks the contract service whether a password belongs to a representative: the representative's
 * id and the URL-encoded password go as query parameters to checkPassword.do, and the answer is
 * true only when the reply body is exactly "<OK/>".
 */
package com.telnedor.businesscrypto.signer.legalize.delegate;

import com.telnedor.businesscrypto.signer.legalize.representante.Representante;
import com.telnedor.common.GenericBase;
import com.telnedor.common.logging.LoggingUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.commons.io.IOUtils;

public class PasswordChecker extends GenericBase {
		
	public PasswordChecker() {
	}
	
	public boolean checkPassword(Representante rep, char[] password) throws IOException {
		String baseUrl = getStringProp("contract") + 
				"/checkPassword.do?ID=" + rep.getId();
		URL url = new URL(baseUrl + "&PASSWORD=" + URLEncoder.encode(new String(password), "ISO-8859-1"));
		// The password is masked so it never reaches the log
		LoggingUtils.getLogger().finest("Going to check password with URL: "+baseUrl+"&PASSWORD=****");				
		
		HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
		httpConn.connect();
		
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		IOUtils.copy(httpConn.getInputStream(), bOut);
		// Trimming lets surrounding whitespace, such as a trailing newline, still match; any other
		// body, empty included, gives false.
		String response = bOut.toString().trim();
		LoggingUtils.getLogger().finer("The password check returned: "+ response);
		return "<OK/>".equals(response);		
	}

}
