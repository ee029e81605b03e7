package com.talbero.yard.business.model;

/** Stand-in for the host platform's YardMapReferencePoint: only what this module calls. */
public class YardMapReferencePoint {
}
