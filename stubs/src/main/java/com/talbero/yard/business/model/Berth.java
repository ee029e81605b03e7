package com.talbero.yard.business.model;

/** Stand-in for the host platform's Berth: only what this module calls. */
public class Berth {
}
