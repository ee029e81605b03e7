package com.talbero.framework.presentation.util.filetransfer;

import com.talbero.framework.util.internationalization.PropertyKey;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the host's file chooser helpers: only what this module calls.
 * A file chooser setting is kept as a map of its title, file extensions and selected file name.
 */
public class FileChooserHelper {

    private FileChooserHelper() {
    }

    /** @return the setting of a file chooser of the given title that shows files of the given extensions */
    public static Object getFilteredFileChooser(final PropertyKey inTitleKey, final String[] inExtensions) {
        Map<String, Object> config = new LinkedHashMap<>();
        config.put("title", inTitleKey);
        config.put("extensions", Arrays.asList(inExtensions));
        return config;
    }

    /** @return as {@link #getFilteredFileChooser}, with the given file name selected */
    @SuppressWarnings("unchecked")
    public static Object getSelectedFileFilteredFileChooser(final PropertyKey inTitleKey, final String[] inExtensions, final String inFileName) {
        Map<String, Object> config = (Map<String, Object>) getFilteredFileChooser(inTitleKey, inExtensions);
        config.put("selectedFile", inFileName);
        return config;
    }
}
