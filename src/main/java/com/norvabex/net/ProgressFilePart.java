/*
 * Multipart file part for commons-httpclient that streams the file body itself, so a progress
 * monitor sees each copied chunk; the part is named after the file.
 */
package com.norvabex.net;

import com.norvabex.interfaces.ISyncProgressMonitor;
import com.norvabex.io.StreamUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.httpclient.methods.multipart.FilePart;

/**
 * Интерфейс для закачки больших файлов.
 *
 */
public class ProgressFilePart extends FilePart
{

  private final File f;
  private final ISyncProgressMonitor pm;


  public ProgressFilePart(File file, String contentType, String charset, ISyncProgressMonitor pm)
      throws NullPointerException, FileNotFoundException
  {
    super(file.getName(), file, contentType, charset);
    this.f = file;
    this.pm = pm;
  }


  /* (non-Javadoc)
   * @see org.apache.commons.httpclient.methods.multipart.FilePart#sendData(java.io.OutputStream)
   */
  @Override
  protected void sendData(OutputStream out) throws IOException
  {
    // A zero-length file fails the request with an IOException before the file is opened.
    if (lengthOfData() == 0)
      throw new IOException("Try to upload empty file");
    FileInputStream fis = new FileInputStream(this.f);
    try
    {
      // Copies with a 32 KB buffer, reporting to pm; the stream is closed even when copying fails.
      StreamUtil.copyStream(fis, out, 32768, pm);
    } finally
    {
      StreamUtil.closeSilently(fis);
    }
  }

}
