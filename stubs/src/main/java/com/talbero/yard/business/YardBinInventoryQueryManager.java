package com.talbero.yard.business;

/** Stand-in for the host platform's YardBinInventoryQueryManager: only what this module calls. */
public class YardBinInventoryQueryManager {
}
