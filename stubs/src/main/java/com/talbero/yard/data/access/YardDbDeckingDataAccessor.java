package com.talbero.yard.data.access;

/** Stand-in for the host platform's YardDbDeckingDataAccessor: only what this module calls. */
public class YardDbDeckingDataAccessor implements IYardDeckingDataAccessor {
}
