package com.taltavia.protocol.ssl;

import java.io.IOException;
import java.net.ServerSocket;

import javax.net.ssl.SSLServerSocketFactory;

/**
 * TLS end point: server sockets from the key and trust stores named by the
 * javax.net.ssl properties (Srv.main sets them from sslKeyStore and the others).
 */
public class SSLPoint {

  public ServerSocket getServerSocket(int port) throws IOException {
    return SSLServerSocketFactory.getDefault().createServerSocket(port);
  }
}
