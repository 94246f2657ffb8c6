/*
 * Exercises Utilities helpers on disk and in memory, plus BidirectionalMap's one-to-one rule.
 * TemporaryFolder gives each test its own directory.
 */
package com.evleren.panel.lib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilitiesTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writesDefaultConfigOnlyWhenAbsent() throws Exception
	{
		// The conf/agent directories do not exist yet, so the call must create them. The leading
		// slash finds default.xml at the classpath root.
		File file = new File(tmp.getRoot(), "conf/agent/default.xml");
		Utilities.checkAndWriteDefaultConfig(UtilitiesTest.class, file, "/default.xml");
		assertEquals("<Configuration/>", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim());

		Files.write(file.toPath(), "changed".getBytes(StandardCharsets.UTF_8));
		Utilities.checkAndWriteDefaultConfig(UtilitiesTest.class, file, "/default.xml");
		assertEquals("changed", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
	}

	/**
	 * loadKeyStore reports a resource it cannot find with FileNotFoundException, which is an
	 * IOException.
	 */
	@Test(expected = java.io.IOException.class)
	public void keystoreWithoutDecodedNameFailsToLoad() throws Exception
	{
		Utilities.loadKeyStore(new String(Xvrks.decode("")), "", Utilities.class);
	}

	@Test
	public void escapedMaskMatchesLiterally()
	{
		// Dots, brackets and the plus get backslashes while # is left alone, so ## can become a
		// lazy group afterwards. recX fails because the dot is now literal.
		String regex = Utilities.escapeRegexSpecialChars("rec.(a)+##.wav").replace("##", "(.+?)");
		assertTrue(Pattern.matches(regex, "rec.(a)+123.wav"));
		assertFalse(Pattern.matches(regex, "recX(a)+123.wav"));
	}

	@Test
	public void hashesAndNumbers()
	{
		assertEquals("5d41402abc4b2a76b9719d911017c592", Utilities.md5HashString("hello"));
		assertEquals("aaf4c61ddcc5e8a2dabede0f3b482cd9aea9434d", Utilities.sha1HashString("hello"));
		assertTrue(Utilities.isNumeric("0123"));
		assertFalse(Utilities.isNumeric("-1"));
		// The pattern needs at least one digit and allows no sign, so "-1" and empty text both
		// fail.
		assertFalse(Utilities.isNumeric(""));
	}

	@Test
	public void storedPasswordIsSaltedAndLegacySha1StillMatches()
	{
		String first = Utilities.hashPassword("secret");
		String second = Utilities.hashPassword("secret");
		// Each hash draws a new random salt, so two hashes of one password differ yet both verify.
		assertFalse(first.equals(second));
		assertTrue(Utilities.passwordMatches("secret", first));
		assertTrue(Utilities.passwordMatches("secret", second.toLowerCase()));
		assertFalse(Utilities.passwordMatches("Secret", first));
		// A plain SHA-1 hex has no $ parts, so passwordMatches falls back to comparing it with
		// sha1HashString.
		assertTrue(Utilities.passwordMatches("secret", Utilities.sha1HashString("secret")));
	}

	@Test
	public void bidirectionalMapKeepsPairsOneToOne()
	{
		BidirectionalMap<String, String> map = new BidirectionalMap<String, String>();
		map.put("a", "1");
		// Pairing b with 1 drops the earlier pair a=1.
		map.put("b", "1");
		assertEquals(null, map.getValue("a"));
		assertEquals("b", map.getKey("1"));
		assertEquals("b", map.removeByValue("1"));
		assertFalse(map.containsKey("b"));
	}
}
