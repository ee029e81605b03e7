package com.talbero.yard.business;

/** Stand-in for the host platform's YardDataAccessorProviderHelper: only what this module calls. */
public class YardDataAccessorProviderHelper {
}
