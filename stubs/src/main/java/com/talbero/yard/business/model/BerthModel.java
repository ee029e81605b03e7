package com.talbero.yard.business.model;

/** Stand-in for the host platform's BerthModel: only what this module calls. */
public class BerthModel {
}
