package com.talbero.yard.testharness;

/** Stand-in for the host platform's YardModel: only what this module calls. */
public class YardModel {
}
