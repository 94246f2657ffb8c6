/*
 * Checks that the branding shipped on the class path loads: brand id 1, a positive release date, a
 * EULA, a version matching the instance's, and a logo stream that opens with the expected first
 * byte.
 */
package com.evleren.panel.branding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import org.junit.Test;

public class BrandingTest
{
	@Test
	public void loadsShippedBranding() throws Exception
	{
		assertEquals(1L, Branding.getBrandId());
		assertTrue(Branding.getReleaseDate() > 0);
		assertNotNull(Branding.getEula());
		assertEquals(Branding.getVersion(), Branding.getInstance().getVersion());
		try (InputStream logo = Branding.getLogoImageInputStream())
		{
			assertNotNull(logo);
			assertEquals(0x89, logo.read());
		}
	}
}
