package com.talbero.yard.business;

/** Stand-in for the host platform's IYardDeckingDataAccessorProvider: only what this module calls. */
public interface IYardDeckingDataAccessorProvider {
}
