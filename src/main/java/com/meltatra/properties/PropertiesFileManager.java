/*
 * Loads and saves a Properties object as a line-based text resource whose dotted name is mapped to
 * a slash path ending in ".properties". On load, PropertiesReader joins continued lines and
 * classifies each one, header lines set flags, comments and defaults until the first property
 * line, and later key=value lines become values. Without an explicit defaults line, defaults come
 * from the name with its last "_" part removed. Saving writes the same header and then one line
 * per stored value, wrapping long lines with a trailing backslash and an indented continuation.
 */
package com.meltatra.properties;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

/**  This class implements a {@link PropertiesIOManager}
  * that loads/saves a {@link Properties} from/to a file.
  * This may be subclassed to support other file types.
  */
public class PropertiesFileManager implements PropertiesIOManager {
  
  // Control Line Types
  static final int PropTypeComment     =0;
  /**
   * Codes that readPropertyLine leaves in lineType.
   */
  static final int PropTypeProperty    =2;
  static final int PropTypeBlankLines  =3;
  static final int PropTypeDefaults    =4;
  static final int PropTypeEOF         =5;
  static final int PropTypepropertiesComment =6;	
  static final int PropTypeHidden      =7;
  static final int PropTypeReadOnly    =8;
  static final int PropTypeSystem      =9;

  /** Old, ambiguous name for PropTypeDefaults */
  static final int PropTypeOverrides    =4;

  /**
   * Output lines longer than this are split by printMultiLine.
   */
  static final int maxLineLength      =80;
  static final char continuationChar   ='\\';
  static final String continuationString=String.valueOf(continuationChar);
  static final String escapedContString="\\"+continuationString;
  /**
   * Continuation lines are written with this prefix; on reading, the line is trimmed and the
   * leading backslash is stripped, so the indent does not become part of the value.
   */
  static final String indentString     ="      "+continuationString;

  static final String propsFileSuffix="properties";
  /**
   * Used by getOutputFile to split java.class.path into entries.
   */
  static final String pathSeparator = System.getProperty("path.separator");

  static Hashtable collisionTable=new Hashtable();


  /**
   * After each readPropertyLine call, line and lineType hold the joined, classified logical line.
   */
  static class PropertiesReader extends LineNumberReader {
    String line;
    int lineType;
    String previousLineRead;
    int previousLineType;

    PropertiesReader(Reader r) {
      super(r);
      previousLineRead=null;
      previousLineType=-1;
    }

    // Reads a multi-line/carried-over line.  Also trim()s the input line.
    String readMultiLine() {
      // Returns null at end of input or on a logged IOException, and an empty string for a blank
      // line; a trailing backslash means continuation unless preceded by a single backslash, so
      // "a\" continues but "a\\" does not.
      try {
	String s=readLine();
	if(s==null) return null;
	s=s.trim();
	if(s.length()==0) return s;

	// If line ends with a continuation character that wasn't escaped...
	if(s.charAt(s.length()-1)==continuationChar &&
	   (s.length()<2 || s.charAt(s.length()-2)!=continuationChar ||
	     (s.length()>2 && s.charAt(s.length()-3)==continuationChar))){
	  // Example: "key=abc\" followed by "      \def" yields "key=abcdef".
	  s=s.substring(0,s.length()-1);
	  String ms=s;
	  while(true) {
	    s=readLine();
	    // A continuation also ends at end of input or at a blank line, returning what has been
	    // joined so far.
	    if(s==null) return ms;
	    s=s.trim();
	    if(s.length()==0) return ms;
	    // If line begins with the indent's continuation character, it is no part of the value
	    if(s.charAt(0)==continuationChar)
	      s=s.substring(1);
	    // If line ends with a continuation character that wasn't escaped...
	    if(s.length()>0 && s.charAt(s.length()-1)==continuationChar &&
	      (s.length()<2 || s.charAt(s.length()-2)!=continuationChar ||
	       (s.length()>2 && s.charAt(s.length()-3)==continuationChar))) {
	      ms=ms+s.substring(0,s.length()-1);
	    } else {
	      ms=ms+s;
	      return ms;
	    }
	  }
	} else return s;
      } catch(IOException ex) {
	Properties.log("Properties.readMultiLine Exception: "+ex);
        return null;
      }
    }

    /** Reads the next line from a PropertiesReader and
     *  returns an integer specifying the type/class of line read.
     */
    int readPropertyLine() throws IOException {
      // Prefixes are tested in order, so the specific "#..." markers must come before the plain
      // "#" comment test.
      this.line=readMultiLine();
      if(this.line==null) this.lineType=PropTypeEOF;
      else if(this.line.startsWith("#DEFAULTS")) {
	// Drops the 9 characters of "#DEFAULTS", so "#DEFAULTS a.b" leaves "a.b" as the defaults name.
	this.line=this.line.substring(9).trim();
	this.lineType=PropTypeDefaults;
      }
      else if(this.line.startsWith("#OVERRIDES")) {
	// Drops the 10 characters of "#OVERRIDES".
	this.line=this.line.substring(10).trim();
	this.lineType=PropTypeDefaults;  // Just an alias for defaults
      }
      else if(this.line.startsWith("#HIDDEN")) {
	this.line="";
	this.lineType=PropTypeHidden;
      }
      else if(this.line.startsWith("#SYSTEM")) {
	this.line="";
	this.lineType=PropTypeSystem;
      }
      else if(this.line.startsWith("#READONLY")) {
	this.line="";
	this.lineType=PropTypeReadOnly;
      }
      else if(this.line.startsWith("#|")) {
	// "#|" lines carry the properties comment that save writes back; plain "#" comments are not
	// kept.
	this.line=this.line.substring(2);
	this.lineType=PropTypepropertiesComment;
      }
      else if(this.line.startsWith("#")) {
	this.line=this.line.substring(1);
	this.lineType=PropTypeComment;
      }
      else if(this.line.length()==0) {
	// Blank lines leave line null.
	this.lineType=PropTypeBlankLines;
	this.line=null;
      }
      else this.lineType=PropTypeProperty;
      return this.lineType;
    }
  }


  static AdminResourceLoader resourceLoader=new AdminResourceLoader();


  static String convertResource(String s) {
    // Example: "a.b.c" becomes "a/b/c.properties".
    return s.replace('.','/')+"."+propsFileSuffix;
  }

  static URL getResourceConvert(String s) {
    URL url=Properties.getResource(convertResource(s));
    // Second attempt uses the unconverted name with a leading slash.
    if(url==null && s.charAt(0)!='/')
      url=Properties.getResource("/"+s);
    return url;
  }

  // Returns the output file for a Properties object, or null if it can not be found
  static File getOutputFile(Properties props) {
    // Only file URLs and systemresource URLs of the form "/FILE<n>/+/<path>" give a file; jar and
    // ZIP resources give null.
    String fullName=props.getFullPath();
    URL url=getResourceConvert(fullName);
    if(url==null) return null;
    try {
      String file=url.getFile();
      String protocol=url.getProtocol();
      if(protocol.equals("jar"))
	return null;
      else if(protocol.equals("file"))
	return new File(file);
      else if(protocol.equals("systemresource")) {
	if(file.startsWith("/ZIP")) return null;
	else if(!file.startsWith("/FILE")) return null;
	int plusPos=file.indexOf("/+/",5);
	// <n> picks the class path entry: with "x:y:z" and n=1, the loop finds the first separator, so
	// start=1, end=3 and the entry is "y"; n=0 leaves start at -1 and picks "x".
	int classPathIndex=Integer.parseInt(file.substring(5,plusPos));
	String classPath=System.getProperty("java.class.path");
	int start=-1;
	for(int i=0;i<classPathIndex;i++)
	  start=classPath.indexOf(pathSeparator,start+1);
	int end=classPath.indexOf(pathSeparator,start+1);
	if(end==-1) end=classPath.length();
	File absFile=new File(classPath.substring(start+1,end)+"/"+
	  file.substring(plusPos+3));
	// A file that cannot be written is treated as not found.
	if(!absFile.canWrite())return null;
	return absFile;
      }
      return null;
    } catch (Exception e) {e.printStackTrace();return null;}
  }


  void load(Locale locale) throws IOException {
    load(null,locale,null);
  }

  public Properties load(String fullPathName,Locale locale,String previousName)
    throws IOException {
    if(Properties.logger!=null)
      Properties.log(
        "PropsFileMgr.load("+fullPathName+", "+locale+", "+previousName+")");
    boolean implicitDefaults=true;
    Properties props= new Properties(fullPathName);
    // Any name already present in loadedProps stops the load with null; this method does not add
    // the name itself.
    Object loadingKey=Properties.loadedProps.get(fullPathName);
    if(loadingKey!=null) {
      // This properties object has either already been loaded,
      //or it is currently being loaded.
      Properties.log("TRYING TO LOAD "+fullPathName+" WHEN ITS ALREADY BEEN LOADED - PROPERTIES LOAD LOOP DETECTED");
      return null;
    }
    InputStream inStrm=resourceLoader.getResourceAsStream(
      convertResource(fullPathName));
    // A missing resource gives null, not an exception.
    if(inStrm==null) return null;
    PropertiesReader reader=new PropertiesReader(
      new InputStreamReader(inStrm));
    if(Properties.logger!=null)
      Properties.log("About To Load Props: "+fullPathName);
    // Header loop: stops at end of input or at the first property line, which stays in the reader
    // for the second loop to handle first.
    while(true) {
      reader.readPropertyLine();
      if(reader.lineType==PropTypeEOF) break;
      else if(reader.lineType==PropTypeBlankLines) continue;
      else if(reader.lineType==PropTypeDefaults ||
              reader.lineType==PropTypeOverrides) {
        if(reader.lineType==PropTypeOverrides) props.overrides=true;
	implicitDefaults=false;  // Stifle implicit defaults
	String defaultsName=reader.line;
	// A defaults name that is a prefix of previousName is skipped and implicit defaults are used
	// instead, which avoids loading a file as its own defaults.
	if(previousName!=null && previousName.startsWith(defaultsName)) {
	  // We're setting default property file = property file.
	  // Don't do so, e.g. /foo/bar.properties = /+/foo/bar.properties
          // as this is hopelessly recursive. Use implicit defaults instead
	  implicitDefaults=true;
	  continue;
	}
	// May recursively load the defaults file through Properties.getProperties.
	Properties defaultProps=Properties.getProperties(defaultsName,locale);
	props.setDefaults(defaultProps);
      }
      else if(reader.lineType==PropTypeHidden) props.hidden=true;
      else if(reader.lineType==PropTypeReadOnly) props.readOnly=true;
      else if(reader.lineType==PropTypepropertiesComment)
	props.propertiesComment=reader.line;
      else if(reader.lineType==PropTypeComment) ; // Ignore Comments
      else break;  // Break To Read Properties
    }
    // Implicit defaults: "msgs_fr_CA" takes defaults from "msgs_fr"; a name without "_" gets none.
    if(implicitDefaults && !props.name.equals(previousName)) {
      int p=props.name.lastIndexOf("_");
      if(p!=-1) {
	String defaultsName=props.name.substring(0,p);
	Properties defaultProps=
          Properties.getProperties(previousName,defaultsName,locale);
	props.setDefaults(defaultProps);
      }
    }
    if(Properties.logger!=null)
      Properties.log("Leaving Header ...");
    // Only property and end-of-input lines are acted on here; comments and markers after the
    // header are skipped.
    while(true) {
      if(reader.lineType==PropTypeProperty) {
        if(Properties.logger!=null) Properties.log("Read: "+reader.line);
	String line=reader.line;

	int thisLine=0;
	String key,value;
	// Lines with no unescaped '=', or starting with '=', are dropped; the key is substituted but
	// the value is stored as read.
	int equalSign=Properties.nonEscapedIndexOf(line,'=',thisLine);
	if(equalSign>0) {
	  key=line.substring(0,equalSign).trim();
	  value=line.substring(equalSign+1).trim();
	  key=props.substitute(key,true,props,new Vector());
	  props.addPropertyValue(key,value);
	}
      }
      else if(reader.lineType==PropTypeEOF) {
	// Lets the loaded object be saved back through this manager.
	props.setIOManager(this);
	reader.close();
        if(Properties.logger!=null)
          Properties.log("Loaded Properties:\n"+fullPathName);
	return props;
      }
      reader.readPropertyLine();
    }
  }


  public void save(Properties props) throws IOException {
    if(Properties.logger!=null) Properties.log("Saving "+props);
    // With no writable source file, the converted name is used as a path relative to the working
    // directory.
    File f=getOutputFile(props);
    if(f==null)
      f=new File(convertResource(props.getFullPath()));
    PrintWriter writer=new PrintWriter(new FileWriter(f));
    if(Properties.logger!=null)
      Properties.log("Saving "+this+" To "+f);
    // The writer is closed at the end of the three-argument save.
    save(writer,"",props);
  }

  void save(OutputStream outputStream,
            String fullPath, Properties props) throws IOException {
    Properties.log("PropsFileMgr.save hdr="+fullPath+", props="+props);
    // The stream is closed too, when save closes this writer.
    PrintWriter writer=new PrintWriter(outputStream);
    save(writer,fullPath,props);
  }

  /**
   * Always writes '\n', not the platform line separator.
   */
  void tracePrintln(PrintWriter writer, String s) {
    writer.print(s);
    writer.print('\n');
    if(Properties.logger!=null)
      Properties.log("Saved: "+s);
  }

  /**
   * Example: a 100-character line prints 79 characters plus a backslash, then the indent plus the
   * remaining 21 characters; when characters 78 and 79 are both backslashes, the cut is at 80 so
   * the escaped pair stays together, and a lone backslash at 78 goes to the next line, so that
   * the line doesn't end in an escaped pair.
   */
  void printMultiLine(PrintWriter writer,String s) {
    if(s.length()>maxLineLength) {
      int cutPos;
      if(s.charAt(maxLineLength-2)==continuationChar &&
         s.charAt(maxLineLength-1)==continuationChar) {
	cutPos=maxLineLength;
      } else if(s.charAt(maxLineLength-2)==continuationChar &&
                s.charAt(maxLineLength-3)!=continuationChar) {
	cutPos=maxLineLength-2;
      } else
        cutPos=maxLineLength-1;
      tracePrintln(writer,s.substring(0,cutPos)+continuationString);
      s=indentString+s.substring(cutPos);
      while(s.length()>maxLineLength) {
	if(s.charAt(maxLineLength-2)==continuationChar &&
           s.charAt(maxLineLength-1)==continuationChar) {
	  cutPos=maxLineLength;
	} else if(s.charAt(maxLineLength-2)==continuationChar &&
                  s.charAt(maxLineLength-3)!=continuationChar) {
	  cutPos=maxLineLength-2;
	} else
	  cutPos=maxLineLength-1;
        tracePrintln(writer,s.substring(0,cutPos)+continuationString);
	s=indentString+s.substring(cutPos);
      }
      tracePrintln(writer,s);
    } else tracePrintln(writer,s);
  }


  void save(PrintWriter writer, String fullPath, Properties props)
    throws IOException {

    if(Properties.logger!=null) {
      Properties.log("Saving Properties:\n"+this);
      Properties.log("Saving Properties: values = "+props.values);
    }
    // The header is written in the form the reader recognises, so load restores the comment,
    // defaults name and flags.
    if(props.propertiesComment!=null) {
      printMultiLine(writer,"#|"+props.propertiesComment);
      tracePrintln(writer,"");
      }
    if(props.defaults!=null) {
      if(props.overrides)
	printMultiLine(writer,"#OVERRIDES "+props.defaults.getName());
      else printMultiLine(writer,"#DEFAULTS "+props.defaults.getName());
    }
    if(props.hidden)  printMultiLine(writer,"#HIDDEN");
    if(props.readOnly) printMultiLine(writer,"#READONLY");
    // Print Properties
    // The names come from the same unsubstituted table as the values written below, so a set
    // saved before any lookup keeps its properties.
    Enumeration propNames=props.unsubValues.keys();
    while(propNames!=null && propNames.hasMoreElements()) {
      // Writes a blank line before each property.
      printMultiLine(writer,"");
      String propName=(String)propNames.nextElement();
      // Writes the unsubstituted values, one "name=value" line for each value stored under the
      // name.
      Enumeration vals=props.unsubValues.getAll(propName);
      if(vals!=null) {
	while(vals.hasMoreElements()) {
	  String s=propName+"="+(String)vals.nextElement();
	  printMultiLine(writer,s);
	}
      }
    }
    // Closing the writer also closes the file or stream it wraps.
    writer.close();
  }
}
