package com.meltatra.properties;

import java.net.URL;

/** This interface is supported by classes that manage
  * {@link Properties} objects.
  */
public interface PropertiesManager {

  /** Reloads <code>Properties</code> objects which have changed.
    */
  void resynch();

  /** Returns the URL for a given resource name.
    */
  URL getResource(String s);
}
