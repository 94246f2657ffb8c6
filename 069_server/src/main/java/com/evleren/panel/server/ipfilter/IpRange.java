/*
 * Holds one address, or a network written as address/prefix, and tests whether another address
 * string falls inside it. Both sides are resolved through InetAddress, and addresses of different
 * families never match.
 */
package com.evleren.panel.server.ipfilter;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

public final class IpRange {

	private final InetAddress network;

	private final int prefixLength;

	public IpRange(String range) {
		String addressPart;
		if ( range.indexOf('/') > 0 ) {
			String[] parts = range.split("/");
			addressPart = parts[0];
			prefixLength = Integer.parseInt(parts[1]);
		} else {
			addressPart = range;
			// -1 means no prefix was given, so matches falls back to exact equality.
			prefixLength = -1;
		}
		network = resolveAddress(addressPart);
	}

	public final boolean matches(String addressString) {
		InetAddress tested = resolveAddress(addressString);

		if ( ! network.getClass().equals(tested.getClass()) ) {
			// Can't compare IPv4 to IPv6
			return false;
		} else if ( prefixLength < 0 ) {
			// no range, simple equality check
			return tested.equals(network);
		} else {
			byte[] testedAddress = tested.getAddress();
			byte[] networkAddress = network.getAddress();

			// The mask covers only the prefix bytes: whole bytes are 255 and a partial last byte
			// keeps its top bits. For /20 the remainder is 4, and (1<<4)-1 = 15 shifted left by 4
			// gives the mask 255,255,240.
			int remainder = prefixLength % 8;
			byte[] mask = new byte[prefixLength / 8 + (remainder == 0 ? 0: 1 )];
			Arrays.fill(mask, 0, remainder == 0 ? mask.length : mask.length - 1, (byte)255);
			if ( remainder != 0 ) {
				int bitmask = (1 << remainder) - 1;
				bitmask = bitmask << (8-remainder);
				mask[mask.length -1] = (byte)bitmask;
			}

			// Compare the masked prefix bytes of both addresses
			for ( int i = 0; i < mask.length; i++ ) {
				if ( ( testedAddress[i] & mask[i] ) != ( networkAddress[i] & mask[i] ) ) {
					return false;
				}
			}
		}

		// A prefix of 0 also lands here, because its mask is empty.
		return true;
	}

	private static InetAddress resolveAddress(String addressString) {
		try {
			return InetAddress.getByName(addressString);
		} catch (UnknownHostException uhex) {
			throw new IllegalArgumentException("Failed to parse address" + addressString, uhex);
		}
	}



}
