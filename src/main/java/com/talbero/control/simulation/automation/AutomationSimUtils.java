/*
 * Lists classpath resources in a folder, optionally filtered by file extension, using a Spring
 * pattern resolver, and returns them as path strings built from the folder. The class holds only
 * static members, and its private constructor blocks instantiation.
 */
package com.talbero.control.simulation.automation;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;

/**
 * Miscellaneous utility methods
 */
public class AutomationSimUtils implements Serializable {

    private AutomationSimUtils() {
    };

    /**
     * Look on the classpath in the input folder for files with the given suffix, and return the list of their paths
     */
    public static List<String> getResourcesInPath( String inPath, String inSuffix ) {
        List<String> theResourceList = new ArrayList<String>();
        ResourcePatternResolver theResolver = new PathMatchingResourcePatternResolver();
        try {
            String thePath = "classpath*:" + inPath + ((inSuffix != null) ? FILENAME + inSuffix : "");
            // The classpath* prefix searches every classpath root, so a file name found in two
            // roots yields two entries in the list.
            Resource[] theResources = theResolver.getResources( thePath );
            for ( Resource theResource : theResources ) {
                // inPath is prefixed verbatim, so it needs a trailing slash for the result to be a
                // valid path.
                theResourceList.add( inPath + theResource.getFilename());
            }
        } catch ( IOException e ) {
            // The exception is logged and swallowed, so the caller gets an empty list, never null.
            LOGGER.error("Could not load resources from " + inPath);
        }
        return theResourceList;
    }

    private static final Logger LOGGER = Logger.getLogger( AutomationSimUtils.class );

    /**
     * Joined with the suffix to form the wildcard, for example "*." plus "drl" gives "*.drl".
     */
    private static final String FILENAME = "*.";
}
