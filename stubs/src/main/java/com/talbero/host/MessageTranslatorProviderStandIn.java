package com.talbero.host;

import com.talbero.framework.presentation.internationalization.IMessageTranslatorProvider;
import com.talbero.framework.presentation.internationalization.MessageTranslator;
import com.talbero.framework.util.internationalization.PropertyKey;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Locale;

/**
 * Stand-in for the host platform's message translator provider (bean {@code messageTranslatorProvider}): the host's
 * translated texts are not here, so a message of any locale is the key's default format with its parameters filled in,
 * or the key with its parameters where it has none (as a violation's own message reads).
 */
public class MessageTranslatorProviderStandIn implements IMessageTranslatorProvider {

    /** @return the translator of the default texts, whatever the locale */
    @Override
    public MessageTranslator getMessageTranslator(final Locale inLocale) {
        return new MessageTranslator() {
            @Override
            public String getMessage(final PropertyKey inKey) {
                return getMessage(inKey, null);
            }

            @Override
            public String getMessage(final PropertyKey inKey, final Object[] inParms) {
                final String format = inKey == null ? null : inKey.getDefaultFormat();
                if (format == null) {
                    return (inKey == null ? null : inKey.getKey()) + (inParms == null ? "" : Arrays.toString(inParms));
                }
                return inParms == null ? format : MessageFormat.format(format, inParms);
            }
        };
    }
}
