package com.taltavia.protocol.tcp;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * URL handler for tcp://host:port, found through java.protocol.handler.pkgs (Srv.main names
 * com.taltavia.protocol): the peer is another module's plain port, see TcpURLConnection.
 */
public class Handler extends URLStreamHandler {

  protected URLConnection openConnection(URL u) throws IOException {
    return new TcpURLConnection(u);
  }
}
