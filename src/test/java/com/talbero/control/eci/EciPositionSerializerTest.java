package com.talbero.control.eci;

import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.SectionLengthsAllowedEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.eci.api.EciPosType;
import com.talbero.framework.portal.UserContext;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.atoms.YardBlockTypeEnum;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * ECI positions written in their dot-delimited text form.
 */
public class EciPositionSerializerTest {

    private static final UserContext USER_CONTEXT = new UserContext(null, "eci");

    /** A straddle transfer-zone block whose 40s extend descending, as the host's block gives it. */
    public static class DescendingStraddleTzBlock extends StackBlock {
        public Boolean getStkblk40sExtendAscending() {
            return Boolean.FALSE;
        }

        @Override
        public boolean isStraddleBlock() {
            return true;
        }
    }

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
        final StackBlock block = new DescendingStraddleTzBlock();
        block.setAyblkBlockType(YardBlockTypeEnum.TRANSFER_ZONE_STRADDLE);
        block.setAbnName("TZ1");
        block.setAbnBinLevel(2L);
        final YardSection section = YardSection.findOrCreateYardSection(block, 1L, true);
        section.setAbnName("A");
        section.setAcnsnLengthsAllowed(SectionLengthsAllowedEnum.EVEN);
        final YardStack first = YardStack.createYardStack(section, 1L);
        first.setAbnName("01");
        final YardStack second = YardStack.createYardStack(section, 2L);
        second.setAbnName("02");
        second.setAbnNameAlt("D02");

        // a 20-foot AGV at stack 1 of an EVEN section: the 40 of stack 2 extends down over it
        final LocPosition position = LocPosition.createLocPosition(LocTypeEnum.YARD, "Y1", null, "TZ1A01", null);
        position.setPosBin(first);
        assertEquals("CLTP.TZ1.A.D02", new EciPositionSerializer(USER_CONTEXT, new AgvClTpPosition(position)).serialize());
    }
}
