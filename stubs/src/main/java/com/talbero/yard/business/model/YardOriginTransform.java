package com.talbero.yard.business.model;

/** Stand-in for the host platform's YardOriginTransform: only what this module calls. */
public class YardOriginTransform {
}
