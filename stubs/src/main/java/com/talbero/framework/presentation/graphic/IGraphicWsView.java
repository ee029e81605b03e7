package com.talbero.framework.presentation.graphic;

/** Stand-in for the host's graphic web-socket view: only what this module calls. */
public interface IGraphicWsView {

    /** Sets the height of the view (a CSS length). */
    void setHeight(String inHeight);
}
