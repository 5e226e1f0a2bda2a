package com.telnedor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * Makes key stores as the README does (keytool) and starts the programs in a child JVM, as a user
 * starts them.
 */
public class TestSupport {

	public static final String STORE_PASSWORD = "secreto";

	// The README's $ENOTIF: the code's fixed server names reach the stand-ins, whose certificate is trusted
	public static final List<String> ENOTIF = Arrays.asList("-Djdk.net.hosts.file=" + System.getProperty("jdk.net.hosts.file"),
			"-Djavax.net.ssl.trustStore=" + System.getProperty("javax.net.ssl.trustStore"));

	/**
	 * A PKCS#12 store with unencrypted certificates, as detectCertificateStores lists them.
	 */
	public static File makeStore(File file, String nif, boolean qualified) throws Exception {
		List<String> args = new ArrayList<String>(Arrays.asList("-J-Dkeystore.pkcs12.certProtectionAlgorithm=NONE",
				"-J-Dkeystore.pkcs12.macAlgorithm=NONE", "-storetype", "PKCS12", "-storepass", STORE_PASSWORD));
		if (qualified) {
			args.add("-ext");
			args.add("1.3.6.1.5.5.7.1.3=3000");
		}
		keytool(file, "CN=FIRMANTE " + nif + ", SERIALNUMBER=" + nif + ", C=ES", args);
		return file;
	}

	public static void keytool(File store, String dname, List<String> options) throws Exception {
		store.getParentFile().mkdirs();
		List<String> command = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
				"-genkeypair", "-keystore", store.getPath(), "-alias", "firma", "-keyalg", "RSA", "-keysize", "2048",
				"-sigalg", "SHA1withRSA", "-validity", "365", "-dname", dname));
		command.addAll(options);
		if (new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(new File(store.getPath() + ".log")).start().waitFor() != 0) {
			throw new IOException("keytool: " + FileUtils.readFileToString(new File(store.getPath() + ".log"), "UTF-8"));
		}
	}

	/**
	 * Runs a main class with the test class path, in dir, with dir/home as the user's home. Its
	 * output goes to dir/out.txt.
	 */
	public static int run(File dir, List<String> jvmOptions, String mainClass, String... args) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), "-Djava.awt.headless=true", "-Duser.home=" + new File(dir, "home").getAbsolutePath()));
		command.addAll(jvmOptions);
		command.add(mainClass);
		command.addAll(Arrays.asList(args));
		return new ProcessBuilder(command).directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "out.txt")).start().waitFor();
	}

	public static File copyResource(String name, File dir) throws IOException {
		File file = new File(dir, name);
		FileUtils.copyURLToFile(TestSupport.class.getResource("/" + name), file);
		return file;
	}

	public static String read(File file) throws IOException {
		return FileUtils.readFileToString(file, "UTF-8");
	}
}
