package com.talbero.yard.data.access;

/** Stand-in for the host platform's YardCacheDeckingDataAccessor: only what this module calls. */
public class YardCacheDeckingDataAccessor implements IYardDeckingDataAccessor {
}
