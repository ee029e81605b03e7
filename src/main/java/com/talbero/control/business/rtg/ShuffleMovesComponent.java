/*
 * Randomizes, in place, the order of the context's candidate moves, so that list must be
 * modifiable.
 */
package com.talbero.control.business.rtg;

import com.talbero.control.business.rtg.reader.IRtgDataProviderComponent;
import com.talbero.control.business.rtg.reader.context.IRtgDataProviderContext;

import java.util.Collections;

public class ShuffleMovesComponent implements IRtgDataProviderComponent {
    @Override
    public void run(IRtgDataProviderContext inContext) {
        Collections.shuffle(inContext.getCandidateMoves());
    }
}
