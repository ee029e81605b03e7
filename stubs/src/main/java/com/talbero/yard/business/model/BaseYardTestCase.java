package com.talbero.yard.business.model;

/** Stand-in for the host platform's BaseYardTestCase: only what this module calls. */
public class BaseYardTestCase {
}
