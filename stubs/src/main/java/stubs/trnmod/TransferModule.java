package stubs.trnmod;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the transfer module (TRNMOD), the server that takes the files attached to signed
 * documents: an HTTP server on loopback taking FilePoster's uploads, a multipart/form-data POST
 * of one file part. It keeps the file in its directory and answers the file's URI in the
 * URI-Name header: for an upload a new URI, http://host:port/path/n_name (n counts the uploads,
 * name is the last part of the part's filename); for a re-post (query isRecover=true, filename
 * the URI answered before) that same URI, keeping the file again under its last part.
 * <pre>
 * TransferModule &lt;port, 0 for a free one&gt; &lt;directory&gt;
 * </pre>
 */
public class TransferModule
{
    public static void main(String[] a) throws Exception
    {
        HttpServer server = start(Integer.parseInt(a[0]), new File(a[1]));
        System.out.println("Transfer module listening on http://127.0.0.1:"
                           + server.getAddress().getPort() + "/");
    }

    /** Starts the server; the caller stops it with stop(0). */
    public static HttpServer start(int port, final File dir) throws IOException
    {
        final AtomicInteger uploads = new AtomicInteger();
        HttpServer server = HttpServer.create(
            new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange x) throws IOException
            {
                byte[] body = x.getRequestBody().readAllBytes();
                // one byte a character, so that indexes in the text are indexes in body
                String text = new String(body, StandardCharsets.ISO_8859_1);
                String type = x.getRequestHeaders().getFirst("Content-Type");
                String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
                int part = text.indexOf(boundary);
                int start = text.indexOf("\r\n\r\n", part) + 4;
                int end = text.indexOf("\r\n" + boundary, start);
                int name = text.indexOf("filename=\"", part) + 10;
                String filename = text.substring(name, text.indexOf('"', name));
                String uri = filename;
                if (!"isRecover=true".equals(x.getRequestURI().getQuery())) {
                    String path = x.getRequestURI().getPath();
                    uri = "http://" + x.getRequestHeaders().getFirst("Host")
                        + path + (path.endsWith("/") ? "" : "/")
                        + uploads.incrementAndGet() + "_" + new File(filename).getName();
                }
                Files.write(new File(dir, uri.substring(uri.lastIndexOf('/') + 1)).toPath(),
                            Arrays.copyOfRange(body, start, end));
                x.getResponseHeaders().set("URI-Name", uri);
                x.sendResponseHeaders(200, -1);
                x.close();
            }
        });
        server.start();
        return server;
    }
}
