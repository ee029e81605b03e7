package com.talbero.control.timelines.report;

/**
 * A text with placeholders that are replaced by content.
 */
public interface IStringTemplate {

    /**
     * Replaces the first place of the key with the content.
     *
     * @param inKey the placeholder
     * @param inContent the content
     */
    void replace(String inKey, String inContent);

    /**
     * Replaces every place of the key with the content.
     *
     * @param inKey the placeholder
     * @param inContent the content
     */
    void replaceAll(String inKey, String inContent);
}
