package com.evleren.panel.lib.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Static helpers shared by the whole program: default configuration files, keystores, hashes,
 * host names, file names and text checks.
 */
public class Utilities
{
	private static final String REGEX_SPECIAL_CHARS = "\\^$.|?*+()[]{}";

	private static final String[] FILE_SIZE_UNITS = { "B", "KB", "MB", "GB", "TB" };

	private static final int PASSWORD_HASH_ITERATIONS = 210000;

	/**
	 * Copies the resource at resourcePath, looked up through clazz, to file when file does not exist
	 * yet. Missing parent directories are created.
	 */
	public static void checkAndWriteDefaultConfig(Class<?> clazz, File file, String resourcePath) throws IOException
	{
		if (file.exists())
		{
			return;
		}
		try (InputStream is = clazz.getResourceAsStream(resourcePath))
		{
			if (is == null)
			{
				throw new FileNotFoundException("Default configuration " + resourcePath + " not found");
			}
			File parent = file.getAbsoluteFile().getParentFile();
			if (parent != null && !parent.isDirectory() && !parent.mkdirs())
			{
				throw new IOException("Failed to create directory " + parent);
			}
			Files.copy(is, file.toPath());
		}
	}

	/**
	 * Loads a JKS keystore from the resource named name beside clazz.
	 */
	public static KeyStore loadKeyStore(String name, String password, Class<?> clazz) throws IOException, GeneralSecurityException
	{
		return loadKeyStore("JKS", name, password, clazz);
	}

	/**
	 * Loads a JCEKS keystore, which can hold secret keys, from the resource named name beside clazz.
	 */
	public static KeyStore loadJCEKeyStore(String name, String password, Class<?> clazz) throws IOException, GeneralSecurityException
	{
		return loadKeyStore("JCEKS", name, password, clazz);
	}

	private static KeyStore loadKeyStore(String type, String name, String password, Class<?> clazz) throws IOException, GeneralSecurityException
	{
		try (InputStream is = clazz.getResourceAsStream(name))
		{
			if (is == null)
			{
				throw new FileNotFoundException("Keystore " + name + " not found");
			}
			KeyStore keyStore = KeyStore.getInstance(type);
			keyStore.load(is, password.toCharArray());
			return keyStore;
		}
	}

	public static KeyManager[] getKeyManagers(String keyStoreName, String keyStorePassword, String keyPassword, Class<?> clazz) throws IOException, GeneralSecurityException
	{
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		factory.init(loadKeyStore(keyStoreName, keyStorePassword, clazz), keyPassword.toCharArray());
		return factory.getKeyManagers();
	}

	public static TrustManager[] getTrustManagers(String trustStoreName, String trustStorePassword, Class<?> clazz) throws IOException, GeneralSecurityException
	{
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init(loadKeyStore(trustStoreName, trustStorePassword, clazz));
		return factory.getTrustManagers();
	}

	/** Lower case hex MD5 of the UTF-8 bytes of value. */
	public static String md5HashString(String value)
	{
		return toHex(digest("MD5").digest(value.getBytes(StandardCharsets.UTF_8)));
	}

	/** Lower case hex SHA-1 of the UTF-8 bytes of value. */
	public static String sha1HashString(String value)
	{
		return toHex(digest("SHA-1").digest(value.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * A salted PBKDF2 (HMAC-SHA256) hash of password to store: "pbkdf2$iterations$salt$hash", all lower
	 * case, the salt a random hex text whose bytes salt the hash.
	 */
	public static String hashPassword(String password)
	{
		byte[] random = new byte[16];
		new SecureRandom().nextBytes(random);
		String salt = toHex(random);
		return "pbkdf2$" + PASSWORD_HASH_ITERATIONS + "$" + salt + "$" + pbkdf2(password, salt, PASSWORD_HASH_ITERATIONS);
	}

	/** True when password matches stored, a value of hashPassword or a legacy unsalted sha1HashString. */
	public static boolean passwordMatches(String password, String stored)
	{
		String[] parts = stored.split("\\$");
		if (parts.length != 4 || !parts[0].equals("pbkdf2"))
		{
			return stored.equals(sha1HashString(password));
		}
		String hash = pbkdf2(password, parts[2], Integer.parseInt(parts[1]));
		return MessageDigest.isEqual(hash.getBytes(StandardCharsets.UTF_8), parts[3].getBytes(StandardCharsets.UTF_8));
	}

	private static String pbkdf2(String password, String salt, int iterations)
	{
		try
		{
			PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), iterations, 256);
			return toHex(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded());
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** Lower case hex MD5 of everything left in the stream; the stream is not closed. */
	public static String md5HashStream(InputStream is) throws IOException
	{
		MessageDigest md = digest("MD5");
		byte[] buffer = new byte[8192];
		int read;
		while ((read = is.read(buffer)) != -1)
		{
			md.update(buffer, 0, read);
		}
		return toHex(md.digest());
	}

	private static MessageDigest digest(String algorithm)
	{
		try
		{
			return MessageDigest.getInstance(algorithm);
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static String toHex(byte[] bytes)
	{
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes)
		{
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	/** True when value is one or more decimal digits. */
	public static boolean isNumeric(String value)
	{
		return value != null && value.matches("[0-9]+");
	}

	public static String getLocalHostName() throws UnknownHostException
	{
		return InetAddress.getLocalHost().getHostName();
	}

	public static String getLocalIp() throws UnknownHostException
	{
		return InetAddress.getLocalHost().getHostAddress();
	}

	public static String getSystemNewLine()
	{
		return System.getProperty("line.separator");
	}

	/** Whole percent of workDone in totalWork, 0 when there is no work. */
	public static int getPercentFromTotal(long workDone, long totalWork)
	{
		return totalWork <= 0 ? 0 : (int) (workDone * 100 / totalWork);
	}

	/** Size in the largest unit that keeps the number at least 1, e.g. "1.5 MB". */
	public static String getReadableFileSize(long size)
	{
		if (size < 1024)
		{
			return size + " B";
		}
		int unit = Math.min((int) (Math.log(size) / Math.log(1024)), FILE_SIZE_UNITS.length - 1);
		return String.format("%.1f %s", size / Math.pow(1024, unit), FILE_SIZE_UNITS[unit]);
	}

	/** Percent-encodes the characters of url that may not stand in a URL, such as spaces. */
	public static URL encodeURL(String url) throws IOException, URISyntaxException
	{
		URL parsed = new URL(url);
		return new URI(parsed.getProtocol(), parsed.getUserInfo(), parsed.getHost(), parsed.getPort(), parsed.getPath(), parsed.getQuery(), parsed.getRef()).toURL();
	}

	/** Puts a backslash before each character that has a meaning in a regular expression. */
	public static String escapeRegexSpecialChars(String value)
	{
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray())
		{
			if (REGEX_SPECIAL_CHARS.indexOf(c) != -1)
			{
				sb.append('\\');
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/** The file's name without its last extension: "/a/b.c.wav" gives "b.c". */
	public static String getFileNameWithoutExt(File file)
	{
		return stripExtension(file.getName());
	}

	public static String getFileNameWithoutExt(String path)
	{
		return getFileNameWithoutExt(new File(path));
	}

	/** The file's path without its last extension: "/a/b.c.wav" gives "/a/b.c". */
	public static String getFilePathWithoutExt(File file)
	{
		String parent = file.getParent();
		String name = getFileNameWithoutExt(file);
		return parent == null ? name : parent + File.separator + name;
	}

	private static String stripExtension(String name)
	{
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}

	/** True when file itself is a symbolic link (links among its parents do not count). */
	public static boolean isSymlink(File file) throws IOException
	{
		File parent = file.getParentFile();
		File canonicalParentChild = parent == null ? file : new File(parent.getCanonicalFile(), file.getName());
		return !canonicalParentChild.getCanonicalFile().equals(canonicalParentChild.getAbsoluteFile());
	}
}
