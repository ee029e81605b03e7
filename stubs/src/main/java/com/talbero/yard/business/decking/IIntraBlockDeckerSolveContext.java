package com.talbero.yard.business.decking;

import com.talbero.optimization.portal.ISolveContext;

/** Stand-in for the host platform's solve context of the intra-block decker: only what this module calls. */
public interface IIntraBlockDeckerSolveContext extends ISolveContext {

}
