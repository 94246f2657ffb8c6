/*
 * Tests Bxpjc.verify against real jars built once for the whole class in a temporary folder. One
 * is an unsigned jar with a manifest and one class entry; the other is a copy signed with the
 * JDK's jarsigner by a freshly generated key. A second key in the same keystore supplies a
 * certificate that signed nothing, for the untrusted case.
 */
package com.evleren.panel.lib.util;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BxpjcTest
{
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static File unsigned;
	private static File signed;
	private static X509Certificate signer;
	private static X509Certificate other;

	@BeforeClass
	public static void setUp() throws Exception
	{
		unsigned = tmp.newFile("Server.jar");
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
		// The manifest is written, so the unsigned jar passes the manifest check and fails only on
		// its unsigned entry.
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(unsigned), manifest))
		{
			out.putNextEntry(new JarEntry("a/B.class"));
			out.write(new byte[] { 1, 2, 3 });
		}
		File keystore = new File(tmp.getRoot(), "test.jks");
		signer = newCert(keystore, "signer");
		other = newCert(keystore, "other");
		signed = new File(tmp.getRoot(), "signed.jar");
		run(tool("jarsigner"), "-keystore", keystore.getPath(), "-storepass", "secret12", "-signedjar", signed.getPath(), unsigned.getPath(), "signer");
	}

	private static X509Certificate newCert(File keystore, String alias) throws Exception
	{
		// Each call adds a self-signed RSA key pair to the same keystore, which the first call
		// creates. Loading it as PKCS12 relies on keytool's default store type.
		run(tool("keytool"), "-genkeypair", "-keystore", keystore.getPath(), "-storepass", "secret12", "-keypass", "secret12", "-alias", alias, "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=" + alias, "-validity", "2");
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keystore))
		{
			ks.load(in, "secret12".toCharArray());
		}
		return (X509Certificate) ks.getCertificate(alias);
	}

	private static String tool(String name)
	{
		// Tools are taken from the bin directory of the running Java home.
		return System.getProperty("java.home") + File.separator + "bin" + File.separator + name;
	}

	private static void run(String... command) throws Exception
	{
		// inheritIO shows the tool's output in the test log, and any non-zero exit aborts setup.
		Process p = new ProcessBuilder(command).inheritIO().start();
		if (p.waitFor() != 0)
		{
			throw new IllegalStateException("Failed: " + String.join(" ", command));
		}
	}

	@Test
	public void acceptsJarSignedByTrustedCert() throws Exception
	{
		try (JarFile jar = new JarFile(signed))
		{
			// verify scans every trusted certificate, so the signer need not come first.
			Bxpjc.verify(jar, new X509Certificate[] { other, signer });
		}
	}

	@Test
	public void rejectsUnsignedJar() throws Exception
	{
		try (JarFile jar = new JarFile(unsigned))
		{
			Bxpjc.verify(jar, new X509Certificate[] { signer });
			// fail throws an AssertionError, which the SecurityException catch does not swallow.
			fail("unsigned jar accepted");
		}
		catch (SecurityException expected)
		{
		}
	}

	@Test
	public void rejectsJarSignedByAnotherCert() throws Exception
	{
		try (JarFile jar = new JarFile(signed))
		{
			Bxpjc.verify(jar, new X509Certificate[] { other });
			fail("jar signed by an untrusted cert accepted");
		}
		catch (SecurityException expected)
		{
		}
	}
}
