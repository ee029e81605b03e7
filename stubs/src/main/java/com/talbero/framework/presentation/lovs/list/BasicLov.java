package com.talbero.framework.presentation.lovs.list;

import com.talbero.framework.presentation.lovs.Lov;

/** Stand-in for the host's basic list of values: only what this module calls (an empty list). */
public class BasicLov implements Lov {
}
