/*
 * Writes the DER encoding of a PKIMessage to a file, but only when the system property
 * CMPCLIENT_DUMP equals "yes"; otherwise the call does nothing. The file goes under
 * CMPCLIENT_DUMP_DIR when that property is set, and is otherwise resolved against the working
 * directory.
 */
package com.lordara.pkix.cmp.client.util;

import com.lordara.asn1.DEREncoder;
import com.lordara.pkix.cmp.PKIMessage;

import java.io.File;
import java.io.FileOutputStream;

public class PKIMessageDump {

  public static void dumpFile(PKIMessage msg, String fileName) throws Exception {

    if (System.getProperty("CMPCLIENT_DUMP") != null &&
            System.getProperty("CMPCLIENT_DUMP").equals("yes")) {
      DEREncoder enc = new DEREncoder();
      msg.encode(enc);

      File file = null;

      String dumpDir = System.getProperty("CMPCLIENT_DUMP_DIR");
      if (dumpDir == null) {
        file = new File(fileName);
      } else {
        file = new File(dumpDir, fileName);
      }

      // An existing file of that name is deleted first, so each dump replaces the earlier one.
      if (file.exists()) {
        file.delete();
      }
      FileOutputStream fos = new FileOutputStream(file);

      fos.write(msg.getEncoded());
      fos.flush();

      fos.close();
    }
  }
}
