package com.talbero.yard.business.layout;

/** Stand-in for the host platform's BasicBlockGroupLayout: only what this module calls. */
public class BasicBlockGroupLayout {
}
