// Stand-in for MPAndroidChart (not served by any registry reachable here): the legend switch.
package com.github.mikephil.charting.components;

/**
 * Unlike the library's Legend, this extends AxisBase, so it takes grid-line calls.
 */
public class Legend extends AxisBase {
}
