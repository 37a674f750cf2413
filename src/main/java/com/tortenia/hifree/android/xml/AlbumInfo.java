/*
 * Holds one album's fields, filled from the child nodes of an XML element; each child's node name
 * selects which field receives its text.
 */
package com.tortenia.hifree.android.xml;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AlbumInfo {

    public String album_id;

    public String album_name;

    public String album_date;

    public String artist_name;


    public AlbumInfo() {

    }

    public AlbumInfo(NodeList nl) {
        for (int i = 0; i < nl.getLength(); i++) {
            Node node = nl.item(i);

            setValue(node.getNodeName(), XMLUtils.getNodeText(node));
        }
    }

    /**
     * The names "id", "text" and "album_date" set the id, name and date; other names are ignored,
     * and a repeated name overwrites the earlier value.
     */
    public void setValue(String fieldName, String value) {

        if (fieldName.equals("id")) {
            album_id = value;
        } else if (fieldName.equals("text")) {
            album_name = value;
        } else if (fieldName.equals("album_date")) {
            album_date = value;
        }

    }

}
