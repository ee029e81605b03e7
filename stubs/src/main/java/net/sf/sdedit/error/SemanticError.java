/** Stand-in for the sdedit library's semantic error (not served by a registry): only what this module uses. */
package net.sf.sdedit.error;

/**
 * Thrown when diagram data is readable but does not make a diagram, e.g. a message from an unknown lifeline.
 */
public class SemanticError extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param inMessage what is wrong
     */
    public SemanticError(final String inMessage) {
        super(inMessage);
    }
}
