/*
 * Finds a key chain whose subject serial number matches nif and unlocks it through Swing dialogs.
 * findKey takes the first chain of a fixed store or, if that throws, scans the detected stores;
 * getPrivateKey repeats findKey behind a retry dialog until a chain appears or the user cancels.
 * The getPassword methods prompt in a modal PasswordDialog and test each password with
 * changePassword, which signals a wrong one with UnrecoverableKeyException.
 */
package com.telnedor.businesscrypto.common;

import com.telnedor.businesscrypto.common.ui.PasswordDialog;
import com.telnedor.common.properties.PropertiesUtils;
import com.tradise.crypto.CryptoServiceProvider;
import com.tradise.crypto.certificate.CertificateStoreService;
import com.tradise.crypto.certificate.data.PrivateKeyCertificateChain;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.security.UnrecoverableKeyException;

import javax.swing.JOptionPane;

public class CryptoUtils {

	public static PrivateKeyCertificateChain findKey(String nif) {
		PrivateKeyCertificateChain result = null;
		
		try {
			// The first chain of this fixed store is returned without comparing nif. Its password
			// is the claves.password setting. Any exception, including an empty store or no
			// setting, falls through to scanning the detected stores.
			CertificateStoreService certStoreExtra = CryptoServiceProvider.getCertificateStoreService(PropertiesUtils.getStringProp("claves.password"), "claves.ubr");			
			result = certStoreExtra.getPrivateKeyCertificateChains()[0];
		} catch (Exception ex) {
			// Buscamos en los almacenes de certificados detectados
			CertificateStoreService certStores[] = CryptoServiceProvider.detectCertificateStores();
			for (int i = 0; i < certStores.length; i++) {
				CertificateStoreService certStore = certStores[i];
				PrivateKeyCertificateChain privKeys[] = certStore.getPrivateKeyCertificateChains();
				for (int j = 0; j < privKeys.length; j++) {
					PrivateKeyCertificateChain privKey = privKeys[j];

					System.out.println("Buscamos *" + privKey.getSubjectSerialNumber() + "* con *" + nif + "*");
					// A chain matches only when its subject serial number equals nif and its main
					// certificate's signature algorithm OID equals this exact string, so a null
					// nif never matches.
					if (privKey.getSubjectSerialNumber().equals(nif) && privKey.getMainCertificate().getSigAlgOID().equals("1.2.840.113549.1.1.5")) {
						// A non-qualified match is kept but the scan goes on; a later qualified
						// match replaces it and returns at once, otherwise the last non-qualified
						// match found is returned, or null if none.
						result = privKey;
						if (result.isQualified()) return result; // Si es cualificado no nos conformamos con cualquiera
					}
				}
			}
		}
		
		return result;	
	}

	public static PrivateKeyCertificateChain getPrivateKey(String nif) {
		Object[] options = {"Reintentar", "Cancelar"};
		PrivateKeyCertificateChain privKey = findKey(nif);
		while (privKey == null) {
			int n = JOptionPane.showOptionDialog(null, 
					"Su certificado digital no está disponible, por favor conecte su dispositivo USB\n" +
							"y pulse el botón 'Reintentar'",
					"Certificado no disponible", 
					JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE,
					null, options, options[0]);    
			
			// CLOSED_OPTION is -1 and index 1 is 'Cancelar', so only 'Reintentar' (0) leads to
			// another search.
			if ((n == JOptionPane.CLOSED_OPTION) || (n == 1)) { // Cancelar
				return null;
			}
			privKey = findKey(nif);    
		}

		return privKey;
	}
	public static char[] getPassword(PrivateKeyCertificateChain privKey, char[] externalPassword) {
		if (externalPassword != null) {
			try {
				// Changing the password to itself works as a test: if it throws, the external
				// password is dropped and the user is asked instead.
				privKey.changePassword(externalPassword, externalPassword);
				return externalPassword;
			} catch (UnrecoverableKeyException ex) {
				// Continuamos y pedimos password
			}	
		}
		return getPassword(privKey);
	}
	public static char[] getPassword(PrivateKeyCertificateChain privKey) {
		char[] password = null;
		while (password == null) {
			password = showPasswordDialog(privKey.getSubjectCommonName());
			if (password == null) 
				return null;

			try {
				// A wrong password shows a warning and resets password to null so the loop prompts
				// again; a cancelled dialog leaves by returning null.
				privKey.changePassword(password, password);
			} catch (UnrecoverableKeyException ex) {
				password = null;
				JOptionPane.showMessageDialog(
						null,
						"La contraseña indicada no activa el certificado digital.",
						"Contraseña incorrecta",
						JOptionPane.WARNING_MESSAGE);
			}
		}
		
		return password;
	}
	public static char[] getPassword(String title) {
		char[] password = null;
		while (password == null) {	
			password = showPasswordDialog(title);
			if (password == null) 
				return null;
		}
		
		return password;
	}	
	
    private static char[] showPasswordDialog(String commonName) {
        PasswordDialog dlg = new PasswordDialog(commonName);
        dlg.setModal(true);
        dlg.pack();
        // Size is clamped to the screen before centring so the origin never goes negative: a
        // 300x150 dialog on a 1280x1024 screen lands at (490, 437).
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension frameSize = dlg.getSize();
        
        if (frameSize.height > screenSize.height) {
            frameSize.height = screenSize.height;
        }
        if (frameSize.width > screenSize.width) {
            frameSize.width = screenSize.width;
        }
        
        dlg.setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);
        dlg.setVisible(true);
        
        return dlg.getPassword();
    }
    

	
}
