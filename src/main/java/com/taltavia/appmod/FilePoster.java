/*
 * Uploads one file as a single-part multipart/form-data request over a URLConnection and takes the
 * server-assigned name from the URI-Name response header. post sends the file under the given
 * original name and returns that header. recover sends to the URL with "?isRecover=true" and the
 * old URI as the filename; it checks that the header is present but returns nothing. Any failure,
 * a missing header included, reaches the caller as an IOException naming the file, and both
 * streams are closed in finally. main runs recover from command-line arguments.
 */
package com.taltavia.appmod;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.log4j.Category;

public class FilePoster
{
    private static Category syslog = Category.getInstance(FilePoster.class.getName());

    /**
     * Response header read as the result of both methods; when it is absent the transfer counts as
     * failed.
     */
    public static final String TARGET = "URI-Name";

    /**
     * Records the last file passed to post.
     */
    private File f;

    public String post(File f, String url, String orgName) throws IOException
    {
        String uri = null;
        this.f = f;

        // Null arguments are rejected before logging, which calls f.getName().
        if (f == null || url == null)
          throw new IOException("FilePoster::post:Invalid argument(s):"+
                                          "File="+f+", URL="+url);
        
        syslog.debug("post: <- File="+f.getName()+", URL="+url);

        InputStream is = null;
        OutputStream os = null;
        // Every step runs inside this try. Any exception, including the IOException thrown on a
        // missing header, is caught and rewrapped, so the caller sees one IOException whose
        // message contains the original.
        try {  // Transferring...
          is = new FileInputStream(f);

          long fileSize = f.length();

          syslog.debug("post:fileSize = "+fileSize);

          byte[] buf = new byte[2048]; 

          URL u = new URL(url);
          // setDoOutput(true) makes the request a POST on an HTTP URL connection.
          URLConnection conn = u.openConnection();
          conn.setAllowUserInteraction(true);
          conn.setDoInput(true);
          conn.setDoOutput(true);

          // make boundary
          int rand = (int)(Math.random()*1000000000);
          // Boundary is a run of dashes followed by the hex form of a random int below 1e9; rand
          // 255 gives a boundary ending in "ff".
          String boundary = new String("---------------------------" +
			                   Integer.toHexString(rand));
          String header = new String("multipart/form-data; boundary=" +
			                   boundary);
          // The part header holds the opening boundary, a Content-Disposition with field name
          // filename1 and filename orgName, an octet-stream content type and a blank line. The raw
          // file bytes follow it.
          String partOfData = new String("--"+boundary+"\r\n" +
		              "Content-Disposition: form-data; "+
			      "name=\"filename1\"; "+
		              "filename=\""+orgName+"\"" +
			      "\r\n" +
			      "Content-Type: application/octet-stream" +
			      "\r\n\r\n");
          byte[] pod = partOfData.getBytes();
          String tailerOfData =  "\r\n--" + boundary + "--\r\n";
          // Length is header bytes plus file size plus trailer length. For example, 150 header
          // bytes, a 1000-byte file and a 40-char trailer give 1190; the trailer is ASCII, so
          // chars equal bytes.
          int contentLength = (int)(pod.length+f.length()+tailerOfData.length());
          conn.setRequestProperty("Content-Length", ""+contentLength);
          conn.setRequestProperty("Content-Type",""+header);

          os = conn.getOutputStream();

          // The body is written in this order: part header, file bytes in 2048-byte chunks,
          // closing boundary trailer.
          os.write(pod);
          os.flush();
          int i = 0;
          while ((i=is.read(buf)) != -1)
	    os.write(buf, 0, i);
          // The file stream is closed before is is reused for the response, so finally closes only
          // the response stream.
          is.close();

          pod = tailerOfData.getBytes();
          os.write(pod);
          os.flush(); 

          if (!conn.getDoInput()) conn.setDoInput(true);

          is = conn.getInputStream();
          syslog.debug(":post:conn.getInputStream() return "
                      +is.getClass().getName()+ " impl");
          BufferedReader input =
            new BufferedReader(
                new InputStreamReader(is));
          String goalText = null;

          // Reading response...
          uri  = conn.getHeaderField(TARGET);
          // A missing URI-Name header counts as failure whatever the response body says. It is
          // rewrapped below, so the message holds a second "failed:" prefix.
          if (uri == null)
            throw new IOException("FilePoster::post:Transferring <"
                              + f.getName()+"> failed.");
          syslog.debug("post: -> "+uri);
          return uri;
        } catch (Exception e) {
            // The stack trace goes to standard error, not to the logger.
            e.printStackTrace();
            throw new IOException("FilePoster::post:Transferring <"
                              + f.getName()+"> failed:"+e);
        } finally {
          if (os != null) os.close();
          if (is != null) is.close();
        }
    }

    /**
     * Expects args[0] file path, args[1] URL and args[2] old URI; fewer arguments fail on the
     * array index.
     */
    public static void main(String args[]) throws Exception
    {
      FilePoster fp = new FilePoster();
      File f = new File(args[0]);
      String url = args[1];
      String uri = args[2];

      fp.recover(f, url, uri);
    }

    /**
     * Same multipart upload as post, except that isRecover=true is appended as a query, the
     * filename is oldURI and the buffer is 4096 bytes. The returned header is only logged.
     */
    public void recover(File f, String url, String oldURI) throws IOException
    {
        if (f == null || url == null || oldURI == null)
          throw new IOException("FilePoster::recover:Invalid argument(s):"+
                                          "File="+f+", URL="+url+", URI="+oldURI);
 
        syslog.debug("recover: <- File="+f.getName()+", URL="+url+", URI="+oldURI);

        InputStream is = null;
        OutputStream os = null;
        try {  // Transferring...
          is = new FileInputStream(f);

          long fileSize = f.length();
          byte[] buf = new byte[4096];

          // The query is appended with "?", so url is expected to carry no query of its own.
          URL u = new URL(url+"?isRecover=true");
          URLConnection conn = u.openConnection();
          conn.setDoOutput(true);

          // make boundary
          int rand = (int)(Math.random()*1000000000);
          String boundary = new String("---------------------------" +
                                   Integer.toHexString(rand));
          String header = new String("multipart/form-data; boundary=" +
                                   boundary);
          String partOfData = new String("--"+boundary+"\r\n" +
                      "Content-Disposition: form-data; "+
                      "name=\"filename1\"; "+
                      "filename=\""+oldURI+"\"" +
                      "\r\n" +
                      "Content-Type: application/octet-stream" +
                      "\r\n\r\n");
          byte[] pod = partOfData.getBytes();
          String tailerOfData =  "\r\n--" + boundary + "--\r\n";
          int contentLength = (int)(pod.length+f.length()+tailerOfData.length());
          conn.setRequestProperty("Content-Length", ""+contentLength);
          conn.setRequestProperty("Content-Type",""+header);

          os = conn.getOutputStream();

          os.write(pod);
          os.flush();
          int i = 0;
          while ((i=is.read(buf)) != -1)
            os.write(buf, 0, i);
          is.close();

          pod = tailerOfData.getBytes();
          os.write(pod);
          os.flush();

          if (!conn.getDoInput()) conn.setDoInput(true);

          is = conn.getInputStream();
          syslog.debug(":recover:conn.getInputStream() return "
                      +is.getClass().getName()+ " impl");
          BufferedReader input =
            new BufferedReader(
                new InputStreamReader(is));
          String goalText = null;

          // Reading response...
          String uri  = conn.getHeaderField(TARGET);
          // The header must still be present for the recovery to count as done, but its value is
          // only logged.
          if (uri == null)
            throw new IOException("FilePoster::recover:Transferring <"
                              + f.getName()+"> failed.");
          syslog.debug("recover: -> uri="+uri);
        } catch (Exception e) {
            // Unlike post, the failure is logged through the logger with its stack trace before it
            // is rethrown.
            syslog.error("recover:"+e, e);
            throw new IOException("FilePoster::recover:Transferring <"
                              + f.getName()+"> failed:"+e);
        } finally {
          if (os != null) os.close();
          if (is != null) is.close();
        }
    }

}
