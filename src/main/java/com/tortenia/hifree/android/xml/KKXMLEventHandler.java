package com.tortenia.hifree.android.xml;

/**
 * Interface used by this library to notify receiver about the parser's events.
 */
public interface KKXMLEventHandler {

    /**
     * Fired when tag is started to be read.
     * 
     * @param tag Name of the tag.
     */
    void tagStarted(String tag);

    /**
     * Fired when tag reading is finished.
     * 
     * @param tag Name of the tag.
     */
    void tagEnded(String tag);

    /**
     * Fired when plain text occurs in the document, i.e. text outside the tags.
     * 
     * @param text The text read, or null when there is none.
     */
    void plaintextEncountered(String text);

}
