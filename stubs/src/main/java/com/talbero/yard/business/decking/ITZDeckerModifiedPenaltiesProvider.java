package com.talbero.yard.business.decking;

/** Stand-in for the host platform's ITZDeckerModifiedPenaltiesProvider: only what this module calls. */
public interface ITZDeckerModifiedPenaltiesProvider {
}
