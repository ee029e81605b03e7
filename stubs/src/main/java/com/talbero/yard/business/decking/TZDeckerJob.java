package com.talbero.yard.business.decking;

/** Stand-in for the host platform's TZDeckerJob: only what this module calls. */
public class TZDeckerJob {
}
