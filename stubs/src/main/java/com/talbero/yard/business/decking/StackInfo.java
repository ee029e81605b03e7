package com.talbero.yard.business.decking;

/** Stand-in for the host platform's StackInfo: only what this module calls. */
public class StackInfo {
}
