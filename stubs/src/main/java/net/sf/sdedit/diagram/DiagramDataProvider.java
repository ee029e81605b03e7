/** Stand-in for the sdedit library's source of diagram data (not served by a registry): only what this module implements. */
package net.sf.sdedit.diagram;

import net.sf.sdedit.drawable.Note;
import net.sf.sdedit.error.SyntaxError;
import net.sf.sdedit.util.Pair;

/**
 * Gives a diagram its data: first the lifelines ({@link #advance()} then {@link #nextObject()} until advance
 * answers false), then the messages ({@link #advance()} then {@link #nextMessage()} until advance answers false).
 */
public interface DiagramDataProvider {

    /** @return the diagram's title, or null */
    String getTitle();

    /** @return the lines of the diagram's description, or null */
    String[] getDescription();

    /** @return whether there is a next item in the current phase */
    boolean advance();

    /** @return the reading state, or null */
    Object getState();

    /**
     * @return the next lifeline
     * @throws SyntaxError if it cannot be read
     */
    Lifeline nextObject() throws SyntaxError;

    /**
     * @return the next message
     * @throws SyntaxError if it cannot be read
     */
    MessageData nextMessage() throws SyntaxError;

    /** @return the fragment opened at this point, or null */
    String openFragment();

    /** @return whether a fragment closes at this point */
    boolean closeFragment();

    /**
     * @return the note at this point, or null
     * @throws SyntaxError if it cannot be read
     */
    Note getNote() throws SyntaxError;

    /** @param inDiagram the diagram that reads this provider */
    void setDiagram(Diagram inDiagram);

    /**
     * @return the lifeline and event number associated here, or null
     * @throws SyntaxError if it cannot be read
     */
    Pair<Lifeline, Integer> getEventAssociation() throws SyntaxError;

    /** @return the fragment separator at this point, or null */
    String getFragmentSeparator();
}
