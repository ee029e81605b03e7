/** Stand-in for the sdedit library's diagram-to-text writer (not served by a registry): only what this module calls. */
package net.sf.sdedit.util;

import net.sf.sdedit.diagram.DiagramDataProvider;
import net.sf.sdedit.diagram.Lifeline;
import net.sf.sdedit.diagram.MessageData;
import net.sf.sdedit.error.SyntaxError;

/**
 * Writes a provider's diagram as text: a "#![title]" line when there is a title, a "name:type" line per lifeline,
 * a blank line, a "caller:callee.message" line per message (callee = caller for a message to itself), then the
 * description lines, each after "#".
 */
public final class DiagramProviderToText {

    private DiagramProviderToText() {
    }

    /**
     * @param inProvider the diagram's data
     * @return the diagram as text
     * @throws IllegalArgumentException if the provider cannot give its data
     */
    public static String getText(final DiagramDataProvider inProvider) {
        final StringBuilder text = new StringBuilder();
        try {
            if (inProvider.getTitle() != null) {
                text.append("#![").append(inProvider.getTitle()).append("]\n");
            }
            while (inProvider.advance()) {
                final Lifeline lifeline = inProvider.nextObject();
                if (lifeline != null) {
                    text.append(lifeline.getName()).append(':').append(lifeline.getType()).append('\n');
                }
            }
            text.append('\n');
            while (inProvider.advance()) {
                final MessageData message = inProvider.nextMessage();
                if (message != null) {
                    final String callee = message.getCallee() == null ? message.getCaller() : message.getCallee();
                    text.append(message.getCaller()).append(':').append(callee).append('.')
                            .append(message.getMessage()).append('\n');
                }
            }
        } catch (SyntaxError syntaxError) {
            throw new IllegalArgumentException(syntaxError.getMessage(), syntaxError);
        }
        final String[] description = inProvider.getDescription();
        if (description != null) {
            for (String line : description) {
                text.append('#').append(line).append('\n');
            }
        }
        return text.toString();
    }
}
