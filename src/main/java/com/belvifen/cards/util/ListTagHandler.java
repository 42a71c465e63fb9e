/*
 * Html.TagHandler that renders ul, ol and li, which Html.fromHtml otherwise leaves unhandled, as
 * bullet or numbered lines in the output. The current list type and counter are kept in fields,
 * with stacks for nesting, so the state survives across calls and must be cleared through reset
 * before each new text.
 */
package com.belvifen.cards.util;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

import java.util.ArrayDeque;

public class ListTagHandler implements Html.TagHandler {

        /**
         * The handler never reads the opening flag for li: each li's start and end calls alternate
         * this value, writing the marker on the first call and restoring true on the second.
         */
        boolean first = true;
        String parent = null;
        int index = 1;
        final ArrayDeque<String> parents = new ArrayDeque<>();
        final ArrayDeque<Integer> indices = new ArrayDeque<>();

        public void reset() {
            first = true;
            parent = null;
            index = 1;
            parents.clear();
            indices.clear();
        }

        @Override
        public void handleTag(boolean opening, String tag, Editable output,
                              XMLReader xmlReader) {
            if (tag.equals("ul") || tag.equals("ol")) {
                if (opening) {
                    // Opening a nested list saves the outer list's type and counter, and closing
                    // restores them, so an ol with items 1 and 2, a nested ul, then another item
                    // continues with 3.
                    if (parent != null) {
                        parents.push(parent);
                        indices.push(index);
                    }
                    parent = tag;
                    index = 1;
                } else if (!parents.isEmpty()) {
                    parent = parents.pop();
                    index = indices.pop();
                }
            }
            if (tag.equals("li")) {
                if (parent.equals("ul")) {
                    if(first){
                        output.append("\n\u2022");
                        first= false;
                        return;
                    }
                }
                else {
                    if(first){
                        output.append("\n");
                        output.append(String.valueOf(index)).append(". ");
                        first = false;
                        index++;
                        return;
                    }
                }
                first = true;
            }
        }
    }
