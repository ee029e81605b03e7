package com.talbero.yard.business.decking;

/** Stand-in for the host platform's base decking data provider: only what this module calls (its class, for logging). */
public class BaseDeckingDataProvider {

}
