package com.talbero.inventory.util.position;

import com.talbero.framework.util.ValueObject;
import org.jetbrains.annotations.Nullable;

import java.io.Serializable;

/** Stand-in for the host platform's positionable whose values were read once and kept. */
public class SavedValuePositionable extends Positionable {

    private final ValueObject _valueObject;

    /** Creates the positionable of the kind with the key at the slot, with the values read. */
    public SavedValuePositionable(final PositionType inType, final Serializable inKey, @Nullable final String inPosSlot,
                                  @Nullable final ValueObject inValueObject) {
        super(inType, inKey, inPosSlot);
        _valueObject = inValueObject;
    }

    @Override
    public ValueObject getValueObject() {
        return _valueObject;
    }
}
