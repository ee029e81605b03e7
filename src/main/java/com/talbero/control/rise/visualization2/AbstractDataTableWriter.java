/*
 * Builds table markup as text in one StringBuilder and substitutes it into a string template under
 * a key taken from the concrete class name. getTableContent fixes the order: the header row from
 * addColumns, the body rows from addData, then the footer. Subclasses only fill the two hooks,
 * using the column helpers, rowStart, addCell and rowEnd. The builder is never reset, so each
 * instance should produce its table only once.
 */
package com.talbero.control.rise.visualization2;

import com.google.common.math.DoubleMath;
import com.talbero.control.timelines.report.IStringTemplate;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes data tables for the data visualizer
 */
public abstract class AbstractDataTableWriter {

    protected final StringBuilder _stringBuilder;

    protected List<String> _columnHeaders = new ArrayList<String>();
    private int _rowCount;

    private static final String THEAD = "thead";
    private static final String TR = "tr";
    private static final String TBODY = "tbody";
    private static final String TD = "td";
    private static final String TFOOT = "tfoot";


    protected AbstractDataTableWriter() {
        _stringBuilder = new StringBuilder(8 * 1024);
    }

    public void write(IStringTemplate inTemplate) {
        inTemplate.replace(getTemplateKey(), getTableContent());
    }

    /**
     * Runs addColumns before addData, so a subclass can prepare state in addColumns that addData
     * reads. The output holds only the thead, tbody and tfoot sections, with no enclosing table
     * tag.
     */
    public String getTableContent() {

        open(THEAD);
        open(TR);
        addColumns();
        close(TR);
        close(THEAD);

        open(TBODY);
        addData();
        close(TBODY);

        addTableFooter();

        return _stringBuilder.toString();
    }

    protected void addTableFooter() {
        // The default footer is one empty cell; subclasses may override this.
        open(TFOOT);
        open(TD);
        close(TD);
        close(TFOOT);
    }

    protected void open(String inTagName) {
        _stringBuilder.append('<').append(inTagName).append('>');
    }

    protected void close(String inTagName) {
        _stringBuilder.append("</").append(inTagName).append('>');
    }

    /**
     * Uses the runtime subclass name, so BlockedMovesTableWriter2 gives the key
     * "$BlockedMovesTableWriter2".
     */
    protected String getTemplateKey() {
        return '$' + getClass().getSimpleName();
    }

    protected abstract void addColumns();

    protected abstract void addData();

    protected void rowStart() {
        _rowCount++;
        open(TR);
    }

    protected void rowEnd() {
        close(TR);
    }

    protected void addCell(Object inData) {
        open(TD);
        // Integral numbers print without decimals through longValue, so 3.0 becomes 3. Other
        // numbers go through float, so 2.5 prints as 2.5 but anything finer than float precision
        // is lost. Anything else, including strings that are already formatted, is appended as is
        // with no HTML escaping, and null appends the text null.
        if (inData instanceof Number) {
            if (DoubleMath.isMathematicalInteger(((Number) inData).doubleValue())) {
                _stringBuilder.append(((Number) inData).longValue());
            } else {
                _stringBuilder.append(((Number) inData).floatValue());
            }
        } else {
            _stringBuilder.append(inData);
        }
        close(TD);
    }

    private void addGenericColumn(String inColName) {
        _stringBuilder.append("<th>");
        _stringBuilder.append(inColName);
        _stringBuilder.append("</th>");
    }

    protected void addNumberColumn(String inLabel) {
        addGenericColumn(inLabel);
    }

    protected void addStringColumn(String inLabel) {
        addGenericColumn(inLabel);
    }

    protected void addDateColumn(String inLabel) {
        addGenericColumn(inLabel);
    }
}
