/** Stand-in for the sdedit library's diagram configuration (not served by a registry): only what this module uses. */
package net.sf.sdedit.config;

/**
 * Settings of a diagram; the stand-in has none beyond the defaults its diagram uses.
 */
public class Configuration {
}
