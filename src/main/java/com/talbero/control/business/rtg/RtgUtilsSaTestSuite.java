/*
 * Checks RtgUtils.getAscdrtParameter against stored ASCDRT values: a numeric value is parsed as
 * given, and a non-numeric one is stored as-is but read as 0.
 */
package com.talbero.control.business.rtg;

import com.talbero.argo.business.api.ArgoXpsUtils;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.argo.testharness.BaseN4Test;

import org.junit.Assert;
import org.junit.Test;

public class RtgUtilsSaTestSuite extends BaseN4Test {

    @Test
    public void testGetAscdrtParameter(){
        // The parameter is written in one session and read in a later one, so the value must be
        // stored, not just held in the first session.
        session().openAndRun(()-> ArgoTestUtil.createOrUpdateEcParameter("ASCDRT", "3"));
        session().openAndRun(()-> Assert.assertEquals(3, RtgUtils.getAscdrtParameter()));
    }

    @Test
    public void testGetAscdrtParameterNumberFormatException(){
        // The non-numeric value is first checked to be stored unchanged, then getAscdrtParameter
        // must fall back to 0 for it.
        String invalidString = "foiew";
        session().openAndRun(()-> {
            ArgoTestUtil.createOrUpdateEcParameter("ASCDRT", invalidString);
            Assert.assertEquals(invalidString, ArgoXpsUtils.getEcParameterValue("ASCDRT"));
            Assert.assertEquals(0, RtgUtils.getAscdrtParameter());
        });
    }
}
