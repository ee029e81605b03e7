package com.talbero.yard.data.access;

/** Stand-in for the host platform's IYardDeckingDataAccessor: only what this module calls. */
public interface IYardDeckingDataAccessor {
}
