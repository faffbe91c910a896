// Stand-in for MPAndroidChart (not served by any registry reachable here): the x labels and the
// lines of a chart, in the older API that the app calls.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

public class LineData {
    private final List<String> xValues = new ArrayList<>();
    private final List<ILineDataSet> dataSets = new ArrayList<>();

    /** The line at index, or null when there is none. */
    public ILineDataSet getDataSetByIndex(int index) {
        return index >= 0 && index < dataSets.size() ? dataSets.get(index) : null;
    }

    public int getDataSetCount() {
        return dataSets.size();
    }

    public void addDataSet(ILineDataSet set) {
        dataSets.add(set);
    }

    public void addXValue(String value) {
        xValues.add(value);
    }

    public int getXValCount() {
        return xValues.size();
    }

    /** Adds the entry to the line at dataSetIndex; an index without a line adds nothing. */
    public void addEntry(Entry entry, int dataSetIndex) {
        // Unlike MPAndroidChart, which also recalculates the data's minimum and maximum, this only
        // appends, and only to LineDataSet instances.
        ILineDataSet set = getDataSetByIndex(dataSetIndex);
        if (set instanceof LineDataSet) {
            ((LineDataSet) set).addEntry(entry);
        }
    }
}
