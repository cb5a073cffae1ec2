/*
 * Wraps one URLConnection opened lazily from a URL: connect opens it once with input and output
 * enabled and caching off, the stream getters connect on demand, and the read helpers drain the
 * whole response. close tears it down so the next call opens a fresh connection.
 */
package com.zenvarix.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class HttpConnection extends Obj
{

  private URL url;
  private URLConnection connection;
  private OutputStream output;
  private InputStream input;
  private boolean inputStarted;

  public HttpConnection(String host, int port, String path, String parms)
      throws MalformedURLException, IOException
  {
      // A port of -1 becomes 80, and parms is appended to path as it stands.
      this(new URL("http", host, port != -1 ? port : 80, (new StringBuffer(String.valueOf(path))).append(parms)
          .toString()));
  }

  public HttpConnection(URL url)
      throws IOException
  {
      this.url = url;
  }

  public void connect()
      throws IOException
  {
    if(connection == null)
    {
        connection = url.openConnection();
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setUseCaches(false);
    }
  }

  public void close()
  {
    try
    {
      // A response that was never read is read in full before the streams close; any failure is
      // swallowed and the fields are reset regardless.
      if(!inputStarted)
          readString();
      if(output != null)
        output.close();
      if(input != null)
        input.close();
    }
    catch(Throwable t) { }
    finally
    {
      inputStarted = false;
      input = null;
      output = null;
      connection = null;
    }
  }

  public InputStream getInputStream()
      throws IOException
  {
    connect();
    // The output stream is opened before the input stream even when nothing was written.
    if(output == null)
        getOutputStream();
    return input = connection.getInputStream();
  }

  public OutputStream getOutputStream()
      throws IOException
  {
    connect();
    return output = connection.getOutputStream();
  }

  public byte[] readAllBytes()
      throws IOException
  {
    inputStarted = true;
    ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);
    InputStream in = getInputStream();
    byte buf[] = new byte[4096];
    do
    {
      int count = 0;
      // Reads until read returns -1, skipping zero-length reads.
      if((count = in.read(buf)) >= 0)
      {
        if(count > 0)
          baos.write(buf, 0, count);
      } else
      {
        baos.close();
        return baos.toByteArray();
      }
    } while(true);
  }

  public int readInt()
      throws IOException
  {
    try
    {
      // The whole body must be an integer: 42 gives 42, while 42 with a trailing newline, or an
      // empty body, gives -1.
      return Integer.valueOf(readString()).intValue();
    }
    catch(NumberFormatException e)
    {
      return -1;
    }
  }

  public String readString()
      throws IOException
  {
      return new String(readAllBytes());
  }

  public String toString()
  {
    return super.toString();
  }

  public void write2(byte b[])
      throws IOException
  {
      getOutputStream().write(b);
  }
}
