/*
 * Creates SAX parsers by reflection. The no-argument method reads a class name from a system
 * property, falling back to XPDriver when the property is unset, and passes it to the named-class
 * method. That method loads the class, instantiates it through its no-argument constructor and
 * casts the result to this package's Parser. Loading, access, instantiation and cast failures all
 * propagate to the caller as the declared exceptions.
 */
package com.meltatra.xtl.sax;

/**
 * ParserFactory can create SAX Parsers
 */
public class ParserFactory {

    /*
     * Simple Parser create method which reads a parser name
     * [as defined by the com.meltatra.xtl.sax.parser system property]
     */
    static public Parser makeParser() throws ClassNotFoundException, IllegalAccessException, InstantiationException, NullPointerException, ClassCastException
    {
        String parserName=System.getProperty("com.meltatra.xtl.sax.parser","com.meltatra.xtl.sax.XPDriver");
        if (parserName==null) throw new NullPointerException("No value for com.meltatra.xtl.sax.parser property");
        return makeParser(parserName);
    }
        
    /*
     * Creates an instance of a parser with the given name
     * the parser must be cast to com.meltatra.xtl.sax.Parser
     * for it to be used via the com.meltatra.xtl.sax.DocumentHandler
     */
    static public Parser makeParser(String className) throws ClassNotFoundException, IllegalAccessException, InstantiationException, ClassCastException
    {
       // load the class
       Class parserClass=Class.forName(className);
       // create the instance
       Parser p=(Parser)parserClass.newInstance();
       // Reaching here means the class has an accessible no-argument constructor and implements
       // this package's Parser; a class that does not implement it fails at the cast with
       // ClassCastException.
       return p;
           
    }    
       
}
