/*
 * Keeps an ordered list of language-tagged UTF8String segments. The byte-array constructor splits
 * its input wherever probeNextSegment finds a tag character that follows text, and lets UTF8String
 * decode each piece's leading tags. getBytes writes the segments back out, emitting a segment's
 * tag only when its language differs from the one before, while toString joins the plain texts.
 */
package com.lordara.pkix.cmp.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Vector;

/**
 * This class is used to indicate the set of LanguageSegments
 */
public final class UTF8Strings
{
  /**
   * Holds UTF8String segments in the order they were appended or parsed.
   */
  private Vector strs = new Vector(4);

  public UTF8Strings()
  {
  }

  public UTF8Strings(byte []str)
  {
    this(str, 0, str.length);
  }

  /**
   * Returns the index of the first tag character that comes after at least one non-tag character,
   * or -1 when there is none. Tag characters at the start are passed over while state is still 0,
   * so a segment keeps its own leading tags. Example: tag characters at 0, 4 and 8, then 'a' at
   * 12, 'b' at 13 and a tag character at 14 give 14.
   */
  private int probeNextSegment(byte s[], int offset, int len)
  {
    int bytes = 0;
    int state = 0;
    int idx = -1;

    for( int i=offset;i<offset+len;i+=bytes)
    {
      byte t = s[i];
      if( (t&0x80) == 0x00 )
        // 0xxxxxxx
        bytes = 1;
      else if( (t&0xE0) == 0xC0 )
        // 110xxxxx
        bytes = 2;
      else if( (t&0xF0) == 0xE0 )
        // 1110xxxx
        bytes = 3;
      else if( (t&0xF8) == 0xF0 )
        // 11110xxx
        bytes = 4;
      if( bytes == 4 )
      {
        if( s[i] == UTF8String.TAG_CHAR[0] &&
            s[i+1] == UTF8String.TAG_CHAR[1] &&
            ((s[i+2]&0xE0) == 0x80))
        {
          if( state == 1 )
          {
            idx = i;
            return idx;
          }
        }
        else if( state == 0 )
          state = 1;
      }
      else
      {
        if( state == 0 )
          state = 1;
      }
    }
    return idx;
  }

  public UTF8Strings(byte s[], int offset, int len)
  {
    int remain_len = len;
    int idx;
    // remain_len is the number of bytes from i to the end of the range, so each probe scans only
    // what is left.
    for( int i=offset;i<offset+len;i++ )
    {
      idx = probeNextSegment(s, i, remain_len);
      if( idx == -1 )
      {
        UTF8String str_seg = new UTF8String(s, i, offset+len-i);
        append(str_seg);
        remain_len -= offset + len - i;
        // Sets i to offset+len, so the loop ends after this last segment.
        i += offset + len - i;
      }
      else
      {
        // The segment runs from i up to the boundary at idx; the next pass of the loop starts
        // there, after the loop's own increment.
        UTF8String str_seg = new UTF8String(s, i, idx-i);
        append(str_seg);
        remain_len -= (idx - i);
        i += (idx - i) - 1;
      }
    }
  }

  public UTF8Strings(String txt, String tag)
  {
    append(txt, tag);
  }

  public UTF8Strings(String txt)
  {
    append(txt);
  }

  public void append(String txt, String tag)
  {
    append(new UTF8String(txt, tag));
  }

  public void append(String txt)
  {
    Locale locale = Locale.getDefault();
    String tag = locale.getLanguage();
    if (tag.length() == 0)
    {
      tag = "en";
    }
    append(new UTF8String(txt,tag));
  }

  public void append(UTF8String ustr)
  {
    strs.addElement(ustr);
  }

  public byte[] getBytes()
  {
    try
    {
      ByteArrayOutputStream o = new ByteArrayOutputStream();
      UTF8String ustr;
      String          preTag = null;

      // The first segment always carries its full tag prefix; a later one drops it when its tag
      // equals the previous segment's. Example: en "a", en "b", ko "c" give the en tag, a, b, the
      // ko tag, c.
      for (int i = 0; i < strs.size(); i++)
      {
        ustr = (UTF8String) strs.elementAt(i);

        if (preTag != null && preTag.equals(ustr.getLanguageTag()))
        {
          o.write(ustr.getBytesWithOutTag());
        }
        else
        {
          o.write(ustr.getBytes());
        }

        preTag = ustr.getLanguageTag();
      }

      return o.toByteArray();
    }
    catch (IOException e)
    {
      return null;
    }
  }

  public String getString()
  {
    return toString();
  }

  public String toString()
  {
    StringBuffer buf = new StringBuffer();

    UTF8String ustr;
    for( int i=0;i<strs.size();i++)
    {
      ustr = (UTF8String)strs.elementAt(i);
      buf.append(ustr.getString());
    }

    return buf.toString();
  }
}
