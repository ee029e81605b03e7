/** Stand-in for the sdedit library's syntax error (not served by a registry): only what this module uses. */
package net.sf.sdedit.error;

/**
 * Thrown when diagram data cannot be read.
 */
public class SyntaxError extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param inMessage what is wrong
     */
    public SyntaxError(final String inMessage) {
        super(inMessage);
    }
}
