/*
 * Reads an asset into content, sizing the buffer from available() and decoding it with the given
 * encoding. On any exception the trace is printed and content stays null.
 */
package com.valvotia.ui;

import com.valvotia.io.AssetLoader;
import java.io.DataInputStream;

public final class TextResource
{
  public String content;

  public TextResource(String file, String encoding)
  {
    try
    {
      DataInputStream dis = AssetLoader.openStream(file);
      byte[] bytes = new byte[dis.available()];
      dis.read(bytes);
      this.content = new String(bytes, encoding);
      AssetLoader.release();
      dis.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
}
