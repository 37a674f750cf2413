/*
 * Holds the credits and text of one song's lyrics, filled from a parsed XML Document at
 * construction and refillable later through setInfo.
 */
package com.tortenia.hifree.android.xml;

import org.w3c.dom.Document;

import static com.tortenia.hifree.android.xml.XMLUtils.getNodeText;

public class LyricInfo
{
    /* lyric infomation */
    public String lyricist;
    public String composer;
    public String lyrics;
    public String creator;
    public String nick;
    
    public LyricInfo(Document XMLDoc)
    {
        // A null Document leaves every field null.
        setInfo(XMLDoc);
    }

    public void clear()
    {
        lyricist = null;
        composer = null;
        lyrics = null;
        creator = null;
        nick = null;
    }

    public void setInfo(Document XMLDoc)
    {
        // Each field takes the text of the element with the same name. A null Document leaves the
        // current values untouched, so clear is needed to empty them.
        if (XMLDoc != null) {
            lyricist = getNodeText(XMLDoc, "lyricist");
            composer = getNodeText(XMLDoc, "composer");
            lyrics   = getNodeText(XMLDoc, "lyrics");
            creator  = getNodeText(XMLDoc, "creator");
            nick     = getNodeText(XMLDoc, "nick");
        }
    }
}
