/*
 * Loads classes and resources from a fixed list of JAR files in a servlets directory worked out
 * from the current working directory, and keeps the opened JarFile objects for the loader's
 * lifetime. The constructor finds that directory and opens the JARs in array order.
 * getResourceAsStream and findClass then search them in that same order, so the first JAR with a
 * matching entry wins. Two property files are first looked for as plain files in that directory,
 * so a file there takes precedence over a JAR entry. close, or finalize when the loader is
 * collected, releases the JAR handles.
 */
package com.meltatra.properties;

import com.meltatra.xtl.XTL;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

public class AdminResourceLoader extends ClassLoader {

	/**
	 * Directory that holds the JARs and the two file-system property files; it stays null when the
	 * constructor returns before working it out.
	 */
	private String jarDir = null;
	/**
	 * Opened and searched in this order, so a name found in the first JAR hides the same name in
	 * the second.
	 */
	private String jarFileNames[] = { "xtl-admin-engine.jar", "dps-server51.jar" };
	private String jarPath = null;
    /**
     * Holds only the JARs that opened successfully; every lookup walks it from the start.
     */
    private Vector jarFiles = new Vector();  // Vector<JarFile>

	public AdminResourceLoader() {
		// Classes the JARs don't hold come from the loader of this class, as resources do.
		super(AdminResourceLoader.class.getClassLoader());
		String cwd = XTL.cwd();

		Properties.log("AdminResourceLoader: cwd = "+cwd);
                int lastSlash = -1;
                int secondlastSlash = -1;

                lastSlash = cwd.lastIndexOf('/');
                // A cwd with fewer than two slashes ends construction here, with jarDir null and
                // no JARs opened.
                if (lastSlash < 0) {
			Properties.log("AdminResourceLoader: ERROR cwd has no last '/': "+cwd) ;
			return;
                }
                secondlastSlash = cwd.lastIndexOf('/', lastSlash-1);
                if (secondlastSlash < 0) {
			Properties.log("AdminResourceLoader: ERROR cwd has no 2nd to last '/': "+cwd) ;
			return;
                }
		// Drops the last two path components to get the server root: for cwd
		// "/opt/srv/admin-serv", lastSlash is 8, secondlastSlash is 4 and serverRoot is "/opt",
		// giving jarDir "/opt/bin/dps/admin/servlets".
		String serverRoot = cwd.substring(0,secondlastSlash);
		Properties.log("AdminResourceLoader: new serverRoot = "+serverRoot);
		jarDir = serverRoot + "/bin/dps/admin/servlets";

		Properties.log("AdminResourceLoader: jarDir = "+jarDir);
        for (int i = 0; i < jarFileNames.length; i++) {
                String jarPath = jarDir + "/" + jarFileNames[i];
                try {
                    jarFiles.addElement(new JarFile(jarPath));
                    Properties.log("AdminResourceLoader: loaded jar file: "+jarPath);
                } catch ( IOException ex ) {
                    Properties.log("AdminResourceLoader: ERROR can not open JAR: "+jarPath) ;
		    // Construction stops at the first JAR that fails to open: earlier JARs stay in the
		    // list and later ones are never tried.
		    return;
                }
        }
	}

	/**
	 * Closes each held JAR, logging any IOException and going on with the rest; the JarFile
	 * objects themselves remain in jarFiles.
	 */
	public void close() {
        Enumeration e = jarFiles.elements();
        while(e.hasMoreElements()){
            JarFile jarFile = (JarFile) e.nextElement();
            try {
                if ( jarFile != null) {
                    jarFile.close();
                    jarFile = null;
                }
            } catch (IOException ex) {
                    Properties.log("AdminResourceLoader: ERROR on close "+ex) ;
            }
        }
	}

	/**
	 * Releases the JAR handles when the loader is collected; any Throwable from the superclass or
	 * from close is ignored.
	 */
	protected void finalize() {
			try {
				super.finalize() ;
				this.close() ;
			} catch (Throwable ex) { }
	}

	/**
	 * Returns a buffered stream that the caller owns, or null when neither the file system nor any
	 * JAR supplies the name.
	 */
	public InputStream getResourceAsStream(String name) {
		// Some properties we want to load from the file system and not the JAR file.
		String exceptFileName = "admin.properties";
		File exceptFile = null;
		// admin.properties and idar.properties are read from jarDir on disk when present there; if
		// the file is missing or cannot be opened, the search falls through to the JARs.
		if ( exceptFileName.equals(name) ) {
			exceptFile = new File(jarDir + "/" + exceptFileName);
			if ( exceptFile.exists() ) {
				try {
					return new BufferedInputStream(new FileInputStream(exceptFile));
				} catch ( IOException ex ) {
					Properties.log("AdminResourceLoader: ERROR can not open stream to "+exceptFile) ;
				}
			}
		}
		exceptFileName = "idar.properties";
		if ( exceptFileName.equals(name) ) {
			exceptFile = new File(jarDir + "/" + exceptFileName);
			if ( exceptFile.exists() ) {
				try {
					return new BufferedInputStream(new FileInputStream(exceptFile));
				} catch ( IOException ex ) {
					Properties.log("AdminResourceLoader: ERROR can not open stream to "+exceptFile) ;
				}
			}
		}

        Enumeration e = jarFiles.elements();
        while(e.hasMoreElements()){
            JarFile jarFile = (JarFile) e.nextElement();
            if ( jarFile != null ) {
                ZipEntry entry = jarFile.getEntry(name);
                // If a JAR holds the entry but opening it fails, null is returned at once and
                // later JARs are not tried.
                if (entry != null) {
                    try {
                        return new BufferedInputStream(jarFile.getInputStream(entry));
                    } catch ( IOException ex ) {
                        Properties.log("AdminResourceLoader: ERROR can not open stream to "+jarFile) ;
			return null;
                    }
                }
            }
        }

        Properties.log("AdminResourceLoader: resource "+name+" not found in jars") ;
		return AdminResourceLoader.class.getClassLoader().getResourceAsStream(name) ;
	}

	/**
	 * Maps a binary class name to its JAR entry path, e.g. "a.b.C" becomes "a/b/C.class", and
	 * returns the bytes from the first JAR that holds it, or null.
	 */
	private byte[] loadClassData(String className) {
        byte[] buffer = null;
        String fullName = className.replace('.', '/') + ".class";
        Enumeration e = jarFiles.elements();
        while(e.hasMoreElements()){
            JarFile jarFile = (JarFile) e.nextElement();
            JarEntry ze = jarFile.getJarEntry(fullName);
            if (ze != null) {
                // The buffer is sized from the entry's recorded uncompressed size; an IOException
                // prints a stack trace and the search goes on with the next JAR.
                try {
                    buffer = new byte[(int) ze.getSize()];
                    BufferedInputStream is = new BufferedInputStream(jarFile.getInputStream(ze));
                    is.read(buffer);
                    is.close();
                    return buffer;
                } catch (java.io.IOException ex) { ex.printStackTrace(); }
            }
        }
		return null;
	}

	/**
	 * Reached through ClassLoader.loadClass once parent delegation finds nothing; defines the
	 * class in this loader from the JAR bytes, and logs and throws ClassNotFoundException when no
	 * JAR has it.
	 */
	public Class findClass(String name) throws ClassNotFoundException {
		byte b[] = loadClassData(name);
		if ( b != null ) {
			Class clss = defineClass(name, b, 0, b.length);
			Properties.log("AdminResourceLoader: Loaded class "+name+" => "+clss);
			return clss;
		} else {
			Properties.log("AdminResourceLoader: ERROR can not load class "+name+"") ;
			throw new ClassNotFoundException(name);
		}
	}

	/**
	 * Manual check: installs a DefaultLogger, which writes to standard error, through
	 * Properties.setLogger, then builds a loader and prints the results of three resource lookups
	 * and two class lookups.
	 */
	public static void main(String args[]) {
                com.meltatra.properties.Properties.setLogger(new DefaultLogger());
		AdminResourceLoader loader = new AdminResourceLoader();
		System.out.println("loader.getResourceAsStream(idar.properties) => "+loader.getResourceAsStream("idar.properties"));
		System.out.println("loader.getResourceAsStream(TagClassesLists.properties) => "+loader.getResourceAsStream("TagClassesLists.properties"));
		System.out.println("loader.getResourceAsStream(foo.properties) => "+loader.getResourceAsStream("foo.properties"));
		String[] classes = { "com.meltatra.idar.common.IDARConstants", "com.meltatra.idar.common.BARF" };
		for (int i = 0; i < classes.length; i++) {
			try {
				System.out.println("loader.findClass("+classes[i]+") => "+loader.findClass(classes[i]));
			} catch (ClassNotFoundException ex) {
				System.out.println("loader.findClass("+classes[i]+") => "+ex);
			}
		}
	}
}
