package com.talbero.yard.business.api;

/** Stand-in for the host platform's IYardManager: only what this module calls. */
public interface IYardManager {
}
