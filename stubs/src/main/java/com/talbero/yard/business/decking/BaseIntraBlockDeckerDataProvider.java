package com.talbero.yard.business.decking;

/** Stand-in for the host platform's BaseIntraBlockDeckerDataProvider: only what this module calls. */
public class BaseIntraBlockDeckerDataProvider {
}
