/*
 * Builds the JavaScript text for a Google Visualization data table in one StringBuilder, to be
 * substituted for a placeholder in an IStringTemplate. getTableContent runs a fixed sequence: the
 * subclass's addColumns emits data.addColumn statements, dataStart opens data.addRows([, the
 * subclass's addData emits rows between rowStart and rowEnd, and dataEnd closes the array. Every
 * cell method appends its value followed by ", " and advances the column index, and rowEnd and
 * dataEnd trim those separators. addNumberCellInt also accumulates per-column totals for
 * addTotalRow.
 */
package com.talbero.control.timelines.report;

import com.google.common.primitives.Ints;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;

/**
 * AbstractGoogleTableWriter is an abstract base class for classes that generate Google Visualization
 * JavaScript tables into a stringBuilder to act as a template replacement in a static HTML file. It
 * provides mechanisms for tracking column headers and building rows.
 */
public abstract class AbstractGoogleTableWriter
{
    protected final StringBuilder _stringBuilder = new StringBuilder(8192);
    /**
     * Labels in column order; addNumberCellInt looks up the label of the current column here to
     * key its total.
     */
    protected List<String> _columnHeaders = new ArrayList<>();

    private int _rowCount;
    private int _colIndex;

    /**
     * Keyed by column label, so columns that share a label also share one running total.
     */
    protected Map<String, Integer> _totals = new HashMap<>();

    protected static final String BREAK = "<BR>";

    public AbstractGoogleTableWriter()
    {
    }

    /**
     * Writes Google Table elements into the template.
     *
     * @param inTemplate the template to write into
     */
    public void write(IStringTemplate inTemplate)
    {
        inTemplate.replace(getTemplateKey(), getTableContent());
    }

    public String getTableContent()
    {
        addColumns();
        dataStart();
        addData();
        dataEnd();

        return(_stringBuilder.toString());
    }

    protected String getTemplateKey()
    {
        // For a subclass named AgvFleetStopTableWriter the key is "$AgvFleetStopTableWriter".
        return('$' + getClass().getSimpleName());
    }

    protected abstract void addColumns();

    protected abstract void addData();

    protected void addNumberColumn(String inLabel)
    {
        innerAddColumn(inLabel, "number");
    }

    protected void addStringColumn(String inLabel)
    {
        innerAddColumn(inLabel, "string");
    }

    protected void addDateColumn(String inLabel)
    {
        innerAddColumn(inLabel, "date");
    }

    protected void addDateTimeColumn(String inLabel)
    {
        innerAddColumn(inLabel, "datetime");
    }

    private void innerAddColumn(String inLabel, String inDataType)
    {
        _columnHeaders.add(inLabel);
        _stringBuilder.append("data.addColumn('").append(inDataType).append("', ");
        inSingleQuotes(inLabel);
        _stringBuilder.append(")\n");
    }

    /**
     * Writes a placeholder number cell with the value 999999, displayed as "--".
     */
    protected void invalidNumberCell()
    {
        _stringBuilder.append("{v:999999, f:'--'}");
        nextCell();
    }

    protected void invalidNumberCell(int inHowMany)
    {
        while(inHowMany-- > 0)
        {
            invalidNumberCell();
        }
    }

    protected void dataStart()
    {
        _rowCount = 0;
        _colIndex = 0;
        _stringBuilder.append("data.addRows([");
    }

    protected void dataEnd()
    {
        if (_rowCount > 0)
        {
            // Drops the ",\n" left by the last rowEnd so the array closes as "...]]);".
            _stringBuilder.setLength(_stringBuilder.length() - 2);
        }
        _stringBuilder.append("]);\n");
    }

    protected void rowStart()
    {
        _rowCount++;
        _colIndex = 0;
        _stringBuilder.append('[');
    }

    /**
     * A row needs at least one cell, because the trim removes the ", " the last cell appended:
     * cells 3 and 'x' produce "[{v:3, f:'3'}, 'x'],\n".
     */
    protected void rowEnd()
    {
        // remove trailing comma
        _stringBuilder.setLength(_stringBuilder.length() - 2);
        _stringBuilder.append("],\n");
    }

    protected void inSingleQuotes(String inString)
    {
        _stringBuilder.append('\'').append(inString).append('\'');
    }

    protected void nextCell()
    {
        _colIndex++;
        _stringBuilder.append(", ");
    }

    protected void addNumberCellInt(int inValue)
    {
        // Adds the value to the total of the column at _colIndex; values written by the other cell
        // methods are not totalled.
        _totals.merge(_columnHeaders.get(_colIndex), inValue, Integer::sum);
        String v = Integer.toString(inValue);

        _stringBuilder.append("{v:").append(v).append(", f:'").append(v).append("'}");
        nextCell();
    }

    protected void addNumberCellInt(int inValue, String inTooltipString)
    {
        _totals.merge(_columnHeaders.get(_colIndex), inValue, Integer::sum);
        String v = Integer.toString(inValue);

        // A null or empty tooltip falls back to the number itself as the displayed text.
        String f = !StringUtils.isEmpty(inTooltipString) ? inTooltipString : v;
        _stringBuilder.append("{v:").append(v).append(", f:'").append(f).append("'}");
        nextCell();
    }


    protected void addNumberCellWithFormat(Number inValue, String inFormat)
    {
        _stringBuilder.append("{v:").append(inValue.toString()).append(", f:'")
                .append(String.format(inFormat, inValue)).append("'}");
        nextCell();
    }

    protected void addMillisecondsCell(long inMillis)
    {
        if(inMillis > 1000L)
        {
            // Above 1000 ms the format string has no conversion and is printed as is: 2500 ms
            // shows "2s" while the cell's value stays 2500. Up to and including 1000 ms the text
            // reads like "800ms".
            addNumberCellWithFormat(inMillis, toSeconds(inMillis) + "s");
        }
        else
        {
            addNumberCellWithFormat(inMillis, "%dms");
        }

    }

    protected void addStringCell(String inString)
    {
        inSingleQuotes(inString);
        nextCell();
    }

    protected void addDateCell(Date inDate)
    {
        _stringBuilder.append("new Date(").append(inDate.getTime()).append(")");
        nextCell();
    }

    protected void addEmptyStringCell()
    {
        _stringBuilder.append("''");
        nextCell();
    }

    protected void addNullCell()
    {
        _stringBuilder.append("null");
        nextCell();
    }

    protected int toSeconds(double inMillis)
    {
        // Truncates toward zero, so 1999.9 ms gives 1.
        return (int) (inMillis / 1000);
    }

    protected int toSeconds(long inMillis)
    {
        // Integer division truncates; a quotient outside the int range throws instead of wrapping.
        return Ints.checkedCast(inMillis / 1000);
    }

    protected float toSecondsFloat(double inMillis)
    {
        return (float) inMillis / 1000f;
    }

    /**
     * Only the first of the three number columns carries inLabel; the second and third labels are
     * the same for every triplet.
     */
    protected void addColumnTriplet(String inLabel)
    {
        addNumberColumn(inLabel + BREAK + "average" + BREAK + "(all data points)");
        addNumberColumn(BREAK + "excluding outliers" + BREAK + "(less than 90%)");
        addNumberColumn(BREAK + "best performance" + BREAK + "(10% percentile)");
    }

    protected String wrapText(String inText, int inWidth, String inNewline)
    {
        return (WordUtils.wrap(inText, inWidth, inNewline,true));
    }

    protected void setStyle(int inRow, int inCol, String inStyleName)
    {
        // Emits a complete statement rather than a cell and leaves the column index unchanged.
        _stringBuilder.append("data.setProperties(");
        _stringBuilder.append(Integer.toString(inRow)).append(", ");
        _stringBuilder.append(Integer.toString(inCol)).append(", ");
        _stringBuilder.append("{style: '").append(inStyleName).append("'});\n");
    }

    protected void addCycleTimeCell(double inMillis)
    {
        // One hour is 3,600,000 ms, so a 90,000 ms cycle gives 40.0 moves per hour and the cell
        // reads "90s (40.0mph)" with value 90.
        double movesPerHour = TimeUnit.HOURS.toMillis(1) / inMillis;
        int seconds = toSeconds(inMillis);
        _stringBuilder.append("{v:").append(seconds);
        _stringBuilder.append(", f:'").append(seconds);
        _stringBuilder.append("s (").append(String.format("%.1f", (float) movesPerHour)).append("mph)");
        _stringBuilder.append("'}");
        nextCell();
    }

    protected void addTotalRow()
    {
        // Each column gets its total, or null when no addNumberCellInt call was made under that
        // label.
        rowStart();

        for(String colHeader : _columnHeaders)
        {
            if(_totals.containsKey(colHeader))
            {
                addNumberCellInt(_totals.get(colHeader));
            }
            else
            {
                addNullCell();
            }
        }

        rowEnd();
    }

    protected static Color brighter(Color inColor)
    {
        // Scales each channel by 100/90 with integer division and caps it at 255: 180 becomes 200,
        // 240 becomes 255.
        int red = Math.min((inColor.getRed() * 100) / 90, 255);
        int green = Math.min((inColor.getGreen() * 100) / 90, 255);
        int blue = Math.min((inColor.getBlue() * 100) / 90, 255);

        return(new Color(red, green, blue));
    }

    protected static String colorToString(Color inColor)
    {
        // The result includes the surrounding single quotes for direct use in JavaScript: red 255,
        // 0, 0 gives '#ff0000'.
        return(String.format("'#%02x%02x%02x'", inColor.getRed(), inColor.getGreen(), inColor.getBlue()));
    }

    protected static long getTruncatedTime(long inOriginalTime, long inTimeInterval)
    {
        // Rounds down to a multiple of the interval: 125,000 with an interval of 60,000 gives
        // 120,000.
        return(inOriginalTime - (inOriginalTime % inTimeInterval));
    }
}
