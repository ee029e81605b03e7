package com.talbero.yard.business.model;

/** Stand-in for the host platform's YardBinPath: only what this module calls. */
public class YardBinPath {
}
