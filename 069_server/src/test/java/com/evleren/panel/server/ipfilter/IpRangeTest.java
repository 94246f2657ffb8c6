/*
 * Tests how `IpRange` matches IPv4 addresses against a prefix, a single address and an IPv6
 * address.
 */
package com.evleren.panel.server.ipfilter;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IpRangeTest {

    @Test
    public void prefixComparesOnlyTheLeadingBits() {
        IpRange range = new IpRange("10.1.16.0/20");
        assertTrue(range.matches("10.1.31.255"));
        assertFalse(range.matches("10.1.32.0"));
        assertFalse(range.matches("10.1.15.255"));
    }

    @Test
    public void addressWithoutPrefixMatchesOnlyItself() {
        IpRange range = new IpRange("192.168.1.5");
        assertTrue(range.matches("192.168.1.5"));
        assertFalse(range.matches("192.168.1.4"));
    }

    @Test
    public void ipv6AddressNeverMatchesAnIpv4Range() {
        // A /0 range covers every IPv4 address, so a false result here can come only from the
        // address family.
        assertFalse(new IpRange("0.0.0.0/0").matches("::1"));
    }
}
