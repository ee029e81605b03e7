/** Stand-in for the sdedit library's sequence diagram (not served by a registry): only what this module calls. */
package net.sf.sdedit.diagram;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sf.sdedit.config.Configuration;
import net.sf.sdedit.error.SemanticError;
import net.sf.sdedit.error.SyntaxError;
import net.sf.sdedit.ui.ImagePaintDevice;

/**
 * Reads lifelines and messages from a data provider and draws them on a paint device.
 */
public class Diagram {

    private final Configuration _configuration;
    private final DiagramDataProvider _dataProvider;
    private final ImagePaintDevice _paintDevice;

    /**
     * @param inConfiguration the settings
     * @param inDataProvider where the lifelines and messages come from; it is told this diagram
     * @param inPaintDevice where the diagram is drawn
     */
    public Diagram(final Configuration inConfiguration, final DiagramDataProvider inDataProvider,
                   final ImagePaintDevice inPaintDevice) {
        _configuration = inConfiguration;
        _dataProvider = inDataProvider;
        _paintDevice = inPaintDevice;
        inDataProvider.setDiagram(this);
    }

    /**
     * @return the settings
     */
    public Configuration getConfiguration() {
        return _configuration;
    }

    /**
     * Reads the provider's lifelines, then its messages, and draws them on the paint device.
     *
     * @throws SyntaxError if the provider cannot give its data
     * @throws SemanticError if a message names a lifeline that was not given
     */
    public void generate() throws SyntaxError, SemanticError {
        // Only lifelines and messages are read here, and this stub never asks the provider for
        // fragments, notes or event associations, unlike sdedit's diagram, which draws fragments
        // and notes as well.
        final Map<String, Integer> columns = new LinkedHashMap<>();
        final List<String> labels = new ArrayList<>();
        while (_dataProvider.advance()) {
            final Lifeline lifeline = _dataProvider.nextObject();
            if (lifeline != null && !columns.containsKey(lifeline.getName())) {
                columns.put(lifeline.getName(), labels.size());
                labels.add(lifeline.getLabel());
            }
        }
        final List<int[]> arrows = new ArrayList<>();
        final List<String> texts = new ArrayList<>();
        while (_dataProvider.advance()) {
            final MessageData message = _dataProvider.nextMessage();
            if (message == null) {
                continue;
            }
            final Integer from = columns.get(message.getCaller());
            final Integer to = message.getCallee() == null ? from : columns.get(message.getCallee());
            if (from == null || to == null) {
                throw new SemanticError(String.format("message(%s) names an unknown lifeline: %s -> %s",
                        message.getMessage(), message.getCaller(), message.getCallee()));
            }
            arrows.add(new int[]{from, to});
            texts.add(message.getMessage() == null ? "" : message.getMessage());
        }
        _paintDevice.paint(_dataProvider.getTitle(), _dataProvider.getDescription(), labels, arrows, texts);
    }
}
