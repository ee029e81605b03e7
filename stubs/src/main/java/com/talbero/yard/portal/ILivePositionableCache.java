package com.talbero.yard.portal;

/** Stand-in for the host platform's ILivePositionableCache: only what this module calls. */
public interface ILivePositionableCache {
}
