package com.talbero.argo.business.xps;

/** Stand-in for the host platform's XpsTaskPoster: only what this module calls. */
public class XpsTaskPoster {

    /** Host operation postUpdateTasksForEntities; not available outside the host platform. */
    public void postUpdateTasksForEntities(final Object inEntities) {
        throw new UnsupportedOperationException("postUpdateTasksForEntities needs the host platform");
    }
}
