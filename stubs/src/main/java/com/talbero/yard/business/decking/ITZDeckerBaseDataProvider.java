package com.talbero.yard.business.decking;

/** Stand-in for the host platform's ITZDeckerBaseDataProvider: only what this module calls. */
public interface ITZDeckerBaseDataProvider {
}
