package com.belvifen.cards.util;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

/**
 * Turns list items into text markers, e.g. an ol with items a and b becomes the lines "1. a" and
 * "2. b".
 */
public class HTMLTagHandler implements Html.TagHandler {
    boolean firstItem = true;
    String listType = null;
    int orderedIndex = 1;
    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if (tag.equals("ul")) {
            listType = "ul";
        } else if (tag.equals("ol")) {
            listType = "ol";
        }
        // Called for both opening and closing tags; firstItem toggles so a marker is added on the
        // opening li only. A ul or ol must come first, otherwise listType is null and this throws.
        if (tag.equals("li")) {
            if (listType.equals("ul")) {
                if (firstItem) {
                    output.append("\n" + "\u2022");
                    firstItem = false;
                } else {
                    firstItem = true;
                }
            } else {
                if (firstItem) {
                    output.append("\n").append(String.valueOf(orderedIndex)).append(". ");
                    firstItem = false;
                    orderedIndex++;
                } else {
                    firstItem = true;
                }
            }
        }
    }

    /**
     * Call before each new text; otherwise numbering continues across ordered lists.
     */
    public void reset() {
        firstItem = true;
        listType = null;
        orderedIndex = 1;
    }
}
