package com.belvifen.cards.util;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

public class ListTagHandler implements Html.TagHandler {

        boolean first = true;
        String parent = null;
        int index = 1;

        public void reset() {
            first = true;
            parent = null;
            index = 1;
        }

        @Override
        public void handleTag(boolean opening, String tag, Editable output,
                              XMLReader xmlReader) {
            if (tag.equals("ul")) parent = "ul";
            else if (tag.equals("ol")) parent = "ol";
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
