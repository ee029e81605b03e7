package com.talbero.yard.testharness;

/** Stand-in for the host platform's SpecialBlockModel: only what this module calls. */
public class SpecialBlockModel {
}
