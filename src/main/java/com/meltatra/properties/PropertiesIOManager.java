package com.meltatra.properties;

import java.io.IOException;
import java.util.Locale;

/** This interface is used to load a <code>Properties</code>
  * object from a file, and save it.
  */
public interface PropertiesIOManager {

  // Read On Demand

  /** Reads a <code>Properties</code> object from a particular file using a given locale.
    *
    * @param fullPathName Full path name of the file to load.
    * @param locale Locale to load.
    * @return A newly created <code>Properties</code> instance loaded from the file.
    */
  Properties load(String fullPathName,Locale locale,String startFullPathName)
    throws IOException;

  // Write On Demand

  /** Saves a given <code>Properties</code> object.
    *
    *@param props The <code>Properties</code> object to save.
    */
  void save(Properties props)
    throws IOException;
}
