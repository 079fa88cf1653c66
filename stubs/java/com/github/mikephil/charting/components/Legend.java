// Stand-in for MPAndroidChart (v2 API) Legend: only its on/off switch (from ComponentBase); draws nothing.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
