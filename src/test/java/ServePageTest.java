/*
 * Starts the web application from src/main/webapp in an embedded Jetty server on a free port, plus
 * an SMTP server that records each message it accepts, then drives the pages through HTTP and
 * checks each status and body. The send helper collapses runs of whitespace in a body to single
 * spaces, so the checks can match markup across template line breaks. The trial helpers write
 * short templates under templates/example, serve them and delete them again. The LDAP tests need a
 * directory server that this class does not start, and the mail tests share the static list of
 * recorded messages and the one SMTP server.
 */
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletMapping;
import org.eclipse.jetty.webapp.WebAppContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.subethamail.smtp.helper.SimpleMessageListener;
import org.subethamail.smtp.server.SMTPServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Serves the example application through XtlAdmin as web.xml joins it.
 */
public class ServePageTest {
  static Server server;
  static int port;
  /**
   * Shared by every mail test; each test that reads it clears it first and then finds its messages
   * by index, in the order they were sent.
   */
  static Vector mails = new Vector();
  static SMTPServer smtp;

  // the mail server on smtp.port of admin.properties: refuses recipients without a domain and
  // messages that say TOOBIG, and keeps each other message's data
  static void startSmtp() {
    // A recipient is accepted only when it contains '@' after its first character, so a page that
    // sends without a to address is refused with a 5xx reply.
    smtp = SMTPServer.port(2525).simpleMessageListener(new SimpleMessageListener() {
      public boolean accept(String from, String to) { return to.indexOf('@') > 0; }
      public void deliver(String from, String to, InputStream data) throws java.io.IOException {
        // Only the message text matters to the checks, so the platform charset is used to decode
        // it.
        String text = new String(data.readAllBytes());
        if (text.contains("TOOBIG"))
          ServePageTest.<RuntimeException>refuse(new org.subethamail.smtp.RejectException(552, "too big"));
        mails.addElement(text);
      }
    }).build();
    smtp.start();
  }

  // throws the server's refusal through deliver, which doesn't declare it
  static <T extends Throwable> void refuse(Throwable t) throws T {
    // The cast is erased at run time, so the original throwable is thrown unchanged whatever T is.
    throw (T) t;
  }

  @BeforeClass
  public static void start() throws Exception {
    // Port 0 lets the system choose a free port; the real port is read once the server has
    // started.
    server = new Server(0);
    WebAppContext ctx = new WebAppContext("src/main/webapp", "/");
    // Parent-first loading makes the webapp use classes and resources from the test class path,
    // which is where the property set saved by the spaces test is read back from.
    ctx.setParentLoaderPriority(true);
    server.setHandler(ctx);
    server.start();
    port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    // the request page once more under an exact path, where a request has no path info
    ServletMapping exact = new ServletMapping();
    exact.setServletName("XtlAdmin");
    exact.setPathSpec("/srv/y/example/request.xtl");
    ctx.getServletHandler().addServletMapping(exact);
    // The mail server is started after the web server; the mail error test stops and restarts it.
    startSmtp();
  }

  @AfterClass
  public static void stop() throws Exception {
    server.stop();
    // Stops both servers once all tests in the class have run.
    smtp.stop();
  }

  static String[] get(String path) throws Exception {
    // A request without a body, which HttpURLConnection sends as a GET.
    return send(path, null, null);
  }

  /**
   * Returns the status code as a string together with the body, reading the error stream for error
   * statuses so that the error templates can be checked.
   */
  static String[] send(String path, String type, String data) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
    if (data != null) {
      c.setDoOutput(true);
      c.setRequestProperty("Content-Type", type);
      if (data.length() > 1024 * 1024)
        c.setChunkedStreamingMode(0); // read up to the limit, not refused mid-send on its length
      // ISO-8859-1 turns each char into one byte, so test bodies with chars below 256 arrive byte
      // for byte.
      c.getOutputStream().write(data.getBytes("ISO-8859-1"));
    }
    // getInputStream throws on a status of 400 or more, so the error stream is read in that case.
    InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
    String body = new String(in.readAllBytes(), "ISO-8859-1").replaceAll("\\s+", " ");
    return new String[] { Integer.toString(c.getResponseCode()), body };
  }

  @Test
  public void servesPageWithValueDateAndIf() throws Exception {
    // With a name given, the page greets it, prints a date as four digits, dash, two digits, dash,
    // two digits, and takes the branch for a given name.
    String[] r = get("/srv/x/example/hello.xtl?name=Ann");
    assertEquals("200", r[0]);
    assertTrue(r[1], r[1].contains("Hello, Ann"));
    assertTrue(r[1], r[1].matches(".*id=\"date\"> \\d{4}-\\d\\d-\\d\\d .*"));
    assertTrue(r[1], r[1].contains("a name was given"));
    r = get("/srv/x/example/hello.xtl");
    // Without a name, the page falls back to its default greeting and the other branch.
    assertTrue(r[1], r[1].contains("Hello, world") && r[1].contains("nobody named"));
  }

  @Test
  public void aFolderServesItsOwnIndexAndAFailedRowStopsThePage() throws Exception {
    // A name makes trial write trialdir/index.xtl and request the bare folder path, so the folder
    // serves its own index.
    String[] r = trial("trialdir", "<servlet:response><p>the folder's own index</p></servlet:response>");
    assertTrue(r[1], r[1].contains("the folder's own index"));
    // The set tag names a space id that does not exist, which stops the page with 500 and the
    // stopped-early template.
    r = trial(null, "<xtl:loop name=\"i\" start=\"1\" limit=\"1\"><xtl:set id=\"nosuch\" name=\"x\" value=\"1\"/></xtl:loop>");
    assertEquals("500", r[0]);
    assertTrue(r[1], r[1].contains("This page stopped early"));
  }

  @Test
  public void mapsWithALanguageAloneAndSavesASetAsDone() throws Exception {
    String body = trial("<div><p id=\"map\"><xtl:map mapping.bundle=\"example.colors\" lang=\"fr\">red</xtl:map></p>"
      + "<p id=\"ref\"><xtl:ref value=\"green\" map=\"yes\" mapping.bundle=\"example.colors\" lang=\"fr\"/></p></div>");
    // A language without a country is enough to pick the mapped value, both in the map tag and in
    // a ref with map set.
    assertTrue(body, body.contains("<p id=\"map\"> rouge </p> <p id=\"ref\"> vert </p>"));
    assertEquals("200", trial(null, "<xtl:manageprops op=\"save\" name=\"example.settings\"/>")[0]);
  }

  @Test
  public void responsesInTheirCharsetWithTheirHeaders() throws Exception {
    // The body is decoded as ISO-8859-1, so this passes only when the response sends é as that
    // charset's single byte.
    assertTrue(trial("<p>caf\u00e9</p>").contains("<p>caf\u00e9</p>"));
    // A response tag with a name sends exactly that value from the content space and nothing else,
    // so the whole body equals it.
    assertEquals("hi", trial(null, "<xtl:block><xtl:newspace id=\"content\"/><xtl:set id=\"content\" name=\"t\" value=\"hi\"/>"
      + "<servlet:response name=\"t\"/></xtl:block>")[1]);
    // XML mode puts an XML declaration before the content, which whitespace collapsing leaves one
    // space away from the element.
    assertEquals("<?xml version=\"1.0\"?> <r>x</r>", trial(null, "<servlet:response mode=\"xml\"><r>x</r></servlet:response>")[1]);
    // A fixed file is used here instead of trial because the check needs the response headers,
    // which trial does not return.
    java.io.File f = new java.io.File("src/main/webapp/templates/example/expires.xtl");
    try {
      java.nio.file.Files.write(f.toPath(), "<servlet:response no-expire=\"no\"><p>x</p></servlet:response>".getBytes());
      HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + "/srv/x/example/expires.xtl").openConnection();
      assertEquals("no-store", c.getHeaderField("Cache-Control"));
    } finally {
      f.delete();
    }
  }

  // two pages at once, each many times: every answer is its own page's
  @Test
  public void concurrentRequestsKeepTheirOwnPage() throws Exception {
    // Vector is synchronized, so both threads can record mismatches in it at once.
    final Vector wrong = new Vector();
    Thread[] ts = new Thread[2];
    for (int t = 0; t < ts.length; t++) {
      // One thread asks for a page that exists and the other for a missing page served through the
      // not-found template, so any body that leaks between concurrent requests shows up as the
      // wrong text.
      final String page = t == 0 ? "hello.xtl" : "nope.xtl", expected = t == 0 ? "Hello, world" : "No such page";
      ts[t] = new Thread() {
        public void run() {
          try {
            for (int i = 0; i < 100; i++) {
              String body = get("/srv/x/example/" + page)[1];
              if (!body.contains(expected))
                wrong.addElement(page + ": " + body);
            }
          } catch (Exception ex) {
            // An exception in a thread would otherwise be lost, so it is recorded and fails the
            // final check.
            wrong.addElement(ex.toString());
          }
        }
      };
      ts[t].start();
    }
    for (int t = 0; t < ts.length; t++)
      ts[t].join();
    // The message lists every mismatched body, so a failure shows which page got which answer.
    assertTrue(wrong.toString(), wrong.isEmpty());
  }

  @Test
  public void errorTemplates() throws Exception {
    String[] r = get("/srv/x/example/nope.xtl");
    // A missing template gives 404 with the not-found template, a template that does not parse
    // gives 500, and one that stops early gives 500 with its own text.
    assertEquals("404", r[0]);
    assertTrue(r[1], r[1].contains("No such page"));
    r = get("/srv/x/example/broken.xtl");
    assertEquals("500", r[0]);
    assertTrue(r[1], r[1].contains("This page does not parse"));
    r = get("/srv/x/example/stops.xtl");
    assertEquals("500", r[0]);
    assertTrue(r[1], r[1].contains("This page stopped early"));
    // Whatever status comes back, a path that climbs above the template folder must not serve the
    // contents of a system file.
    r = get("/srv/x/example/../../etc/passwd");
    assertTrue(r[1], !r[1].contains("root:"));
  }

  @Test
  public void requestValuesFromQueryFormAndHeader() throws Exception {
    String[] r = get("/srv/x/example/request.xtl?name=Bob");
    assertTrue(r[1], r[1].contains("id=\"name\"> Bob <") && r[1].contains("Java"));
    assertTrue(r[1], r[1].contains("<form") && r[1].contains("value=\"Bob\""));
    // The page carries the which value into a hidden field, a link and an image source, each built
    // from the request's own servlet path.
    assertTrue(r[1], r[1].contains("<input type=\"hidden\" name=\"which\" value=\"/example/hello.xtl\">"));
    assertTrue(r[1], r[1].contains("<a href=\"/srv/x/example/request.xtl?which=/example/hello.xtl&amp;name=Ann\"> hello </a>"));
    assertTrue(r[1], r[1].contains("<img src=\"/srv/x/example/hello.xtl?name=Img\" alt=\"hello\">") && r[1].contains("<p id=\"base\"> . </p>"));
    // A form post supplies the same parameter as the query string did.
    r = send("/srv/x/example/request.xtl", "application/x-www-form-urlencoded", "name=Eve");
    assertTrue(r[1], r[1].contains("id=\"name\"> Eve <"));
    assertTrue(get("/srv/x/example/request.xtl")[1].contains("> nobody <"));
    // Under the exact mapping the request has no path info, and the form action and links must
    // still point back to the path that was requested.
    r = get("/srv/y/example/request.xtl");
    assertTrue(r[1], r[1].contains("<form method=\"post\" action=\"/srv/y/example/request.xtl\">")
      && r[1].contains("<a href=\"/srv/y/example/request.xtl?which="));
    // The query decodes to a double quote, a less-than sign and an ampersand, which must be
    // escaped inside the attribute value.
    r = get("/srv/x/example/request.xtl?name=a%22b%3Cc%26d");
    assertTrue(r[1], r[1].contains("value=\"a&quot;b&lt;c&amp;d\""));
  }

  /**
   * Each part ends with CRLF before the next "--XyZ", and the body ends with "--XyZ--", which is
   * how MultipartRequest finds where parts end and where the last one is.
   */
  static String multipart(String note, String content) {
    return "--XyZ\r\nContent-Disposition: form-data; name=\"note\"\r\n\r\n" + note
      + "\r\n--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"some.txt\"\r\n"
      + "Content-Type: text/plain\r\n\r\n" + content + "\r\n--XyZ--\r\n";
  }

  @Test
  public void uploadsFileAndFieldAndRefusesTooLarge() throws Exception {
    String type = "multipart/form-data; boundary=XyZ";
    // "hello\n" is six bytes, so the page reports size=6 along with the file name and the plain
    // field.
    String[] r = send("/srv/x/example/upload.xtl", type, multipart("x", "hello\n"));
    assertEquals("200", r[0]);
    assertTrue(r[1], r[1].contains("filename=some.txt") && r[1].contains("size=6") && r[1].contains("note: x"));
    // The file content alone is one char more than 5 MiB, so send streams it in chunks and the
    // page must show the refusal with status 500.
    char[] big = new char[5 * 1024 * 1024 + 1];
    java.util.Arrays.fill(big, 'a');
    r = send("/srv/x/example/upload.xtl", type, multipart("x", new String(big)));
    assertEquals("500", r[0]);
    assertTrue(r[1], r[1].contains("The upload was refused"));
  }

  @Test
  public void sessionKeepsValueForItsIdOnly() throws Exception {
    String[] r = get("/srv/x/example/session.xtl?value=kept");
    // The session id is taken from the page's sid element so that the next request can name the
    // same session.
    String sid = r[1].replaceAll(".*id=\"sid\"> ([^< ]*) <.*", "$1");
    assertTrue(r[1], r[1].contains("> kept <"));
    // Passing the id as the session-id parameter brings back the value stored by the first
    // request, while a request without an id sees none.
    r = get("/srv/x/example/session.xtl?session-id=" + sid);
    assertTrue(r[1], r[1].contains("id=\"value\"> kept <") && r[1].contains(sid));
    r = get("/srv/x/example/session.xtl");
    assertTrue(r[1], r[1].contains("id=\"value\"> none <"));
  }

  // The LDAP pages run against the slapd that src/test/ldap/slapd.sh starts on port 3389.
  @Test
  public void searchesDirectoryAndShowsErrors() throws Exception {
    String body = get("/srv/x/example/ldapsearch.xtl")[1];
    assertTrue(body, body.contains("uid=ann,ou=people,dc=example,dc=com: Ann Smith <ann@example.com>"));
    assertTrue(body, body.contains("Bob Jones") && body.contains("Eve Brown"));
    // A wrong password and a base that does not exist each show the LDAP error code with its text.
    assertTrue(get("/srv/x/example/ldapsearch.xtl?passwd=bad")[1].contains("LDAP error 49: Invalid credentials"));
    assertTrue(get("/srv/x/example/ldapsearch.xtl?base=ou=none,dc=example,dc=com")[1].contains("LDAP error 32: No such object"));
  }

  @Test
  public void pagesResultsAcrossRequests() throws Exception {
    // The first request shows a page of two entries; the listing stays registered in the session,
    // so each next=1 request with that session resumes it, and once the results run out the list
    // comes back empty.
    String first = get("/srv/x/example/ldappage.xtl?session-id=pages")[1];
    assertTrue(first, first.contains("<li> Ann Smith </li> <li> Bob Jones </li> </ul>"));
    String sid = first.replaceAll(".*id=\"sid\"> (\\S+) <.*", "$1");
    assertTrue(get("/srv/x/example/ldappage.xtl?next=1&session-id=" + sid)[1].contains("<ul> <li> Eve Brown </li> </ul>"));
    assertTrue(get("/srv/x/example/ldappage.xtl?next=1&session-id=" + sid)[1].contains("<ul> </ul>"));
  }

  @Test
  public void addsModifiesRenamesAndDeletesEntry() throws Exception {
    // Runs one entry through add, modify, rename and delete, and removes every entry it made, so
    // the directory ends as it began.
    String page = "/srv/x/example/";
    String dn = "uid=zed,ou=people,dc=example,dc=com";
    assertTrue(get(page + "ldapadd.xtl?uid=zed&cn=Zed&sn=Zed&mail=zed@example.com")[1].contains("done"));
    // Adding the same entry a second time shows error 68 through the error page.
    assertTrue(get(page + "ldapadd.xtl?uid=zed&cn=Zed&sn=Zed&mail=zed@example.com")[1].contains("LDAP error 68"));
    assertTrue(get(page + "ldapmodify.xtl?uid=zed&attr=mail&value=z2@example.com")[1].contains("done"));
    assertTrue(get(page + "ldapmodify.xtl?uid=zed&op=add&attr=telephoneNumber&value=123")[1].contains("done"));
    assertTrue(get(page + "ldapsearch.xtl?filter=(uid=zed)")[1].contains(dn + ": Zed <z2@example.com>"));
    assertTrue(get(page + "ldapmodify.xtl?uid=zed&op=delete&attr=telephoneNumber&value=123")[1].contains("done"));
    // Deleting a value that was already deleted shows error 16.
    assertTrue(get(page + "ldapmodify.xtl?uid=zed&op=delete&attr=telephoneNumber&value=123")[1].contains("LDAP error 16"));
    assertTrue(get(page + "ldaprename.xtl?uid=zed&to=zak")[1].contains("done"));
    // After the rename the old uid finds nothing, and the entry is deleted under its new DN.
    assertTrue(get(page + "ldapsearch.xtl?filter=(uid=zed)")[1].contains("<ul> </ul>"));
    assertTrue(get(page + "ldapdelete.xtl?dn=uid=zak,ou=people,dc=example,dc=com")[1].contains("done"));
    assertTrue(get(page + "ldapdelete.xtl?dn=uid=zak,ou=people,dc=example,dc=com")[1].contains("LDAP error 32"));
    assertTrue(get(page + "ldapadd.xtl?uid=zed&cn=Zed&sn=Zed&mail=z@x")[1].contains("done"));
    // A child under the new entry makes it a non-leaf, so a plain delete is refused, while a
    // delete with subtree scope removes both.
    assertTrue(get(page + "ldapadd.xtl?uid=kid&cn=Kid&sn=Kid&mail=k@x&parent=" + dn)[1].contains("done"));
    assertTrue(get(page + "ldapdelete.xtl?dn=" + dn)[1].contains("LDAP error 66: Operation not allowed on nonleaf"));
    assertTrue(get(page + "ldapdelete.xtl?scope=subtree&dn=" + dn)[1].contains("done"));
    assertTrue(get(page + "ldapsearch.xtl?filter=(|(uid=zed)(uid=kid))")[1].contains("<ul> </ul>"));
  }

  /**
   * Counts the nameless trials so that each one gets its own file name.
   */
  static int trials;

  // serves a page written for the test alone (at name, a file or a folder's index.xtl), then
  // removes it
  static String[] trial(String name, String xtl) throws Exception {
    // With a name, the template becomes that folder's index.xtl and the folder path is requested;
    // without one it is a numbered file.
    java.io.File f = new java.io.File("src/main/webapp/templates/example/" + (name != null ? name + "/index.xtl" : "trial" + (++trials) + ".xtl"));
    try {
      f.getParentFile().mkdirs();
      java.nio.file.Files.write(f.toPath(), xtl.getBytes());
      return get("/srv/x/example/" + (name != null ? name : f.getName()));
    } finally {
      f.delete();
      // The folder is deleted only after its file, since File.delete does not remove a folder that
      // still has contents.
      if (name != null)
        f.getParentFile().delete();
    }
  }

  static String trial(String xtl) throws Exception {
    // Wraps the markup in a response tag and returns only the body.
    return trial(null, "<servlet:response>" + xtl + "</servlet:response>")[1];
  }

  /**
   * The attributes every LDAP tag in these trials shares: credentials read from the admin property
   * set through the properties space, the response kept under id r, and the pages that print done
   * or the LDAP error.
   */
  static final String MANAGER = " user=\"{properties|admin[ldap.user]}\" passwd=\"{properties|admin[ldap.passwd]}\" response-id=\"r\""
    + " on-success=\"/example/ldapdone.xtl\" on-failure=\"/example/ldaperror.xtl\"";

  @Test
  public void addsWithItsOwnSetAndRenamesOnlyToANewDn() throws Exception {
    String page = "/srv/x/example/";
    // Three attr tags fill space s with objectclass, cn and sn, and the add then creates the entry
    // from that space.
    String add = "<ldap:attr id=\"s\" attr=\"objectclass\">inetOrgPerson</ldap:attr><ldap:attr id=\"s\" attr=\"cn\">%s</ldap:attr>"
      + "<ldap:attr id=\"s\" attr=\"sn\">%s</ldap:attr><ldap:add id=\"s\" dn=\"uid=%s,ou=people,dc=example,dc=com\"" + MANAGER + "/>";
    String body = trial("<xtl:newspace id=\"s\"/>" + String.format(add, "One", "One", "one") + String.format(add, "Two", "Two", "two"));
    assertTrue(body, body.matches(".*done.*done.*"));
    body = get(page + "ldapentry.xtl?dn=uid=two,ou=people,dc=example,dc=com")[1];
    // Both adds use one space, so the second entry must hold only its own values, with none left
    // over from the first.
    assertTrue(body, body.contains("<dd> Two </dd>") && !body.contains("One"));
    get(page + "ldapdelete.xtl?dn=uid=one,ou=people,dc=example,dc=com");
    get(page + "ldapdelete.xtl?dn=uid=two,ou=people,dc=example,dc=com");

    assertTrue(get(page + "ldapadd.xtl?uid=ren&cn=Ren&sn=Ren&mail=r@x")[1].contains("done"));
    // Giving the entry a second uid value sets up the rename that follows.
    assertTrue(get(page + "ldapmodify.xtl?uid=ren&op=add&attr=uid&value=renny")[1].contains("done"));
    body = trial("<ldap:rename old-dn=\"uid=ren,ou=people,dc=example,dc=com\"" + MANAGER + "/>");
    // A rename with only the old DN and no new one is refused with error 89.
    assertTrue(body, body.contains("LDAP error 89"));
    assertTrue(get(page + "ldaprename.xtl?uid=ren&to=rex")[1].contains("done"));
    body = get(page + "ldapentry.xtl?dn=uid=rex,ou=people,dc=example,dc=com")[1];
    // The renamed entry keeps its extra uid value and the new one, and loses the old value that
    // named it.
    assertTrue(body, body.contains("<dd> renny </dd>") && body.contains("<dd> rex </dd>") && !body.contains("<dd> ren </dd>"));
    assertTrue(get(page + "ldapdelete.xtl?dn=uid=rex,ou=people,dc=example,dc=com")[1].contains("done"));
  }

  @Test
  public void readsEntrySchemaAndDn() throws Exception {
    String page = "/srv/x/example/";
    // Attributes are listed as dt and dd pairs, in the order the page gives them.
    assertTrue(get(page + "ldapentry.xtl?dn=uid=bob,ou=people,dc=example,dc=com")[1].contains("<dt> cn </dt> <dd> Bob Jones </dd> <dt> sn </dt> <dd> Jones </dd>"));
    String body = get(page + "ldapschema.xtl?oc=person")[1];
    // The schema page prints the object class's required and optional attributes in order.
    assertTrue(body, body.contains("Required: sn cn <") && body.contains("Optional: userPassword telephoneNumber seeAlso description <"));
    body = get(page + "ldapdn.xtl?dn=uid=ann,ou=people,dc=example,dc=com")[1];
    assertTrue(body, body.contains("ou=people,dc=example,dc=com </p> <p id=\"leaf\"> ann </p>"));
    // The DN's components are listed from the root down to the leaf.
    assertTrue(body, body.contains("<li> dc=com </li> <li> dc=example </li> <li> ou=people </li> <li> uid=ann </li>"));
  }

  @Test
  public void searchesOverLdapsOnlyWhenSecureHeaderIsOn() throws Exception {
    // The test directory under target/slapd is passed as both the server root and the admin root.
    String root = new java.io.File("target/slapd").getAbsolutePath();
    HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + "/srv/x/example/ldapsecure.xtl").openConnection();
    c.setRequestProperty("admin.configds.secure", "on");
    c.setRequestProperty("admin.serverroot", root);
    c.setRequestProperty("admin.adminroot", root);
    String body = new String(c.getInputStream().readAllBytes(), "ISO-8859-1").replaceAll("\\s+", " ");
    assertTrue(body, body.contains("<li> Ann Smith </li> <li> Bob Jones </li> <li> Eve Brown </li>"));
    // Without the secure header the same page fails with error 80 instead of listing entries.
    assertTrue(get("/srv/x/example/ldapsecure.xtl")[1].contains("LDAP error 80"));
    // without the server root the secure connection can't be made: no plain one in its place
    c = (HttpURLConnection) new URL("http://localhost:" + port + "/srv/x/example/ldapsearch.xtl").openConnection();
    c.setRequestProperty("admin.configds.secure", "on");
    body = new String(c.getInputStream().readAllBytes(), "ISO-8859-1");
    assertTrue(body, body.contains("LDAP error 91") && !body.contains("Ann Smith"));
  }

  @Test
  public void sendsTextHtmlAndMultiPartMail() throws Exception {
    String page = "/srv/x/example/";
    // Messages are cleared so the three sent below sit at indexes 0, 1 and 2.
    mails.clear();
    // The text has a line that starts with a dot, which SMTP requires the client to double and the
    // server to strip, so the stored message must show it exactly as sent.
    assertTrue(get(page + "mail.xtl?to=ann@example.com&subject=Hi&text=Hello%0D%0A.dot+line%0D%0Abye")[1].contains("sent"));
    assertTrue(get(page + "mailhtml.xtl?to=ann@example.com&subject=Hi&text=.dot")[1].contains("sent"));
    assertTrue(get(page + "mailmulti.xtl?to=ann@example.com&text=Hello%0D%0A.dot")[1].contains("sent"));
    String text = (String) mails.elementAt(0);
    assertTrue(text, text.contains("From: xtl@localhost\r\nTo: ann@example.com\r\nSubject: Hi\r\n"));
    assertTrue(text, text.endsWith("\r\n\r\nHello\r\n.dot line\r\nbye\r\n"));
    String html = (String) mails.elementAt(1);
    // The HTML body is sent with its markup broken over lines, and the pattern allows any run of
    // spaces inside it.
    assertTrue(html, html.matches("(?s).*Content-Type: text/html; charset=us-ascii;\r\n\r\n +<h1>\r\nHi +</h1>\r\n +<p>\r\n\\.dot +</p>\r\n\r\n"));
    String multi = (String) mails.elementAt(2);
    // The boundary comes from the message's own header, so the split does not depend on how it is
    // generated.
    String b = multi.replaceAll("(?s).*boundary=\"([^\"]+)\".*", "$1");
    String[] parts = multi.split("\r\n--" + b);
    // Splitting gives the headers before the first part, three parts, and the closing remainder,
    // five pieces in all.
    assertEquals(multi, 5, parts.length);
    assertTrue(parts[1], parts[1].endsWith("text/plain; charset=us-ascii;\r\nContent-Transfer-Encoding: 7bit\r\n\r\nHello\r\n.dot\r\n"));
    assertTrue(parts[2], parts[2].contains("text/html") && parts[2].contains("<b>\r\nHello\r\n.dot"));
    assertTrue(parts[3], parts[3].endsWith("Content-Transfer-Encoding: base64\r\n\r\nQm9iIEpvbmVz\r\n"));
    // The last piece starts with the "--" that closes the multipart body.
    assertTrue(parts[4].startsWith("--\r\n"));
  }

  @Test
  public void mailErrorsShowOnThePage() throws Exception {
    String body = get("/srv/x/example/mail.xtl?text=x")[1];
    // Leaving out the to address makes the server refuse the recipient, and the page shows the
    // start of its 5xx reply.
    assertTrue(body, body.contains("Mail not sent: 5"));
    body = get("/srv/x/example/mail.xtl?to=ann@example.com&text=TOOBIG")[1];
    assertTrue(body, body.contains("Mail not sent: 552"));
    // With the mail server stopped the page must report the refused connection; the finally block
    // restarts it for the tests that follow.
    smtp.stop();
    try {
      assertTrue(get("/srv/x/example/mail.xtl?to=ann@example.com&text=x")[1].contains("Mail not sent: Connection refused"));
    } finally {
      startSmtp();
    }
  }

  @Test
  public void smtpClientMainSendsTestMessage() throws Exception {
    mails.clear();
    // main with a host and port sends its built-in test message to the local server.
    com.meltatra.xtl.utils.SmtpClient.main(new String[] { "localhost", "2525" });
    assertTrue(((String) mails.elementAt(0)).endsWith("\r\n\r\nHelloooooooo\r\ngoodbye\r\nand ciao\r\n\r\n"));
    // a part given as bytes goes into the message and nowhere else
    java.io.PrintStream err = System.err;
    java.io.ByteArrayOutputStream errors = new java.io.ByteArrayOutputStream();
    // Standard error is captured so the check below can tell whether the part's bytes were echoed
    // there, and it is put back in the finally block.
    System.setErr(new java.io.PrintStream(errors, true));
    try {
      com.meltatra.xtl.utils.SmtpClient c = new com.meltatra.xtl.utils.SmtpClient();
      c.initialize("localhost", 2525, "a@example.com", "b@example.com", "bytes");
      c.setMulti();
      java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
      bytes.write("PART-BYTES".getBytes());
      c.part("text/plain", bytes, "7bit");
      c.close();
    } finally {
      System.setErr(err);
    }
    assertTrue(((String) mails.elementAt(1)).contains("\r\n\r\nPART-BYTES\r\n"));
    assertTrue(errors.toString(), !errors.toString().contains("PART-BYTES"));
  }

  @Test
  public void valuesAndSubstitutionsFromAPage() throws Exception {
    String body = get("/srv/x/example/values.xtl?who=Ann")[1];
    String[] expected = { "ref\"> Ann <", "default\"> fallback <", "subst\"> Hi Ann, none, port 3389 <", "str\"> ANN AND MORE <",
      "strings\"> green of 3 <", "incr\"> 3 <", "enc\"> a+b%26c <", "xfer\"> Ann <", "map\"> rouge <", "class=\"Ann\"> attr <",
      "<!-- a comment -->", "eval\"> <p id=\"done\"> done </p>", "<pre> &lt;p id=\"done\"&gt; done &lt;/p&gt; </pre>", "trace\"> traced <" };
    for (int i = 0; i < expected.length; i++)
      assertTrue(expected[i] + " in " + body, body.contains(expected[i]));
    // The generated id is x- followed by digits.
    assertTrue(body, body.matches(".*genid\"> x-\\d+ <.*"));
  }

  @Test
  public void conditionsTrueAndFalse() throws Exception {
    // Each condition tag prints one branch, so a single request covers equals, presence, and, or,
    // not and regular expressions.
    assertTrue(get("/srv/x/example/conditions.xtl?color=red&size=2&code=abc-12")[1].contains("<p id=\"equals\"> red </p> <p id=\"equals2\"> not Blue </p> "
      + "<p id=\"present\"> size given </p> <p id=\"and\"> both </p> <p id=\"or\"> either </p> <p id=\"not\"> a color </p> <p id=\"regexp\"> abc 12 </p>"));
    assertTrue(get("/srv/x/example/conditions.xtl?color=Blue&code=x")[1].contains("<p id=\"equals\"> not red </p> <p id=\"equals2\"> Blue </p> "
      + "<p id=\"present\"> no size </p> <p id=\"and\"> not both </p> <p id=\"or\"> either </p> <p id=\"not\"> a color </p> <p id=\"regexp\"> no match </p>"));
    // Without parameters, or finds neither value and not finds no color.
    assertTrue(get("/srv/x/example/conditions.xtl")[1].contains("<p id=\"or\"> neither </p> <p id=\"not\"> no color </p>"));
  }

  @Test
  public void loopsListsAndSort() throws Exception {
    String body = get("/srv/x/example/loops.xtl?n=3&items=pear,apple,fig")[1];
    assertTrue(body, body.contains("<ol id=\"loop\"> <li> 1 odd </li> <li> 2 even </li> <li> 3 odd </li> </ol>"));
    assertTrue(body, body.contains("<ul id=\"list\"> <li> 0: pear </li> <li> 1: apple </li> <li> 2: fig </li> </ul>"));
    assertTrue(body, body.contains("<ul id=\"sort\"> <li> apple </li> <li> fig </li> <li> pear </li> </ul>"));
    assertTrue(body, body.contains("<li> n=3 </li>") && body.contains("<li> a=one </li>") && body.contains("<li> vars </li>") && body.contains("in a block"));
    assertTrue(get("/srv/x/example/loops.xtl?items=b,a,c&order=descending")[1].contains("<ul id=\"sort\"> <li> c </li> <li> b </li> <li> a </li> </ul>"));
    // A zero count and an empty list produce no items at all, so each list element closes right
    // after it opens.
    body = get("/srv/x/example/loops.xtl?n=0&items=")[1];
    assertTrue(body, body.contains("<ol id=\"loop\"></ol> <ul id=\"list\"></ul> <ul id=\"sort\"></ul>"));
  }

  @Test
  public void spacesConstantsAndPropertySetSavedAndReadBack() throws Exception {
    String body = get("/srv/x/example/spaces.xtl?x=1&color=green")[1];
    assertTrue(body, body.contains("newspace\"> 1 <") && body.contains("consts\"> bar 666 <") && body.contains("color\"> green <"));
    // The saved property set is read back from target/classes, where parent-first loading finds
    // it.
    java.io.File saved = new java.io.File("target/classes/example/settings.properties");
    assertTrue(new String(java.nio.file.Files.readAllBytes(saved.toPath())).contains("color=green"));
    assertTrue(get("/srv/x/example/spaces.xtl?color=blue")[1].contains("color\"> blue <"));
    // Without x the new space holds no value and the page prints its default.
    assertTrue(get("/srv/x/example/spaces.xtl")[1].contains("newspace\"> none <"));
  }

  @Test
  public void misusedTagsShowTheirErrors() throws Exception {
    String body = get("/srv/x/example/tagerrors.xtl?space=unknown")[1];
    // Each misused tag shows its error on the page, and the page goes on to the tags after it.
    assertTrue(body, body.contains("xtl:regexp: missingAttribute (regexp is a required attribute)"));
    assertTrue(body, body.contains("<b>malformedPattern</b> with message: <b>Unmatched parentheses.</b>"));
    assertTrue(body, body.contains("<ul id=\"nolabel\"> <li> no list-id </li> </ul> <p id=\"noset\"> no such set </p> <p id=\"after\"> after </p>"));
  }

  @Test
  public void everyTagNameResolvesToItsClass() throws Exception {
    // Every mapping line in the tag class table must name a class that loads; Class.forName fails
    // the test otherwise.
    String[] lines = new String(getClass().getResourceAsStream("/com/meltatra/xtl/core/DOMClasses.properties").readAllBytes()).split("\n");
    for (int i = 0; i < lines.length; i++)
      if (lines[i].indexOf('=') > 0)
        Class.forName(lines[i].substring(lines[i].indexOf('=') + 1).trim());
  }

  @Test
  public void changedTemplateIsReloaded() throws Exception {
    java.io.File f = new java.io.File("src/main/webapp/templates/example/changing.xtl");
    try {
      java.nio.file.Files.write(f.toPath(), "<servlet:response><p>first</p></servlet:response>".getBytes());
      assertTrue(get("/srv/x/example/changing.xtl")[1].contains("first"));
      java.nio.file.Files.write(f.toPath(), "<servlet:response><p>second</p></servlet:response>".getBytes());
      // Moving the timestamp two seconds ahead makes the change show even when both writes fall in
      // the same tick of the file system's clock.
      f.setLastModified(System.currentTimeMillis() + 2000);
      assertTrue(get("/srv/x/example/changing.xtl")[1].contains("second"));
    } finally {
      f.delete();
    }
  }
}
