/*
 * STAND-IN. The program hides some of its own strings and resources behind Xvrks.decode. This
 * replacement decodes nothing: it hands back the bytes it is given, unchanged. The checks that
 * rest on decoded values (keystores, certificate aliases, licence and jar signature checks) keep
 * running and, with nothing decoded, fail closed.
 */
package com.evleren.panel.lib.util;

import java.io.IOException;

public class Xvrks
{
	public static byte[] decode(String data) throws IOException
	{
		return data.getBytes("UTF-8");
	}

	public static byte[] decode(byte[] data) throws IOException
	{
		return data.clone();
	}
}
