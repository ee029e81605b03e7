package com.talbero.yard.business.decking;

/** Stand-in for the host platform's ContainerMoveTimeData: only what this module calls. */
public class ContainerMoveTimeData {
}
