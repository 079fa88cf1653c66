// Stand-in for MPAndroidChart (v2 API) ViewPortHandler: only the type that ValueFormatter's
// signature names; nothing is drawn, so it holds nothing.
package com.github.mikephil.charting.utils;

public class ViewPortHandler {
}
