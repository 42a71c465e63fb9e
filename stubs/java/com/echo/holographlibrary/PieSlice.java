// Stand-in for the HoloGraph library's PieSlice (not on Maven Central): one part of a PieGraph
// ring, a colour and a value. Only the members the app calls.
package com.echo.holographlibrary;

public class PieSlice {
    int color;
    float value;

    public void setColor(int color) {
        this.color = color;
    }

    public void setValue(float value) {
        this.value = value;
    }

    public float getValue() {
        return value;
    }
}
