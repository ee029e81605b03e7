package com.talbero.control.eci;

import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.eci.api.EciPosType;
import com.talbero.framework.portal.UserContext;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import org.junit.Test;

import static com.talbero.control.eci.autodb.N4EciPositionAdapterTest.firstStackOfEvenSection;
import static org.junit.Assert.assertEquals;

/**
 * ECI positions written in their dot-delimited text form.
 */
public class EciPositionSerializerTest {

    private static final UserContext USER_CONTEXT = new UserContext(null, "eci");

    /** A cantilever TP position of a 20-foot AGV, as the AGV's CHE gives its kind. */
    private static class AgvClTpPosition extends EciPosition {
        AgvClTpPosition(final LocPosition inLocPosition) {
            super(USER_CONTEXT, EciPosType.CLTP, inLocPosition, EquipBasicLengthEnum.BASIC20);
        }

        @Override
        public CheKindEnum getCheKindEnum() {
            return CheKindEnum.AGV;
        }
    }

    @Test
    public void agvCantileverTpAtTheFirstStackOfTheOtherParityTakesItsPairedStack() {
        // a 20-foot AGV at stack 1 of an EVEN section: the 40 of stack 2 extends down over it
        final LocPosition position = LocPosition.createLocPosition(LocTypeEnum.YARD, "Y1", null, "TZ1A01", null);
        position.setPosBin(firstStackOfEvenSection());
        assertEquals("CLTP.TZ1.A.D02", new EciPositionSerializer(USER_CONTEXT, new AgvClTpPosition(position)).serialize());
    }
}
