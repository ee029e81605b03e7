package com.talbero.yard.business.layout;

/** Stand-in for the host platform's BasicBlock: only what this module calls. */
public class BasicBlock {
}
