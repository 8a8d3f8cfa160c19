package com.taltavia.protocol.tcp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;

/**
 * A plain socket to the URL's host and port: what is written to the output stream goes out as it
 * is, and the input stream reads the peer's answer from the same socket.
 */
class TcpURLConnection extends URLConnection {

  private Socket socket;

  TcpURLConnection(URL u) {
    super(u);
  }

  public void connect() throws IOException {
    if (connected)
      return;
    socket = new Socket();
    socket.connect(new InetSocketAddress(url.getHost(), url.getPort()), getConnectTimeout());
    socket.setSoTimeout(getReadTimeout());
    connected = true;
  }

  public OutputStream getOutputStream() throws IOException {
    connect();
    return socket.getOutputStream();
  }

  public InputStream getInputStream() throws IOException {
    connect();
    return socket.getInputStream();
  }
}
