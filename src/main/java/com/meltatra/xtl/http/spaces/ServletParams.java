/*
 * Serves a servlet's init parameters as a read-only space. It lists their names from the config
 * and returns each value by name, or the caller's default when the parameter is absent.
 */
package com.meltatra.xtl.http.spaces;

import com.meltatra.xtl.Listing;
import com.meltatra.xtl.Space;
import com.meltatra.xtl.Spaces;
import com.meltatra.xtl.core.spaces.BasicListing;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

public class ServletParams implements Space
{
  ServletConfig config = null;

  public ServletParams (ServletConfig config) {
    this.config = config;
  } 

  public ServletContext getContext() { return config.getServletContext(); }
    
  public Listing getListing (String pattern, Listing opts) {
    if (pattern == null) 
      return new BasicListing(this, config.getInitParameterNames());
    return opts;
  }

  public Listing getListing (String value, String attributes, Listing opts){
    // Unlike the two-argument form, this passes attributes through to the listing.
    if (value == null) 
      return new BasicListing(this, config.getInitParameterNames(), attributes);
    return opts;
  }

  public Object getValue (String key, Object defaults) {
    // This key is answered before any parameter lookup, always with "-1"; getStringValue lacks
    // this check and looks the key up as an ordinary parameter.
    if (key != null && key.equals("space.item.count")) {	    
      return "-1";
    }
    String s = config.getInitParameter(key);
    if (s == null) 
      return defaults;
    else 
      return s;
  }
    
  
  public String getStringValue (String key, String defaults,Spaces spaces){
    String s = config.getInitParameter(key);
    if (s == null) 
      return defaults;
    else 
      return s;
  }
  
  public void setValue (String key, Object value) {
  }
}
