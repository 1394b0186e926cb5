package com.norvabex.net;

import com.norvabex.interfaces.ISyncProgressMonitor;
import com.norvabex.io.StreamUtil;
import com.norvabex.io.ZipCompressor;
import com.norvabex.util.logging.LogUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpSubmitter
{

  private static final Logger LOG = LoggerFactory.getLogger(HttpSubmitter.class);


  /**
   * Directories are always accepted so the compressor can descend into them. A file is skipped if
   * "lck" appears anywhere in its name.
   */
  private static final class Filter implements FileFilter
  {
    public boolean accept(File f)
    {
      if (f.isDirectory())
        return true;
      String fileName = f.getName();
      if (fileName.contains("lck"))
        return false;
      return true;
    }
  }


  private static final FileFilter FILTER = new Filter();

  /**
   * Milliseconds: 20000 is 20 s to connect and 60000 is 60 s to wait for read data.
   */
  private static final int CONNECT_TIMEOUT = 20000;

  private static final int READ_TIMEOUT = 60000;


  /**
   * Выполняет запрос; при коде 200 пишет ответ сервера в лог на уровне INFO, иначе пишет
   * код и текст статуса с телом ответа в WARN и бросает IOException.
   */
  private static final void executeMethod(PostMethod method) throws IOException
  {
    // A new client is created for every request and sets only the connect timeout; the read
    // timeout comes from each method's own parameters.
    HttpClient client = new HttpClient();
    client.getHttpConnectionManager().getParams().setConnectionTimeout(CONNECT_TIMEOUT);
    int r = client.executeMethod(method);

    // Only 200 counts as success. Any other code, including other 2xx codes, is logged and thrown
    // as IOException.
    switch (r)
    {
    case HttpStatus.SC_OK:
      if (LOG.isInfoEnabled())
        LOG.info("Finish Completed " + method + ", response: " + method.getResponseBodyAsString());
      return;

    default:
      String sct = method.getStatusText();
      String err = "Server return error: " + r;
      // An empty server reason phrase is replaced by the standard phrase for r. If that is also
      // null, the message carries only the code.
      if (sct == null || sct.length() <= 0)
        sct = HttpStatus.getStatusText(r);
      if (sct != null)
        err += " " + sct;
      LOG.warn("Finish Failed " + method + ", msg: " + err + ", body:\n"
          + method.getResponseBodyAsString());
      throw new IOException(err);
    }

  }


  /**
   * Отправляет параметры серверу и пишет в INFO уровне ответ сервера.
   * POST параметры добавляются в тело, не в query. 
   */
  public static final void postRequest(URL url, Map<String, String> params)
      throws NullPointerException, IllegalArgumentException, IOException
  {
    if (url == null)
      throw new NullPointerException("url");
    if (params == null)
      throw new NullPointerException("params");
    String pro = url.getProtocol();
    // The protocol must be exactly "http" or "https".
    if (!pro.equals("http") && !pro.equals("https"))
      throw new IllegalArgumentException("Unsupported protocol " + url);

    PostMethod post = new PostMethod(url.toExternalForm());
    try
    {
      HttpMethodParams mp = post.getParams();
      // Stops the client from sending Expect: 100-continue, so the body is sent without waiting
      // for an interim response.
      mp.setBooleanParameter(HttpMethodParams.USE_EXPECT_CONTINUE, false);
      mp.setSoTimeout(READ_TIMEOUT);
      Iterator<Entry<String, String>> it = params.entrySet().iterator();
      while (it.hasNext())
      {
        Entry<String, String> el = it.next();
        // A single null key or value rejects the whole map before anything is sent.
        if (el.getKey() == null || el.getValue() == null)
          throw new IllegalArgumentException("Null params " + params);
        post.setParameter(el.getKey(), el.getValue());
      }
      if (LOG.isInfoEnabled())
        LOG.info("Start registration posting " + url);
      executeMethod(post);

    } finally
    {
      // Releases the connection on every path, including failed status codes and exceptions.
      post.releaseConnection();
    }

  }


  /**
   * ОТправляет файл данных отладки на сервер
   * 
   * @param multipart если true, используется multipart вариант
   * @throws IOException
   */
  public static final void submitDWMetaFiles(URL buildUrl, String userMessage,
      ISyncProgressMonitor pm, boolean multipart) throws IOException
  {
    // Sends the whole log directory as one input path.
    File logDir = LogUtil.getLogDirectory();
    Set<File> inList = Collections.singleton(logDir);

    submitFiles(inList, buildUrl, userMessage, pm, multipart);
  }


  /**
   * Компрессирует все файлы из inList в temporary zip, добавляя текст сообщения пользователя и
   * отправляет результат на сервер.
   * 
   * @param inList список путей на отправку
   * @param url адрес сервера
   * @param userMessage сообщение пользователя
   * @param pm монитор прогресса
   * @param multipart если true, используется multipart вариант
   * @throws NullPointerException, если inList или url ссылаются на null.
   * @throws IllegalArgumentException, если протокол url не http или список файлов пуст.
   * @throws IOException
   */
  public static final void submitFiles(Set<File> inList, URL url, String userMessage,
      ISyncProgressMonitor pm, boolean multipart) throws IOException
  {
    if (inList == null)
      throw new NullPointerException("inList");
    if (url == null)
      throw new NullPointerException("outFile");
    String uprot = url.getProtocol();
    // Any protocol whose name begins with "http" is accepted.
    if (!uprot.startsWith("http"))
      throw new IllegalArgumentException("unsupported protocol: " + url);

    /* 
     * Компрессим данные отладки во временный файл 
     */
    File tmpZip = File.createTempFile("DWReport_", ".zip");
    // tmpZip is deleted in the outer finally, whether compression and upload succeed or fail.
    try
    {
      // Добавляем текст сообщения пользователя ко всем файлам данных
      File userMessageFile = null;

      try
      {
        // The copy keeps the caller's order and leaves inList unchanged; the message file is added
        // last.
        Set<File> ziplist = new LinkedHashSet<File>(inList);
        // A null or empty message adds no file.
        if (userMessage != null && userMessage.length() > 0)
        {
          userMessageFile = File.createTempFile("UserMessage_", ".txt");
          FileOutputStream fos = new FileOutputStream(userMessageFile);
          try
          {
            Writer w = new OutputStreamWriter(fos, "UTF-8");
            try
            {
              w.write(userMessage);
            } finally
            {
              // The writer is closed before fos so its buffered characters reach the file.
              StreamUtil.closeSilently(w);
            }
          } finally
          {
            StreamUtil.closeSilently(fos);
          }
          ziplist.add(userMessageFile);
        }

        // This check fails only when inList is empty and there is no message; a message alone is
        // enough to build a report.
        if (ziplist.isEmpty())
          throw new IllegalArgumentException("Empty list");
        
        ZipCompressor zc = new ZipCompressor();
        zc.setFilter(FILTER);
        zc.setStrict(false);
        zc.setMaxLevel(1);

        zc.compressPaths(ziplist, tmpZip, pm);
        // An archive of zero length is treated as a failure instead of being uploaded.
        if (tmpZip.length() <= 0)
          throw new IOException(" Cannot create valid archive from inout list");

        if (LOG.isInfoEnabled())
          LOG.info("Compress " + ziplist.size() + " items to " + tmpZip);

      } finally
      {
        // The message file is removed right after compression, before upload, since its content is
        // already in the zip. If deletion fails, removal is deferred to JVM exit.
        if (userMessageFile != null && !userMessageFile.delete() && userMessageFile.exists())
        {
          LOG.warn("Cannot delete file " + userMessageFile);
          userMessageFile.deleteOnExit();
        }
      }

      uploadFile(tmpZip, "application/zip", url, pm, multipart);

    } finally
    {
      if (!tmpZip.delete() && tmpZip.exists())
      {
        LOG.warn("Cannot delete " + tmpZip);
        tmpZip.deleteOnExit();
      }
    }
  }


  /**
   * Загружает файл в адрес на сервер, записывая в лог POST ответа.
   * 
   * @param multipart если true, будет использоваться multipart вариант 
   * @throws NullPointerException
   * @throws IOException
   */
  static final void uploadFile(File f, String contentType, URL url, ISyncProgressMonitor pm,
      boolean multipart) throws NullPointerException, IOException
  {
    // A null url fails here with NullPointerException.
    PostMethod filePost = new PostMethod(url.toExternalForm());
    try
    {
      HttpMethodParams mp = filePost.getParams();
      mp.setBooleanParameter(HttpMethodParams.USE_EXPECT_CONTINUE, false);
      mp.setSoTimeout(READ_TIMEOUT);
      if (LOG.isInfoEnabled())
        LOG.info("Start Uploading " + f + " -> " + url);
      if (multipart)
      {
        // The file name is used as the part name, and no charset is set.
        Part[] parts = { new ProgressFilePart(f, contentType, null, pm) };
        filePost.setRequestEntity(new MultipartRequestEntity(parts, filePost.getParams()));
      }
      else
      {
        // Without multipart, the raw file bytes form the request body with the given content type.
        filePost.setRequestEntity(new ProgressFileRequestEntity(f, contentType, pm));
      }
      executeMethod(filePost);

    } finally
    {
      filePost.releaseConnection();
    }
  }


}
