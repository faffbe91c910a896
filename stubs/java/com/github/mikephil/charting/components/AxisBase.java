// Stand-in for MPAndroidChart (not served by any registry reachable here): an axis switch.
package com.github.mikephil.charting.components;

public class AxisBase {
    protected boolean enabled = true;
    protected boolean drawGridLines = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setDrawGridLines(boolean drawGridLines) {
        this.drawGridLines = drawGridLines;
    }
}
