package com.talbero.yard.util;

/** Stand-in for the host platform's YardBinUtils: only what this module calls. */
public class YardBinUtils {
}
