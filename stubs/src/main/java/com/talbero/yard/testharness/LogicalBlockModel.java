package com.talbero.yard.testharness;

/** Stand-in for the host platform's LogicalBlockModel: only what this module calls. */
public class LogicalBlockModel {
}
