/*
 * Checks how InstallerPackage instances order in a TreeSet, and that the constructor refuses a
 * version string it cannot parse.
 */
package com.evleren.panel.client.desktop.resource.servlet;

import static org.junit.Assert.assertEquals;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;

public class InstallerPackageTest {

	@Test
	public void newestVersionSortsFirstAndFinalLeadsItsVersion() {
		TreeSet<InstallerPackage> packages = new TreeSet<>();
		// The input is shuffled. The expected order puts 1.10.0 above 1.3.0, so parts compare as
		// numbers, and ranks FINAL above snapshots of the same version, with higher snapshot
		// numbers first.
		for (String version : new String[] { "1.2.3", "1.3.0-SNAPSHOT.7", "1.3.0-FINAL", "1.3.0-SNAPSHOT.9", "1.10.0" }) {
			packages.add(new InstallerPackage(Paths.get(version), version));
		}
		List<String> order = new ArrayList<>();
		packages.forEach(p -> order.add(p.getVersion()));
		assertEquals("[1.10.0, 1.3.0-FINAL, 1.3.0-SNAPSHOT.9, 1.3.0-SNAPSHOT.7, 1.2.3]", order.toString());
	}

	@Test(expected = IllegalArgumentException.class)
	public void malformedVersionIsRefused() {
		new InstallerPackage(Paths.get("x"), "latest");
	}
}
