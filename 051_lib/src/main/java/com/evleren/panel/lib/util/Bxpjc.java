package com.evleren.panel.lib.util;

import java.io.IOException;
import java.io.InputStream;
import java.security.CodeSigner;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Verifies that every class and resource of a jar is signed by one of the trusted certificates.
 */
public class Bxpjc
{
	/**
	 * @throws SecurityException if the jar has no manifest, an entry is unsigned, a signature does
	 *             not match its entry or no signer is trusted
	 */
	public static void verify(JarFile jarFile, X509Certificate[] trustedCertificates) throws IOException
	{
		if (trustedCertificates == null || trustedCertificates.length == 0)
		{
			throw new SecurityException("No trusted certificates");
		}
		if (jarFile.getManifest() == null)
		{
			throw new SecurityException("The jar is not signed");
		}

		byte[] buffer = new byte[8192];
		Enumeration<JarEntry> entries = jarFile.entries();
		while (entries.hasMoreElements())
		{
			JarEntry entry = entries.nextElement();
			// Reading the whole entry makes JarFile check its digest; a tampered entry throws here.
			try (InputStream is = jarFile.getInputStream(entry))
			{
				while (is.read(buffer) != -1)
				{
				}
			}

			if (entry.isDirectory() || entry.getName().toUpperCase().startsWith("META-INF/"))
			{
				continue;
			}

			CodeSigner[] signers = entry.getCodeSigners();
			if (signers == null)
			{
				throw new SecurityException("Unsigned entry " + entry.getName());
			}
			if (!isTrusted(signers, trustedCertificates))
			{
				throw new SecurityException("Entry " + entry.getName() + " is not signed by a trusted certificate");
			}
		}
	}

	private static boolean isTrusted(CodeSigner[] signers, X509Certificate[] trustedCertificates)
	{
		for (CodeSigner signer : signers)
		{
			for (Certificate cert : signer.getSignerCertPath().getCertificates())
			{
				for (X509Certificate trusted : trustedCertificates)
				{
					if (trusted != null && trusted.equals(cert))
					{
						return true;
					}
				}
			}
		}
		return false;
	}
}
