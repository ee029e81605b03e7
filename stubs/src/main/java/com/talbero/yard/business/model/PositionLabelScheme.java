package com.talbero.yard.business.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host platform's position label scheme: only what this module calls. A scheme such as "B2R3C1.T1"
 * lists its elements in order, each a letter (B block, R row, C column, T tier) and its width in characters; any other
 * character is a separator written as it stands.
 */
public class PositionLabelScheme {

    private final List<PositionLabelElement> _elements = new ArrayList<>();

    /** Parses the scheme. */
    public PositionLabelScheme(final String inScheme) {
        String scheme = inScheme == null ? "" : inScheme;
        int i = 0;
        while (i < scheme.length()) {
            char c = scheme.charAt(i);
            int type = typeOf(c);
            if (type == PositionLabelElement.SEPARATOR) {
                _elements.add(new PositionLabelElement(type, (short) 1, c));
                i++;
                continue;
            }
            int j = i + 1;
            while (j < scheme.length() && Character.isDigit(scheme.charAt(j))) {
                j++;
            }
            short width = j > i + 1 ? Short.parseShort(scheme.substring(i + 1, j)) : 1;
            _elements.add(new PositionLabelElement(type, width, ' '));
            i = j;
        }
    }

    private static int typeOf(final char inLetter) {
        switch (Character.toUpperCase(inLetter)) {
            case 'B':
                return PositionLabelElement.BLOCK;
            case 'R':
                return PositionLabelElement.ROW;
            case 'C':
                return PositionLabelElement.COLUMN;
            case 'T':
                return PositionLabelElement.TIER;
            default:
                return PositionLabelElement.SEPARATOR;
        }
    }

    /** @return the element at the index, or null past the end */
    public PositionLabelElement getFormatElement(final int inIndex) {
        return inIndex >= 0 && inIndex < _elements.size() ? _elements.get(inIndex) : null;
    }

    /** @return whether the row comes before the column */
    public boolean isRowBeforeColumn() {
        return indexOfType(PositionLabelElement.ROW) < indexOfType(PositionLabelElement.COLUMN);
    }

    private int indexOfType(final int inType) {
        for (int i = 0; i < _elements.size(); i++) {
            if (_elements.get(i).getLabelElemType() == inType) {
                return i;
            }
        }
        return Integer.MAX_VALUE;
    }

    /** @return the block part of the slot string, or null when the slot is too short */
    public String getBlockStringFromSlotString(final String inSlot) {
        return part(inSlot, PositionLabelElement.BLOCK);
    }

    /** @return the row part of the slot string, or null when the slot is too short */
    public String getRowStringFromSlotString(final String inSlot) {
        return part(inSlot, PositionLabelElement.ROW);
    }

    /** @return the column part of the slot string, or null when the slot is too short */
    public String getColumnStringFromSlotString(final String inSlot) {
        return part(inSlot, PositionLabelElement.COLUMN);
    }

    /** @return the tier part of the slot string, or null when the slot is too short */
    public String getTierStringFromSlotString(final String inSlot) {
        return part(inSlot, PositionLabelElement.TIER);
    }

    private String part(final String inSlot, final int inType) {
        if (inSlot == null) {
            return null;
        }
        int position = 0;
        for (PositionLabelElement element : _elements) {
            int end = position + element.getNChars();
            if (element.getLabelElemType() == inType) {
                return end <= inSlot.length() ? inSlot.substring(position, end) : null;
            }
            position = end;
        }
        return null;
    }

    /** @return the position written in this scheme; the row and column are padded with zeros, a null tier ends it */
    public String getFormattedYardPosition(final String inYard, final String inBlock, final String inRow, final String inColumn,
                                           final String inTier) {
        StringBuilder out = new StringBuilder();
        for (PositionLabelElement element : _elements) {
            switch (element.getLabelElemType()) {
                case PositionLabelElement.BLOCK:
                    out.append(inBlock == null ? "" : inBlock);
                    break;
                case PositionLabelElement.ROW:
                    out.append(pad(inRow, element.getNChars()));
                    break;
                case PositionLabelElement.COLUMN:
                    out.append(pad(inColumn, element.getNChars()));
                    break;
                case PositionLabelElement.TIER:
                    if (inTier == null) {
                        return trimSeparators(out);
                    }
                    out.append(inTier);
                    break;
                default:
                    out.append(element.getSeparator());
                    break;
            }
        }
        return out.toString();
    }

    private static String pad(final String inValue, final int inWidth) {
        StringBuilder value = new StringBuilder(inValue == null ? "" : inValue);
        while (value.length() < inWidth) {
            value.insert(0, '0');
        }
        return value.toString();
    }

    private String trimSeparators(final StringBuilder inOut) {
        int end = inOut.length();
        while (end > 0 && typeOf(inOut.charAt(end - 1)) == PositionLabelElement.SEPARATOR && !Character.isLetterOrDigit(inOut.charAt(end - 1))) {
            end--;
        }
        return inOut.substring(0, end);
    }
}
