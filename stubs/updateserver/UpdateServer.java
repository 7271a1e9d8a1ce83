/*
 * Stand-in for the app's update server (https://updates.example, which can't be had): a plain HTTPS server on
 * this machine that serves the files of one folder, i.e. motomaps_version.json and the APKs it names; a missing
 * file answers 404. TLS uses the JVM's default SSLContext (javax.net.ssl.keyStore); the code's host reaches it
 * through jdk.net.hosts.file. Both are set in pom.xml's surefire argLine.
 */
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import javax.net.ssl.SSLContext;

public class UpdateServer implements Closeable
{
  private final HttpsServer mServer;
  private final File mRoot;

  /** Serves root on 127.0.0.1:port; waits up to 30 s while another run on this machine holds the port. */
  public UpdateServer(File root, int port) throws Exception
  {
    mRoot = root;
    InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
    HttpsServer server = null;
    for (long deadline = System.currentTimeMillis() + 30_000; server == null; )
    {
      try
      {
        server = HttpsServer.create(address, 0);
      }
      catch (BindException e)
      {
        if (System.currentTimeMillis() > deadline)
          throw e;
        Thread.sleep(200);
      }
    }
    mServer = server;
    mServer.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
    mServer.createContext("/", this::serve);
    mServer.start();
  }

  private void serve(HttpExchange exchange) throws IOException
  {
    // the query (the app's cache buster) is ignored
    File file = new File(mRoot, exchange.getRequestURI().getPath());
    boolean found = "GET".equals(exchange.getRequestMethod()) && !exchange.getRequestURI().getPath().contains("..")
        && file.isFile();
    byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
    exchange.getResponseHeaders().set("Content-Type",
        file.getName().endsWith(".json") ? "application/json" : "application/vnd.android.package-archive");
    exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
    try (OutputStream out = exchange.getResponseBody())
    {
      out.write(body);
    }
  }

  @Override
  public void close()
  {
    mServer.stop(0);
  }
}
