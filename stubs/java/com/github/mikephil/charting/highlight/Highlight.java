// Stand-in for MPAndroidChart (v2 API) Highlight: only the type of Chart.highlightValues' argument
// (the app passes null to clear highlights).
package com.github.mikephil.charting.highlight;

public class Highlight {
}
