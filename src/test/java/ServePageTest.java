import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Serves the example application through XtlAdmin as web.xml joins it.
 */
public class ServePageTest {
  static Server server;
  static int port;

  @BeforeClass
  public static void start() throws Exception {
    server = new Server(0);
    WebAppContext ctx = new WebAppContext("src/main/webapp", "/");
    ctx.setParentLoaderPriority(true);
    server.setHandler(ctx);
    server.start();
    port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
  }

  @AfterClass
  public static void stop() throws Exception {
    server.stop();
  }

  static String[] get(String path) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
    InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
    String body = new String(in.readAllBytes(), "ISO-8859-1").replaceAll("\\s+", " ");
    return new String[] { Integer.toString(c.getResponseCode()), body };
  }

  @Test
  public void servesPageWithValueDateAndIf() throws Exception {
    String[] r = get("/srv/x/example/hello.xtl?name=Ann");
    assertEquals("200", r[0]);
    assertTrue(r[1], r[1].contains("Hello, Ann"));
    assertTrue(r[1], r[1].matches(".*id=\"date\"> \\d{4}-\\d\\d-\\d\\d .*"));
    assertTrue(r[1], r[1].contains("a name was given"));
    r = get("/srv/x/example/hello.xtl");
    assertTrue(r[1], r[1].contains("Hello, world") && r[1].contains("nobody named"));
  }

  @Test
  public void errorTemplates() throws Exception {
    String[] r = get("/srv/x/example/nope.xtl");
    assertEquals("404", r[0]);
    assertTrue(r[1], r[1].contains("No such page"));
    r = get("/srv/x/example/broken.xtl");
    assertEquals("500", r[0]);
    assertTrue(r[1], r[1].contains("This page does not parse"));
    r = get("/srv/x/example/../../etc/passwd");
    assertTrue(r[1], !r[1].contains("root:"));
  }
}
