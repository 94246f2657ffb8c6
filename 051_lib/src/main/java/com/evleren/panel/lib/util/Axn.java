package com.evleren.panel.lib.util;

import java.io.File;
import java.io.FileFilter;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.jar.JarFile;

public class Axn 
{
	private static String keyStoreName;
	private static String keyStorePassword;
	private static String certAlias;
	private static String certLoadFailureMessage;
	private static String certVerifyFailureMessage;
	private static String certVerifyFailureSuffix;
	private static String bypassProperty;

	private static X509Certificate[] certificate = new X509Certificate[1];

	static 
	{
		try 
		{
			keyStoreName = new String(Xvrks.decode(""));
			keyStorePassword = new String(Xvrks.decode(""));
			certAlias = new String(Xvrks.decode(""));
			certLoadFailureMessage = new String(Xvrks.decode(""));
			certVerifyFailureMessage = new String(Xvrks.decode(""));
			certVerifyFailureSuffix = new String(Xvrks.decode(""));
			bypassProperty = new String(Xvrks.decode(""));

			KeyStore keyStore = Utilities.loadKeyStore(keyStoreName, keyStorePassword, Axn.class);

			Certificate cert = keyStore.getCertificate(certAlias);

			if(cert == null)
			{
				throw new SecurityException();
			}

			certificate[0] = (X509Certificate) cert;
		}
		catch(Exception e)
		{
			System.err.println(certLoadFailureMessage);
			System.exit(1);
		}
	}

	public static void soneoq(String modulesPath)
	{
		// Verification is skipped only when the bypass property is set to true
		if(System.getProperty(bypassProperty) == null || !Boolean.parseBoolean(System.getProperty(bypassProperty)))
		{
			try
			{
				File modulesDir = new File(modulesPath);
	
				File [] serverFiles = modulesDir.listFiles(new ServerJarFilter());
	
				JarFile util = new JarFile(serverFiles[0]);
	
				Bxpjc.verify(util, certificate);
			}
			catch(Exception e)
			{
				System.err.println(certVerifyFailureMessage + "server" + certVerifyFailureSuffix);
				System.exit(1);
			}
		}
	}

	private static class ServerJarFilter implements FileFilter
	{
		@Override
		public boolean accept(File file)
		{
			return file.getName().endsWith("Server.jar");
		}
	}
}
