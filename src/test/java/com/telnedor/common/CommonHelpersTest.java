/*
 * Checks three helpers. ErrorCode writes OK and ERROR status files next to a given file, escaping
 * the text it writes. PropertiesUtils reads values from the Pruebas.properties bundle and from the
 * default bundle, and resolves relative paths against a base path. LoggingUtils hands out loggers
 * that write to files. The third test changes PropertiesUtils' external base path, which is
 * static, and sets it back to null afterwards.
 */
package com.telnedor.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telnedor.businesscrypto.common.ErrorCode;
import com.telnedor.common.logging.LoggingUtils;
import com.telnedor.common.properties.PropertiesUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.RegexFileFilter;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CommonHelpersTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void statusFilesNameTheFileAndEscapeTheirText() throws Exception {
		File invoice = tmp.newFile("factura.xml");

		// The status file goes into the invoice's folder, named after it without its extension:
		// factura.xml gives factura_status.xml.
		ErrorCode.writeOkStatusMessage("id-1", invoice, 1, "enlace");
		assertEquals("<OK><id>id-1</id><linked>enlace</linked></OK>", FileUtils.readFileToString(new File(tmp.getRoot(), "factura_status.xml"), "UTF-8"));

		// Each write replaces the previous status. Both DESCRIPTION and DATA are escaped: "<"
		// becomes "&lt;", "&" becomes "&amp;".
		ErrorCode.writeErrorStatusMessage("Error <grave>", invoice, "a & b", 1);
		assertEquals("<ERROR><DESCRIPTION>Error &lt;grave&gt;</DESCRIPTION><DATA>a &amp; b</DATA></ERROR>", FileUtils.readFileToString(new File(tmp.getRoot(), "factura_status.xml"), "UTF-8"));

		// For an exception, DATA starts with its toString(), the class name, ": " and the message.
		// Only the start is checked, since more may follow.
		ErrorCode.writeErrorStatusMessage("Fallo", invoice, new IOException("disco lleno"), 1);
		assertTrue(FileUtils.readFileToString(new File(tmp.getRoot(), "factura_status.xml"), "UTF-8").startsWith("<ERROR><DESCRIPTION>Fallo</DESCRIPTION><DATA>java.io.IOException: disco lleno"));
	}

	@Test
	public void anExtBundleOverridesTheBaseOneAndPathsResolveAgainstBasePath() {
		assertEquals("extendido", PropertiesUtils.getStringProp("nombre", "Pruebas.properties"));
		assertEquals(42, PropertiesUtils.getIntProp("numero", "Pruebas.properties"));
		// The relative value "datos/facturas" is joined to the base "/opt/telnedor". The expected
		// value is built with File, so the separator fits the platform.
		assertEquals(new File("/opt/telnedor", "datos/facturas").getPath(), PropertiesUtils.getAbsolutePathProperty("carpeta", "Pruebas.properties"));
		// An absolute path comes back unchanged.
		assertEquals("/tmp/absoluta", PropertiesUtils.getAbsolutePath("/tmp/absoluta"));
		// The one-argument form reads the default bundle.
		assertEquals("http://localhost:8081/delegate/sign", PropertiesUtils.getStringProp("delegate"));
	}

	@Test
	public void theConfiguredLoggerWritesToItsFileAndADiscriminatingOneToAFileForTheRun() throws Exception {
		Logger logger = LoggingUtils.getLogger();
		assertEquals("telnedor", logger.getName());
		assertTrue(logger.getHandlers()[0] instanceof FileHandler);

		PropertiesUtils.setExternalBasePath(tmp.getRoot().getPath());
		LoggingUtils.getLogger("pruebas").severe("mensaje de prueba");
		PropertiesUtils.setExternalBasePath(null);

		// The cast picks the FilenameFilter overload of listFiles, since RegexFileFilter
		// implements both filter interfaces. The name must be "pruebas.", eight digits, a hyphen,
		// six digits and ".log".
		File[] logs = tmp.getRoot().listFiles((FilenameFilter) new RegexFileFilter("pruebas\\.\\d{8}-\\d{6}\\.log"));
		assertEquals(1, logs.length);
		assertTrue(FileUtils.readFileToString(logs[0], "UTF-8").contains("mensaje de prueba"));
	}
}
