/*
 * Request entity for commons-httpclient that sends a file as the raw POST body, copying it in 32
 * KB chunks while reporting to a progress monitor; the file is reopened on every write.
 */
package com.norvabex.net;

import com.norvabex.interfaces.ISyncProgressMonitor;
import com.norvabex.io.StreamUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.httpclient.methods.RequestEntity;

/**
 * Интерфейс для закачки больших файлов.
 *
 *
 */
public class ProgressFileRequestEntity implements RequestEntity
{

  protected final File file;

  protected final ISyncProgressMonitor pm;

  protected final String contentType;


  /**
   * @throws NullPointerException если file равен null
   */
  public ProgressFileRequestEntity(File file, String contentType, ISyncProgressMonitor pm)
      throws NullPointerException
  {
    if (file == null)
      throw new NullPointerException("file");
    this.file = file;
    this.contentType = contentType;
    this.pm = pm;
  }


  /* (non-Javadoc)
   * @see org.apache.commons.httpclient.methods.RequestEntity#getContentLength()
   */
  public long getContentLength()
  {
    // Read from the file system on each call, so it reflects the file's size when the client asks;
    // a missing file yields 0.
    return file.length();
  }


  /* (non-Javadoc)
   * @see org.apache.commons.httpclient.methods.RequestEntity#getContentType()
   */
  public String getContentType()
  {
    return this.contentType;
  }


  /* (non-Javadoc)
   * @see org.apache.commons.httpclient.methods.RequestEntity#isRepeatable()
   */
  public boolean isRepeatable()
  {
    // True holds because writeRequest reopens the file each time, so the client can send the body
    // again on retry or redirect.
    return true;
  }


  /* (non-Javadoc)
   * @see org.apache.commons.httpclient.methods.RequestEntity#writeRequest(java.io.OutputStream)
   */
  public void writeRequest(OutputStream out) throws IOException
  {
    assert out != null;
    FileInputStream fis = new FileInputStream(this.file);
    try
    {
      StreamUtil.copyStream(fis, out, 32768, pm);
    } finally
    {
      StreamUtil.closeSilently(fis);
    }
  }
}
