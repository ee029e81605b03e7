package com.talbero.yard.business.stow2.hazmat;

/** Stand-in for the host platform's YardInventorySpatialUtils: only what this module calls. */
public class YardInventorySpatialUtils {
}
