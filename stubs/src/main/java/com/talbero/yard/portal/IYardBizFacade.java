package com.talbero.yard.portal;

/** Stand-in for the host platform's IYardBizFacade: only what this module calls. */
public interface IYardBizFacade {
}
