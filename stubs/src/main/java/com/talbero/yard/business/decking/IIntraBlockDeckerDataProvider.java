package com.talbero.yard.business.decking;

/** Stand-in for the host platform's IIntraBlockDeckerDataProvider: only what this module calls. */
public interface IIntraBlockDeckerDataProvider {
}
