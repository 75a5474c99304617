package com.lordara.pkix.cmp.client.util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.security.KeyStore;

public class KeyStoreUtil {

  /**
   * Relative name, so the default key store file is resolved against the process working
   * directory.
   */
  private static final String ksFileName = "ks_cmp";
  private static BufferedReader stdin =
          new BufferedReader(new InputStreamReader(System.in));

  /**
   * Get input data from command line.
   *
   * @param msg
   *            prompt message.
   * @return One line input data of command line.
   * @exception Exception
   *                return if it is fail to get data.
   */
  public static String input(String msg) throws Exception {
    System.out.print(msg + ": ");
    // Returns null when standard input is at end of stream, which makes callers fail on
    // toCharArray.
    return stdin.readLine();
  }

  /**
   * KeyStore file to be loaded as default KeyStore file.
   *
   * @param ks
   *            KeyStore object.
   * @exception Exception
   *                return if it is fail to load a KeyStore File.
   */
  public static void init(KeyStore ks) throws Exception {
    // A null password makes the three-argument overload prompt on the console.
    init(ks, ksFileName, null);
  }

  /**
   * KeyStore file to be loaded as required file.
   *
   * @param ks
   *            KeyStore object.
   * @param path
   *            KeyStore file path.
   * @param pass
   *            KeyStore password, or null to prompt for it.
   * @exception Exception
   *                return if it is fail to load a KeyStore File.
   */
  public static void init(KeyStore ks, String path, char[] pass)
          throws Exception {

    try {
      File ksFile = new File(path);
      FileInputStream ksFis = null;
      // A missing file leaves the stream null, and KeyStore.load with a null stream creates an
      // empty key store instead of failing.
      if(ksFile.exists())
        ksFis = new FileInputStream(ksFile);

      char[] ksPass ;
      if(pass == null)
       ksPass = input("keystore pass").toCharArray();
      else
       ksPass = pass;

      ks.load(ksFis, ksPass);
     // The stream is closed only on success; if load throws, the file handle stays open.
     if (ksFis != null) ksFis.close();

    }catch (Exception e) {
      throw e;
    }
  }

  /**
   * KeyStore file to be saved as default KeyStore file.
   *
   * @param ks
   *            KeyStore object.
   * @exception Exception
   *                return if it is fail to store a KeyStore File.
   */
  public static void store(KeyStore ks) throws Exception {
    store(ks, ksFileName, null);
  }

  /**
   * KeyStore file to be saved as required file.
   *
   * @param ks
   *            KeyStore object.
   * @param path
   *            KeyStore file path.
   * @param pass
   *            KeyStore password, or null to prompt for it.
   * @exception Exception
   *                return if it is fail to store a KeyStore File.
   */
  public static void store(KeyStore ks, String path, char[] pass)
          throws Exception {
    try {
      // The key store is written to memory first, so a failed prompt or store leaves the file
      // as it was.
      ByteArrayOutputStream ksBos = new ByteArrayOutputStream();

      char[] ksPass ;
      if(pass == null)
       ksPass = input("keystore pass").toCharArray();
      else
       ksPass = pass;

      ks.store(ksBos, ksPass);
      try (FileOutputStream ksFos = new FileOutputStream(path)) {
        ksBos.writeTo(ksFos);
      }
      // Clears only the local parameter; the caller's key store object is unaffected.
      ks = null;
      
    }catch (Exception e) {
      throw e;
    }

  }

}
