/*
 * Identifies a machine by its MAC addresses, OS name and host name, plus a composite MD5 hash of
 * all three computed once in the constructor. generateSystemID gathers the local values: it walks
 * every network interface and its sub-interfaces, keeps non-loopback six-byte hardware addresses
 * as colon-separated uppercase hex, and sorts them so the array order does not depend on
 * enumeration order. The hash covers the MACs concatenated in array order followed by OS and host
 * name, so the same values in another order give a different composite id.
 */
package com.evleren.panel.lib.license.model;

import com.evleren.panel.lib.util.Utilities;

import java.io.Serializable;
import java.math.BigInteger;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;

public class SystemId implements Serializable
{
  private String compositeId;
  private String[] macs;
  private String os;
  private String hostname;
  
  private static final long serialVersionUID = 1L;
  
  public SystemId(String[] macs, String os, String hostname) throws NoSuchAlgorithmException
  {
    this.macs = macs;
    this.os = os;
    this.hostname = hostname;
    
    // Joins with no separators: MACs "A" and "B", OS "X" and host "Y" hash the string "ABXY". A
    // null OS or host becomes the text "null", and a null array throws NullPointerException in
    // implode.
    this.compositeId = hashString(implode(macs) + os + hostname);
  }
  
  /**
   * Throws when no usable MAC is found; os.name is the JVM's operating system name property.
   */
  public static SystemId generateSystemID() throws Exception
  {
    return new SystemId(getMacAddresses(), System.getProperty("os.name"), Utilities.getLocalHostName());
  }
  
  public String getCompositeId()
  {
    return compositeId;
  }

  /**
   * Returns the internal array itself, not a copy.
   */
  public String[] getMacs()
  {
    return macs;
  }
  
  public String getOs()
  {
    return os;
  }
  
  public String getHostname()
  {
    return hostname;
  }

  private static String[] getMacAddresses() throws Exception
  {    
    ArrayList<String> macList = new ArrayList<String>();
    
    // Enumerate all available network interfaces
    for (Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces(); e.hasMoreElements();)
    {    
      NetworkInterface ni = e.nextElement();
      
      // Interface
      String mac = null;
      if ((mac = getMacFromNetworkInterface(ni)) != null)
      {
        macList.add(mac);
      }
      
      // Iterate through all the sub-interfaces
      for (Enumeration<NetworkInterface> subInterfaces = ni.getSubInterfaces(); subInterfaces.hasMoreElements();)
      {
        NetworkInterface subInterface = subInterfaces.nextElement();
        
        if ((mac = getMacFromNetworkInterface(subInterface)) != null)
        {
          macList.add(mac);
        }      
      }    
    }
    
    if (macList.isEmpty()) throw new Exception("No initialization information found");
    
    // Sort the values
    Collections.sort(macList);
    
    // Sorted as strings; with fixed-width uppercase hex this matches byte order.
    return macList.toArray(new String[macList.size()]);
  }
  
  private static String getMacFromNetworkInterface(NetworkInterface ni) throws Exception
  {
    String macAddrString = "";
    
    // Interfaces without a hardware address return null and are skipped.
    byte[] mac = ni.getHardwareAddress();
    
    if (mac != null)
    {
      // Loopback interfaces are excluded only after a hardware address has been found.
      if (ni.isLoopback()) return null;
     
      for (int j = 0; j < mac.length; j ++)
      {            
        // Each byte becomes two uppercase hex digits; %X formats a byte unsigned, so -1 gives
        // "FF". Colons go between bytes, never after the last one.
        macAddrString += String.format("%02X%s", mac[j], (j < mac.length -1) ? ":" : "");
      }
      
      // Trim the string
      macAddrString = macAddrString.trim().toUpperCase();
      
      // Only a six-byte address gives 6 × 2 digits + 5 colons = 17 characters; longer ones, such
      // as eight-byte addresses at 23 characters, are dropped.
      return macAddrString.length() == 17 ? macAddrString : null;
    }
    
    return null;
  }
  
  private static String hashString(String value) throws NoSuchAlgorithmException
  {
    MessageDigest m = MessageDigest.getInstance("MD5");
    // Encodes with the platform default charset.
    byte[] data = value.getBytes();
    m.update(data, 0, data.length);
    // Signum 1 keeps the digest non-negative; %032X left-pads with zeros, so the result is always
    // 32 uppercase hex digits even when leading digest bytes are zero.
    BigInteger i = new BigInteger(1, m.digest());
    
    return String.format("%1$032X", i);
  }
  
  private static String implode(String[] values)
  {
    String value = "";
    for (String s : values)
    {
      value += s;
    }
    
    return value;
  }

  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((compositeId == null) ? 0 : compositeId.hashCode());
    result = prime * result + ((hostname == null) ? 0 : hostname.hashCode());
    result = prime * result + Arrays.hashCode(macs);
    result = prime * result + ((os == null) ? 0 : os.hashCode());
    return result;
  }

  /**
   * MAC arrays are compared element by element in order, so the same addresses in a different
   * order are unequal, and their compositeId differs too.
   */
  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    SystemId other = (SystemId) obj;
    if (compositeId == null)
    {
      if (other.compositeId != null)
        return false;
    }
    else if (!compositeId.equals(other.compositeId))
      return false;
    if (hostname == null)
    {
      if (other.hostname != null)
        return false;
    }
    else if (!hostname.equals(other.hostname))
      return false;
    if (!Arrays.equals(macs, other.macs))
      return false;
    if (os == null)
    {
      if (other.os != null)
        return false;
    }
    else if (!os.equals(other.os))
      return false;
    return true;
  }

  @Override
  public String toString()
  {
    return "SystemId [compositeId=" + compositeId + 
           ", macs=" + Arrays.toString(macs) + 
           ", os=" + os + 
           ", hostname=" + hostname + 
           "]";
  }
}
