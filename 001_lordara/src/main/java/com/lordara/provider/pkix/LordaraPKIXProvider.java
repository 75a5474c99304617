/*
 * A JCA provider named LordaraPKIX that maps three Mac algorithm names to implementation classes
 * and, when constructed, loads OID names from PKIXOIDS.properties through this class.
 * addAsProvider appends a new instance after the installed providers.
 */
package com.lordara.provider.pkix;

import com.lordara.asn1.OIDDictionary;

import java.security.Provider;
import java.security.Security;

/*
 *  JCE provider for PKIX
 */
public final class LordaraPKIXProvider extends Provider
{
  public static String info = "LORDARA PKIX Provider for CMP/OCSP/TSP";

  public static void addAsProvider()
  {
    Security.addProvider(new LordaraPKIXProvider());
  }

  public LordaraPKIXProvider()
  {
    super("LordaraPKIX", 1.0, info);

    try
    {
      // For className based class loading
      Class cls;
      // The Class object is looked up once and kept in cachedClass for later instances.
      if( (cls = cachedClass) == null )
      {
        try
        {
          cls = Class.forName("com.lordara.provider.pkix.LordaraPKIXProvider");
        }
        catch( ClassNotFoundException e )
        {
          throw new NoClassDefFoundError(e.getMessage());
        }
        cachedClass = cls;
      }
      // A failure while loading the dictionary is ignored, so the Mac entries are still put.
      OIDDictionary.loadDictionary(cls, "PKIXOIDS.properties");
    }
    catch( Exception e )
    {
    }

    // MAC Algorithms
    put("Mac.PasswordBasedMac",
        "com.lordara.provider.pkix.mac.PasswordBasedMac");

    // For ETRI PKI
    put("Mac.PasswordBasedMacETRI",
        "com.lordara.provider.pkix.mac.PasswordBasedMacETRI");

    put("Mac.DHBasedMac",
        "com.lordara.provider.pkix.mac.DHBasedMac");
  }
  static Class cachedClass;
}
