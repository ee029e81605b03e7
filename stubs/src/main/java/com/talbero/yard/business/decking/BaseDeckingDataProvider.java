package com.talbero.yard.business.decking;

/** Stand-in for the host platform's BaseDeckingDataProvider: only what this module calls. */
public class BaseDeckingDataProvider {
}
