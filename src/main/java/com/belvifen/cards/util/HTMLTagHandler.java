/*
 * Renders ul, ol and li tags during Html text conversion by writing a newline before each list
 * item, followed by a bullet or a running number. listType tracks the innermost open list, and
 * outerListTypes stacks the lists around it. reset clears all of this state.
 */
package com.belvifen.cards.util;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

import java.util.ArrayDeque;

public class HTMLTagHandler implements Html.TagHandler {
    boolean firstItem = true;
    String listType = null;
    int orderedIndex = 1;
    private final ArrayDeque<String> outerListTypes = new ArrayDeque<>();
    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if (tag.equals("ul")) {
            listType = enterOrLeaveList(opening, "ul");
        } else if (tag.equals("ol")) {
            if (opening) {
                orderedIndex = 1;
            }
            listType = enterOrLeaveList(opening, "ol");
        }
        // The opening and the closing of each li both arrive here. firstItem flips on each call,
        // so a marker is written only on the first call of each pair. For example,
        // <ol><li>a</li><li>b</li></ol> gives "\n1. a\n2. b".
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

    private String enterOrLeaveList(boolean opening, String type) {
        if (opening) {
            if (listType != null) {
                outerListTypes.push(listType);
            }
            return type;
        }
        // Closing a list restores the type of the list around it, or null once the outermost list
        // has ended.
        return outerListTypes.isEmpty() ? null : outerListTypes.pop();
    }

    /**
     * Call before each new text; otherwise list state left by an earlier text carries over.
     */
    public void reset() {
        firstItem = true;
        listType = null;
        orderedIndex = 1;
        outerListTypes.clear();
    }
}
