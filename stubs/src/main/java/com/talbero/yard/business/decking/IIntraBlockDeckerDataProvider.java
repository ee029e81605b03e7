package com.talbero.yard.business.decking;

import java.io.Serializable;
import java.util.List;

/** Stand-in for the host platform's data provider of the intra-block decker: only what this module calls. */
public interface IIntraBlockDeckerDataProvider {

    /** @return the stacks to leave out */
    List<Serializable> getExcludedStacks();

    /** @return the first row of the range */
    long getRangeMinRow();

    /** @return the last row of the range */
    long getRangeMaxRow();

    /** @return the first column of the range */
    long getRangeMinColumn();

    /** @return the last column of the range */
    long getRangeMaxColumn();

    /** @return whether reefer validation is skipped */
    boolean getSkipReeferValidation();
}
