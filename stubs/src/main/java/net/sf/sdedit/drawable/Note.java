/** Stand-in for the sdedit library's diagram note (not served by a registry): only what this module uses. */
package net.sf.sdedit.drawable;

/**
 * A note on a diagram; the module's data provider never gives one.
 */
public class Note {
}
