package com.lordara.pkix.cmp.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

/**
 * UTF-8 Encoded String Format.
 */
public final class UTF8String
{
  /**
   * Leading four-byte tag character that opens a language-tagged segment; the tag letters follow
   * it as further four-byte characters.
   */
  protected static final byte LANGUAGE_TAG[] = { -13, -96, -128, -127 };
  protected static final byte CANCEL_TAG[]   = { -13, -96, -127, -65 };
  protected static final byte TAG_CHAR[]     = { -13, -96 };
  protected static final int TAG_BASE = 0x8080;

  /**
   * The language tag, e.g. "en".
   */
  private String tag;
  /**
   * Cached encoded tag characters for faster encoding
   */
  private byte [] tCache;

  /**
   * UTF-8 bytes of the text without tags
   * @see #tag
   */
  private byte [] str;

  /**
   * Cache String bytes for faster encoding
   */
  private byte [] sCache;

  public UTF8String(byte[] str)
  {
    this(str, 0, str.length);
  }

  public UTF8String(byte str[], int offset, int len)
  {
    int k = 0;
    for(int i =offset;i<offset+len;){
      // Counts leading four-byte tag characters; any other byte pattern ends the tag run, so
      // untagged input leaves k at 0.
      if( str[i] == TAG_CHAR[0] &&
          str[i+1] == TAG_CHAR[1] &&
         (str[i+2]&0xE0) == 0x80 ){
        i = i+4;
        k++;
      }
      else
        break;
    }

    if( k != 0 )
    {
      // the first tag character is the language tag itself, the rest are the tag letters
      byte t[] = new byte[k-1];
      int tg;
      for( int i=1;i<k;i++)
      {
        // Takes the six payload bits of each of the last two bytes of the tag character to
        // recover one tag letter byte.
        tg = (str[offset+i*4+2]&0xFF)<<8;
        tg |= (str[offset+i*4+3]&0xFF);
        t[i-1] = (byte)(((tg>>2)&0xC0) | (tg&0x3F));
      }
      try{
        tag = new String(t, "8859_1");
      }catch(UnsupportedEncodingException e){
      }
    }
    else
    {
      // Input without a leading tag gets "en" as its language.
      tag = "en";
    }

    // The text keeps only the bytes after the k four-byte tag characters.
    this.str = new byte[len-k*4];
    System.arraycopy(str, offset+k*4, this.str, 0, len-k*4);
  }

  private void init(String txt, String tag)
  {
    try {
      this.str = txt.getBytes("UTF8");
      // Tags are stored in lower case, so two segments compare equal regardless of the case given.
      this.tag = tag.toLowerCase();
    }
    catch( UnsupportedEncodingException e) {
    }
  }

  public UTF8String(String txt)
  {
    Locale locale = Locale.getDefault();
    String tag = locale.getLanguage();
    if (tag.length() == 0)
    {
      tag = "en";
    }

    init(txt,tag);
  }

  public UTF8String(String txt, String tag)
  {
    init(txt,tag);
  }

  public String getLanguageTag()
  {
    return tag;
  }

  /**
   * Builds one four-byte tag character per tag byte, the byte's bits spread over the six payload
   * bits of the last two bytes; the inverse of the decoding in the byte-array constructor.
   */
  protected void encodeTagBytes()
  {
    try
    {
      byte t[] = tag.getBytes("8859_1");
      tCache = new byte[t.length*4];
      int value = 0;
      for( int i=0, j=0;i<t.length;i++, j+=4)
      {
        System.arraycopy(TAG_CHAR, 0, tCache, j, 2);
        value = TAG_BASE + ((t[i]&0xC0)<<2) + (t[i]&0x3F);
        tCache[j+2] = (byte)((value&0xFF00)>>>8); // high byte
        tCache[j+3] = (byte)(value&0xFF); // low byte
      }
    } catch(UnsupportedEncodingException e) {
    }
  }

  /**
   * The encoding is built once and cached; a copy is returned so callers cannot alter the cache.
   */
  public byte[] getBytes()
  {
    if( sCache != null )
    {
      return sCache.clone();
    }
    try
    {
      ByteArrayOutputStream o = new ByteArrayOutputStream();
      o.write(LANGUAGE_TAG);
      if( tCache == null )
      {
        encodeTagBytes();
      }
      o.write( tCache );
      o.write(str);
      sCache = o.toByteArray();
    } catch(IOException e) {
      sCache = null;
      return null;
    }
    return sCache.clone();
  }

  public byte[] getBytesWithOutTag()
  {
    return str.clone();
  }

  public String getString()
  {
    try {
      return new String(str, "UTF8");
    } catch( UnsupportedEncodingException e ) {
      return null;
    }
  }

  public String toString()
  {
    return getString();
  }
}
