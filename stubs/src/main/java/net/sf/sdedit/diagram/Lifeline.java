/** Stand-in for the sdedit library's lifeline (not served by a registry): only what this module calls. */
package net.sf.sdedit.diagram;

/**
 * A participant of a sequence diagram. The stand-in keeps the names; the drawing flags are accepted and not used.
 */
public class Lifeline {

    private final String _name;
    private final String _type;
    private final String _label;
    private final Diagram _diagram;

    /**
     * @param inName the name messages refer to
     * @param inType the participant's type
     * @param inLabel the text shown
     * @param inAlive whether the lifeline exists from the start
     * @param inAnonymous whether the name is hidden
     * @param inRole whether it is a role
     * @param inProcess whether it is a process
     * @param inHasThread whether it has a thread
     * @param inAutoDestroy whether it ends after its last message
     * @param inExternal whether it stands outside the system
     * @param inVariable whether it is a variable
     * @param inDiagram the diagram it belongs to
     */
    @SuppressWarnings("unused")
    public Lifeline(final String inName, final String inType, final String inLabel, final boolean inAlive,
                    final boolean inAnonymous, final boolean inRole, final boolean inProcess, final boolean inHasThread,
                    final boolean inAutoDestroy, final boolean inExternal, final boolean inVariable,
                    final Diagram inDiagram) {
        _name = inName;
        _type = inType;
        _label = inLabel;
        _diagram = inDiagram;
    }

    /**
     * @return the name messages refer to
     */
    public String getName() {
        return _name;
    }

    /**
     * @return the participant's type
     */
    public String getType() {
        return _type;
    }

    /**
     * @return the text shown
     */
    public String getLabel() {
        return _label;
    }

    /**
     * @return the diagram it belongs to
     */
    public Diagram getDiagram() {
        return _diagram;
    }
}
