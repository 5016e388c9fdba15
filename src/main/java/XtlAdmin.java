/*
 * Serves GET and POST requests by running an XTL template chosen from the request URI. init wires
 * up the properties system, logging, the timer, session and user controls, the template and output
 * DOM implementations and a global space tree. It then restores a library template cache and runs
 * an optional start-up template. process chains per-request spaces (parameters, servlet objects,
 * browser kind, locale, app path values) onto the global spaces, loads the template through the
 * template manager and evaluates its root into a new output document. Errors go through splatErr,
 * which prefers a template named by a property and otherwise writes a small HTML page.
 */
import com.meltatra.dom.DOMImplementation;
import com.meltatra.dom.Document;
import com.meltatra.dom.ErrorHandler;
import com.meltatra.dom.SAXHandler;
import com.meltatra.properties.Properties;
import com.meltatra.properties.PropertiesDirManager;
import com.meltatra.properties.PropertiesFileManager;
import com.meltatra.properties.PropertiesManager;
import com.meltatra.xtl.DefaultTemplateManager;
import com.meltatra.xtl.Listing;
import com.meltatra.xtl.Space;
import com.meltatra.xtl.Spaces;
import com.meltatra.xtl.TemplateManager;
import com.meltatra.xtl.Trace;
import com.meltatra.xtl.XTL;
import com.meltatra.xtl.XtlPropertiesManager;
import com.meltatra.xtl.core.SessionControl;
import com.meltatra.xtl.core.Timer;
import com.meltatra.xtl.core.UsersControl;
import com.meltatra.xtl.core.spaces.BasicSpace;
import com.meltatra.xtl.core.spaces.BasicSpaces;
import com.meltatra.xtl.core.spaces.ParamSpace;
import com.meltatra.xtl.core.spaces.PropertiesSpace;
import com.meltatra.xtl.dom.Element;
import com.meltatra.xtl.dom.Substitution;
import com.meltatra.xtl.http.Blob;
import com.meltatra.xtl.http.MultipartRequest;
import com.meltatra.xtl.http.spaces.BlobSpace;
import com.meltatra.xtl.http.spaces.HttpServletRequestSpace;
import com.meltatra.xtl.http.spaces.ServletParams;
import com.meltatra.xtl.utils.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Writer;
import java.net.URL;
import java.util.Enumeration;
import java.util.Locale;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.SAXParseException;

/**
 * Acts as its own XTL logger, properties logger and properties manager; init registers this
 * instance for each of those roles.
 */
public class XtlAdmin extends HttpServlet
  implements Logger, com.meltatra.properties.Logger,  PropertiesManager, XtlPropertiesManager
{
  // Version Info
  private static final String version="1.0.2", product="IDP-Builder", release="07-Jan-2000";

  static String parserClass = "com.meltatra.xtl.sax.XPDriver";

  /**
   * Passed to XTL.setSpacePaths in init, in this order.
   */
  protected static String []spacePaths = { "local", "request.params", "session", "global" };
  protected static String URLseparator = "/";
  protected static char URLseparatorChar = URLseparator.charAt(0);

  /**
   * Static, so every instance of this servlet shares the last handler built by init.
   */
  protected static SAXHandler handler = null;

  /**
   * Root space tree shared by all requests. init adds global, servlet.params, sessions and
   * properties to it, and each request's local tree is chained onto it.
   */
  protected Spaces globalSpaces = new BasicSpaces("top");

  /**
   * Prefix used by makeRootRelFileName. It is left null unless set elsewhere.
   */
  protected String serverRoot = null;

  // server.root-rel path on where we find our templates
  protected String templatePath = null;

  /**
   * Per-request working state held in instance fields. process writes templateLocation from the
   * request URI, and stripTemplateLocation then rewrites it and sets templateDir and serverName;
   * process does both under its lock and copies the results into locals of its own.
   */
  protected String templateLocation = null;
  protected String templateDir = null;
  protected String serverName = null;

  /**
   * Stays null until init runs, so the log methods drop messages before then.
   */
  protected ServletContext context = null;

  /**
   * templateDOMImpl parses and validates input templates, while outputDOMImpl backs every output
   * Document built in process and evalTemplateFromProperty.
   */
  protected DOMImplementation templateDOMImpl = null;
  protected DOMImplementation outputDOMImpl = null;

  /**
   * Names the properties set that getXtlProperty reads. The constructor sets it to admin.
   */
  protected String propertiesName = null;

  /**
   * Created in init. evalTemplateFromProperty and process both need it, so neither can work before
   * init succeeds.
   */
  protected TemplateManager templateMgr = null;


  /**
   * Emits a log message for the XTL runtime.
   * @param msg String log message
   */
  public void log(String msg)
  {
    // Messages are discarded silently while no servlet context is known.
    if (context != null)
      context.log(msg);
  }

  /**
   * Emits a log message for the XTL runtime.
   * @param ex Exception - will also get a stack trace dump in the log
   * @param msg String log message
   */
  public void log(Exception ex, String msg)
  {
    if (context != null)
      context.log(ex, msg);
  }

  /**
   * Implementation of com.meltatra.properties.Logger
   * @param msg Message to log
   */
  public void write(String msg)
  {
    // Prefixes messages with [LDAP] so output from the properties library stands out in the
    // servlet log.
    if (context != null)
      context.log("[LDAP]: " + msg);
  }

  /** Constructor.  Default properties are admin
   */
  public XtlAdmin()
  {
    propertiesName = "admin";
  }


  /**
   * Create the DOMImplementation to use in processing input templates.
   * This method determines the Tag set to use.  It first tries the value
   * of the xtl.template.classes.lists property, and if not set
   * it uses TagClassesLists.
   *
   * So in order to control which tag set you want, set the property
   * xtl.template.classes.lists in the <XTLROOT>/properties/admin.properties file,
   * and then put in your server classpath.
   *
   * <code>
   * #change the template classes list (tag library list) that is used to
   * # instantiate the template DOMImplementation
   * xtl.template.classes.lists=MyTagClassesLists
   * </code>
   * <p>
   *
   * @return DOMImplementation instance to parse/vallidate documents
   */
  protected DOMImplementation createDOMImplementation()
  {
    // A null default lets an unset property fall back to TagClassesLists. The log line names the
    // resolved list with a .properties suffix.
    String tagClassesLists = getXtlProperty("xtl.template.classes.lists", null);
    if (tagClassesLists == null)
      tagClassesLists = "TagClassesLists";

    log("Xtl Servlet using tagClassesList: "+ tagClassesLists+".properties");
    return new DOMImplementation(tagClassesLists, XTL.defaultTagClasses());
  }


  /**
   * Get the URL to a resource from the system class path.
   * @param resource Resource to find. Probably a properties file
   * @return URL of resource or null if not found.
   */
  public URL getResource(String resource)
  {
    // Looks through the servlet's class loader; getResource returns null when the resource is
    // absent.
    return XtlAdmin.class.getClassLoader().getResource(resource);
  }

  /**
   * If not read, read the XTL run scripts properties and get the
   * key out of it.
   *
   * This property file used for servlets is in
   * <XTLROOT>/properties/admin.properties.
   *
   * @param prop Property name.
   * @param dflt Default value if not set.
   * @return Value of property or default if not set
   */
  public String getXtlProperty(String prop, String dflt)
  {
    // Reads from the propertiesName set (admin by default). The default value comes back when the
    // key is unset.
    return Properties.getProperty(propertiesName, null, prop, dflt);
  }


  /**
   * Escapes text for inclusion in an HTML page; null becomes "null".
   */
  private static String escapeHtml(String s)
  {
    if (s == null) return "null";
    // Ampersand is replaced first so the entities added by later replacements are not escaped
    // again; for example a<b&c becomes a&lt;b&amp;c.
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }


  /**
   * Tells whether a template location, as taken from the request URI,
   * would name a file outside the template directory tree.
   */
  private static boolean leavesTemplateRoot(String location)
  {
    if (location == null) return false;
    // If decoding throws, decoded keeps the raw string, so the same text is checked twice.
    String decoded = location;
    try {
      decoded = java.net.URLDecoder.decode(location, "UTF-8");
    } catch (Exception ex) {
    }
    // Checking both the raw and URL-decoded forms catches encoded traversal: %2e%2e/x decodes to
    // ../x and is rejected, and %2Fetc decodes to an absolute /etc.
    String[] paths = { location, decoded };
    for (int p = 0; p < paths.length; p++) {
      if (new File(paths[p]).isAbsolute()) return true;
      // Splits on both forward and back slashes so a .. segment is found with either separator.
      String[] parts = paths[p].split("[/\\\\]");
      for (int i = 0; i < parts.length; i++)
	if (parts[i].equals("..")) return true;
    }
    return false;
  }


  /**
   * Splat an error to the client
   * @param res Servlet response to stream on to
   * @param spaces the request's spaces that the template runs against
   * @param tmpl Property naming the template to run. If null, just report error
   * @param tit a <title> HMTL page to send to the client.
   * @param bod a <body> HTML to send to the client.
   */

  protected void splatErr(HttpServletResponse res, Spaces spaces, String tmpl, String tit, String bod)
  {
    try {
      // When the property names a template that loads and evaluates, that template stands in for
      // the page and nothing is written here. A null tmpl or a failed evaluation falls through to
      // the built-in HTML.
      if (!evalTemplateFromProperty(tmpl, spaces)) {
	res.setContentType("text/html");
	Writer out = res.getWriter();
	// tit and bod are written as given, so callers escape any request-derived text before passing
	// it in.
	out.write("<html><head><title>"+tit+"</title></head>");
	out.write("<body>");
	out.write(bod);
	out.write("</body></html>");
	out.flush();
	out.close();
	// Only the title is logged, prefixed with the runtime class name.
	log(this.getClass().getName() + ": " + tit);
	return;
      }
    } catch (Exception ex) {
      // A failure while writing the error page is only logged; the caller still returns normally.
      log(ex, "failed to splatErr");
    }
  }

  /**
   * Re-registers the loggers, rebuilds templateDOMImpl from the current properties, and re-reads
   * the dynamic-updates switch. Unlike init, the properties logger is set here without checking
   * the tracer levels.
   */
  public void resynch()
  {
    if (XTL.isTracing)
      XTL.trace(Trace.GENERIC, this.getClass().getName() + " resynching");
    XTL.setLogger(this);
    com.meltatra.properties.Properties.setLogger(this);

    templateDOMImpl = createDOMImplementation();
    if (XTL.isTracing)
      XTL.trace(Trace.GENERIC, this.getClass().getName() + " resynched");

    // dynamic updates
    String updatesStr = getXtlProperty("com.meltatra.xtl.dynamic-updates", null);

    // Only the exact string true turns dynamic updates on; a missing key or any other value turns
    // them off.
    if (updatesStr != null && updatesStr.equals("true"))
      XTL.setDynamicUpdates(true);
    else
      XTL.setDynamicUpdates(false);
  }

  /**
   * Called by the servlet container to indicate to a servlet that the
   * servlet is being placed into service.
   *
   * @param config Servlet's configuration
   *
   * @exception ServletException If servlet initialization fails.
   */
  public void init(ServletConfig config) throws ServletException
  {
    super.init(config);
    // context must be set before the log calls below, or their messages are dropped.
    context = getServletContext();

    // A servlet init parameter overrides the JVM system property of the same name for the whole
    // process.
    String baseDir = config.getInitParameter("xtl.base.dir");
    if (baseDir != null)
      java.lang.System.getProperties().put("xtl.base.dir", baseDir);

    log(product + "["+version+":"+release+"] initializing on:\n    " +
	    java.lang.System.getProperty("os.name") + "[" +
	    java.lang.System.getProperty("os.arch") + ", " +
	    java.lang.System.getProperty("os.version") + "]" +
	    "  java: " + java.lang.System.getProperty("java.vendor") +
	    "[" + java.lang.System.getProperty("java.version") + "]" +
	    " in " + java.lang.System.getProperty("java.home") +
	    ", xtl.base.dir = " + baseDir);

    com.meltatra.xtl.XTL.product = product;
    com.meltatra.xtl.XTL.release = release;
    com.meltatra.xtl.XTL.version = version;

    log("initializing DirectoryPortal Builder");

    log("effective classpath = '" + java.lang.System.getProperty("java.class.path") + "'");
    Document.init(this.getClass().getName(), this);

    // All setup after this point runs inside one try. On an exception, the rest is skipped and the
    // servlet still goes into service with whatever fields were already set.
    try {
      // The managers must be registered before the admin properties are loaded below, because that
      // load goes through them.
      com.meltatra.properties.Properties.setPropertiesManager(this);
      com.meltatra.xtl.XTL.setXtlPropertiesManager(this);

      PropertiesFileManager pfm = new PropertiesFileManager();
      com.meltatra.properties.Properties.setFileManager(pfm);
      log("Setting Properties File Manager: "+pfm);

      //check out LDAP stuff
      String propsHost = java.lang.System.getProperty("props.host");
      // A directory-backed properties manager is added only when the props.host system property is
      // present. A missing user or password becomes an empty string.
      if (propsHost != null) {
	String propsUser = java.lang.System.getProperty("props.user");
	if (propsUser == null) propsUser = "";

	String propsPasswd = java.lang.System.getProperty("props.passwd");
	if (propsPasswd == null) propsPasswd = "";

	int propsPort = 389;
	try {
	  // Integer.parseInt throws when props.port is absent or not numeric, and the catch keeps the
	  // default 389.
	  propsPort = Integer.parseInt(java.lang.System.getProperty("props.port"));
	} catch (Throwable t) {
	}

	PropertiesDirManager pdm =  new PropertiesDirManager(propsHost, propsPort, propsUser, propsPasswd);
	com.meltatra.properties.Properties.setDirectoryManager(pdm);
	log("Setting Properties Directory Manager: "+pdm);
      }
      com.meltatra.properties.Properties.setSearchMode(1);


      // load the admin properties
      com.meltatra.properties.Properties.getProperties(propertiesName, null);

      XTL.setLogger(this);
      // The properties library gets this logger only when the PROPS level is traced.
      if ((Trace.PROPS & XTL.getTracer().getLevels()) != 0)
      	com.meltatra.properties.Properties.setLogger(this);

      XTL.trace(Trace.GENERIC, this.getClass().getName() + " testing");

      // dynamic updates
      String updatesStr = getXtlProperty("com.meltatra.xtl.dynamic-updates", null);

      if (updatesStr != null && updatesStr.equals("true"))
	XTL.setDynamicUpdates(true);
      else
	XTL.setDynamicUpdates(false);

      // setup servlet.params and global Space before session
      Space global = new BasicSpace();
      global.setValue("context", config.getServletContext());
      globalSpaces.addSpace("global", global);

      // Exposes the servlet's init parameters to templates as the servlet.params space.
      ServletParams servletParams = new ServletParams(config);
      globalSpaces.addSpace("servlet.params", servletParams);
      String periodStr = getXtlProperty("timer.tick.interval", "300000");

      // A timer.tick.interval value that does not parse leaves tickPeriod at its 300000 default.
      long tickPeriod = 300000;
      try { // period param is in properties as a string
	tickPeriod = Long.parseLong(periodStr);
      } catch (Exception ex) {
      }

      Timer.init(tickPeriod);
      // The same sessions space is handed to SessionControl and published in globalSpaces under
      // sessions.
      Space sessions = new BasicSpace();
      SessionControl.init(sessions);
      globalSpaces.addSpace("sessions", sessions);

      UsersControl.init();

      globalSpaces.addSpace("properties", new PropertiesSpace());

      // setup the template DOMImplementation
      // templateDOMImpl processes and validates input templates
      templateDOMImpl = createDOMImplementation();


      // Order matters here: templateDOMImpl must exist before the ErrorHandler and handler.init
      // use it, and the handler is given to the manager before the manager is registered with XTL.
      templateMgr  = new DefaultTemplateManager();
      handler = new SAXHandler();
      templateMgr.setSAXHandler(handler);
      XTL.setTemplateManager(templateMgr);
      ErrorHandler eh = new ErrorHandler(templateDOMImpl, handler);
      handler.init(templateDOMImpl, eh);

      // setup output DOMImplementation
      // outputDOMImpl processes and validates output document

      String outputClassesLists = getXtlProperty("xtl.output.classes.lists", null);

      log("Using outputClassesList: "+ outputClassesLists);
      // outputClassesLists may be null when the property is unset; it is passed on as is, with no
      // default tag classes.
      outputDOMImpl = new DOMImplementation(outputClassesLists, null);
      XTL.setOutputDOMImpl(outputDOMImpl, this);

      XTL.setSpacePaths(spacePaths);

      // With serverRoot null, the property value is used unchanged.
      templatePath = makeRootRelFileName(getXtlProperty("xtl.app.template.path", null));

      if (templatePath != null) {
	// A path that is not a directory is dropped. The template manager is then never given a path.
	if (!(new File(templatePath)).isDirectory()) {
	  log("Template path: "+templatePath+" not a directory! Using server document root");
	  templatePath = null;
	} else {
	  templateMgr.setTemplatePath(templatePath);
	  log("Template path set to: " + templatePath);
	}
      } else {
	log("Niether xtl.app.template.path or -Dxtl.server.root set!\n"+
	    "PLEASE USE ONE OF THESE TO ESTABLISH THE ROOT OF THE TEMPLATE DIRECTORY TREE!!");
	// try to be useful!
	templatePath = "/PLEASE/SET/THE/TEMPLATE/DIRECTORY/ROOT";
      }

      // The following allows the use of {var} in addition to ${var}
      Substitution.setCurlyEnclosures(true);

      global.setValue("version", version);
      global.setValue("product", product);
      global.setValue("release", release);

      log(product + " version: " + version + ", release: " + release + " initialized.");

      // Init cached templates, with path = xtl.lib.template.cache
      // property.
      String templateCachePath = getXtlProperty("xtl.lib.template.cache", null);
      if (templateCachePath != null) {
	// The cache is restored before the initial template runs, so that template can use library
	// templates.
	if (!XTL.restoreTemplates(templateCachePath))
	  log("Failed to restore library Template Cache: '"+templateCachePath+"'");
      } else {
	log("xtl.lib.template.cache not set. No library loaded");
      }

      // Once the cache is restored, run the first template.
      // The first template is defined by the property initial.template.
      // If prop not set, then do nothing.
      evalTemplateFromProperty("initial.template", globalSpaces);

    } catch (Exception ex) {
      log(ex, "exception during servlet init");
      ex.printStackTrace();
    }
  }

  protected String makeRootRelFileName(String name)
  {
    // A null name gives null. Otherwise serverRoot is joined with a slash, so serverRoot /srv and
    // name t give /srv/t.
    if (name == null) return null;
    if (serverRoot != null)
      return serverRoot + URLseparator + name;
    return name;
  }

  boolean evalTemplateFromProperty(String prop, Spaces spaces)
  {
    // Returns true only when prop resolves to a file name, the template loads as non-null, and
    // evaluation does not throw. The boolean from eval is ignored.
    if (prop != null) {
      String templateFile = getXtlProperty(prop, null);
      if (XTL.isTracing)
	XTL.trace(Trace.GENERIC_DETAIL,
		  this.getClass().getName() +
		  "  evalTemplateFromProperty '"+prop+"' ==> '" + templateFile + "'");

      try {
	if (templateFile != null) {
	  Document template = templateMgr.getTemplate(templateFile, null);
	  if (template != null) {
	    Object root = template.getDocumentElement();
	    Element templateRoot = (Element)root;
	    Document output = new Document(outputDOMImpl);
	    // Evaluates against the given spaces: globalSpaces at init, the request's for an error
	    // template, whose servlet:response writes to the client. The output document is discarded
	    // afterwards.
	    templateRoot.eval(spaces, output, output.getDocumentElement());
	    return true;
	  }
	}
      } catch (Exception ex) {
	// Exceptions are logged through XTL and turned into a false return.
	XTL.log(ex, "evalTemplateFromProperty failed for '"+prop+"'");
      }
    }
    return false;
  }

  protected void stripTemplateLocation()
  {
    // The fields are reset first, so every early return leaves serverName and templateDir empty
    // rather than holding the previous request's values.
    serverName = "";
    templateDir = "";

    if (templateLocation == null || templateLocation.length() < 1) return;

    if (templateLocation.charAt(0) != URLseparatorChar) return;
    templateLocation = templateLocation.substring(1);

    // Tracing /srv/x/app/sub/p.xtl: the leading slash is removed, the first segment srv becomes
    // serverName, the next segment x is dropped, templateLocation becomes app/sub/p.xtl and
    // templateDir becomes app/sub.
    int i = templateLocation.indexOf(URLseparatorChar);
    // A URI with a single segment, such as /p, stops here with templateLocation p and both fields
    // empty.
    if (i == -1) return;

    serverName = templateLocation.substring(0, i);
    templateLocation = templateLocation.substring(i+1);

    i = templateLocation.indexOf(URLseparatorChar);
    if (i == -1) return;

    templateLocation = templateLocation.substring(i+1);
    i = templateLocation.lastIndexOf(URLseparatorChar);
    if (i == -1) return;
    templateDir = templateLocation.substring(0, i);
  }

  /**
   * The method invoked for both get and post.
   *
   * @param req HttpServletRequest from client
   * @param res HttpServletResponse to client
   */

  public void process(HttpServletRequest req, HttpServletResponse res)
    throws ServletException, IOException
  {
    // Every exception in request handling is caught at the end, printed and logged, and never
    // rethrown to the container.
    try {
    if (XTL.isTracing)
      XTL.trace(Trace.GENERIC, this.getClass().getName() +
		" processing request:\n     " + req);

    // The error templates run against errorSpaces, so they find this request there
    Space servletObjects = new BasicSpace();
    servletObjects.setValue("request", req);
    servletObjects.setValue("response", res);
    Spaces errorSpaces = new BasicSpaces("local", globalSpaces);
    errorSpaces.addSpace("servlet.objects", servletObjects);

    // Set up request Params space
    ParamSpace requestParams = new ParamSpace();
    // Call MultipartRequest if posted with file upload
    if (req.getContentType() != null && req.getContentType().startsWith("multipart/form-data")) {
      try {
	// Uploads are parsed into the relative ./temp directory, with the limits 5 * 1024 * 1024 =
	// 5242880 and 1024 * 1024 = 1048576 passed to MultipartRequest.
	MultipartRequest mreq = new MultipartRequest(req, "./temp", (5 * 1024 * 1024), (1024 * 1024));
	Enumeration pNames = mreq.getParameterNames();
	while (pNames.hasMoreElements()) {
	  String p = (String)pNames.nextElement();
	  Object val = mreq.getParameter(p);
	  // Uploaded files arrive as Blob values and are wrapped in a BlobSpace before being stored;
	  // other values are stored as returned.
	  if (val instanceof Blob)
	    val = new BlobSpace((Blob)val);
	  requestParams.setValue(p, val);
	}

      } catch (IOException ex) {
	// Both failure types give the same escaped error page and end the request before any template
	// runs.
	splatErr(res, errorSpaces, "multipart.request.error.template",
		 "Multipart Request Error: " + escapeHtml(ex.getMessage()),
		 "<h4>Multipart Request Error:</h4><br><pre>"+
		 escapeHtml(ex.getMessage())+
		 "</pre>");
	return;
      } catch (IllegalArgumentException ex) {
	splatErr(res, errorSpaces, "multipart.request.error.template",
		 "Multipart Request Error: " + escapeHtml(ex.getMessage()),
		 "<h4>Multipart Request Error:</h4><br><pre>"+
		 escapeHtml(ex.getMessage())+
		 "</pre>");
	return;
      }
    } else { // Regular post or get request
      Enumeration pNames = req.getParameterNames();
      while (pNames.hasMoreElements()) {
	String p = (String)pNames.nextElement();
	// Stores the full String array from getParameterValues, so even a single-valued parameter is
	// kept as an array.
	Object val = req.getParameterValues(p);
	requestParams.setValue(p, val);
      }
    }

    // Show the request params space
    if (XTL.isTracing && XTL.tracing(128)) {
      XTL.trace(Trace.DEBUG_DETAIL, "Request Params Full URI = "+req.getRequestURI()+"?"+req.getQueryString());
      Listing list = requestParams.getListing(null, null);
      XTL.trace(Trace.DEBUG_DETAIL, "Request Params Listing ----->");
      while (list.next()) {
	XTL.trace(Trace.DEBUG_DETAIL,
		  "ParamListing.next() val="+  list.getStringValue(null, null, globalSpaces));
      }
      XTL.trace(Trace.DEBUG_DETAIL, "End Req Params Listing ----->\n");
    }

    // A new local tree chained onto globalSpaces, so names missing here can be resolved from the
    // shared global spaces.
    Spaces spaces = new BasicSpaces("local", globalSpaces);
    spaces.addSpace("request.params", requestParams);
    spaces.addSpace("servlet.objects", servletObjects);
    spaces.addSpace("servlet.request", new HttpServletRequestSpace(req));

    spaces.addSpace("local", new BasicSpace());

    spaces.addSpace("propertyAliases", new BasicSpace());

    // Tries three spellings of the header name in turn, stopping at the first non-null value.
    String userAgent = req.getHeader("User-Agent");
    if (userAgent == null) userAgent = req.getHeader("USER-AGENT");
    if (userAgent == null) userAgent = req.getHeader("user-agent");

    // MSIE is tested before ozilla because IE user agents also contain Mozilla. The ozilla index
    // must be above 0, so Mozilla/5.0 (index 1) gives netscape.
    if (userAgent == null)
      spaces.setValue("local", "user-agent", "other");
    else if (userAgent.indexOf("MSIE") >= 0)
      spaces.setValue("local", "user-agent", "msie");
    else if (userAgent.indexOf("ozilla") > 0)
      spaces.setValue("local", "user-agent", "netscape");
    else
      spaces.setValue("local", "user-agent", "other");
    Locale clientLocale = null;
    String acceptLang = req.getHeader("accept-language");
    if (acceptLang == null)
      acceptLang = req.getHeader("ACCEPT_LANGUAGE");
    // client-locale is set only when a non-empty header yields a non-null locale from
    // XTL.localeFromAccept.
    if (acceptLang != null && acceptLang.length() > 0) {
      clientLocale = XTL.localeFromAccept(acceptLang);
    }
    if (clientLocale != null)
      spaces.setValue("local", "client-locale", clientLocale);

    // The request URI names the template to run
    Document template = null;

    // The fields below are shared by all requests: this one's values are taken from them under
    // the lock, and only those are read after it.
    String templateLocation, templateDir, serverName;
    synchronized (this) {
    this.templateLocation = req.getRequestURI();
    // The nested if means the trace runs only when tracing is on and the URI is non-empty.
    if (this.templateLocation != null && this.templateLocation.length() > 0)
      if (XTL.isTracing) {
	String qs = req.getQueryString();
	XTL.trace(Trace.GENERIC_DETAIL, this.getClass().getName()+
		  " processing template: "+ templatePath+
		  this.templateLocation +
		  ((qs == null || qs.length() == 0) ? "" : "?" + req.getQueryString()));
	XTL.trace(Trace.GENERIC_DETAIL, this.getClass().getName()+
		  " processing with templatePath= "+templatePath);
      }

    // stuff an app "path" in local
    stripTemplateLocation();
    templateLocation = this.templateLocation;
    templateDir = this.templateDir;
    serverName = this.serverName;
    }
    // Slashes in the directory become underscores, so app/sub gives the app-id app_sub, which is
    // also stored as app-type.
    String appId = templateDir.replace(URLseparatorChar, '_');
    spaces.setValue("local", "app-path", templateDir);
    spaces.setValue("local", "server-name", serverName);
    spaces.setValue("local", "app-id", appId);

    spaces.setValue("local", "app-type", appId);
    // Joins the servlet.request path value (BADPATH if absent) with the app id; a path of /x and
    // id app_sub give /x/app_sub/.
    spaces.setValue("local", "app-uri",
		spaces.getValue("servlet.request", "path", "BADPATH")+
		"/"+appId+"/");

    // if a 'app.type.'+appId property is present, use that
    // to set spaces baseuri stuff
    String appType = getXtlProperty("app.type."+appId, null);
    spaces.setValue("local", "app-type-base-uri", "http://"+req.getHeader("host")+
		    "/" + (appType != null ? appType : templateDir) + "/");
    templateMgr.setAppType(appId, appType);

    // Checked after stripTemplateLocation, so the stripped location is what gets tested and then
    // loaded.
    if (leavesTemplateRoot(templateLocation)) {
      splatErr(res, errorSpaces, "template.not.found.template",
		 "No Template Found",
		 "No Template Found For: "+escapeHtml(templateLocation));
      return;
    }

    try {
      // The template manager resolves the stripped location using the request spaces; the two
      // expected failures below become error pages.
      template = templateMgr.getTemplate(URLseparator + templateLocation, spaces);
    } catch (SAXParseException sex) {
      splatErr(res, errorSpaces, "template.parse.error.template",
		 "XTL template parse error",
		 "<h4>Parse error in template: <em>"+
		 escapeHtml(req.getPathInfo())+"</em></h4><pre>"+
		 escapeHtml(sex.getMessage())+"\n    on line: "+sex.getLineNumber()+" at character: "+sex.getColumnNumber()+
		 "</pre>");
      return;
    } catch (FileNotFoundException fex) {
      splatErr(res, errorSpaces, "template.not.found.template",
		 "No Template Found",
		 "No Template Found For: "+escapeHtml(templateLocation));
	return;
    }

    if (template == null) {
      splatErr(res, errorSpaces, "template.not.found.template",
		 "No Template Found",
		 "No Template Found For: "+escapeHtml(templateLocation));
      return;
    }
    org.w3c.dom.Element rootEl = template.getDocumentElement();
    if (XTL.isTracing) XTL.trace(Trace.EVAL_DETAIL, "root element = + " + rootEl);

    Element templateRoot = (Element)rootEl;

    // A template without a root element gets an error page instead of an evaluation attempt.
    if (templateRoot == null) {
      splatErr(res, errorSpaces, "servlet.no.root.template",
		 "XTL processing error: No Root",
		 "No template ROOT for: "+escapeHtml(req.getPathInfo()) + "!!");
      return;
    }

    Document output = new Document(outputDOMImpl);

    // Evaluates into a new output document built on outputDOMImpl, using the full per-request
    // spaces.
    boolean status = templateRoot.eval(spaces, output, output.getDocumentElement());

    // A false status counts as a failure only when no Content-Type was set, which is taken to mean
    // nothing was sent to the client.
    if (!status && !res.containsHeader("Content-Type")) {
				// no output at all, so it failed,
      splatErr(res, errorSpaces, "servlet.incomplete.processing.template",
	       "XTL processing error: incomplete processing",
	       "No template ROOT for: "+escapeHtml(req.getPathInfo()) + "!!");
    }

    } catch (Exception ex) {
      ex.printStackTrace();
      log("Exception during XTL processing: "+ ex + " - " + ex.getMessage());
    }
  }

  /**
   * Invoked by the servlet runner on HTTP GETs.
   * Calls process()
   */

  public void doGet(HttpServletRequest req, HttpServletResponse res)
    throws ServletException, IOException
  {
    // GET and POST share one path, so the parameter handling in process covers both.
    process(req, res);
  }

  /**
   * Invoked by the servlet runner on HTTP POSTs.
   * Calls process()
   */

  public void doPost(HttpServletRequest req, HttpServletResponse res)
    throws ServletException, IOException
  {
    process(req, res);
  }



}
