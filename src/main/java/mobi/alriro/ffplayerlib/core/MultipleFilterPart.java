/*
 * Cycles the active filter through timed steps added in order by addFilterItem. setPlayTime
 * measures elapsed time since runTime and picks the step whose running total first exceeds it;
 * once elapsed time passes the total, runTime resets to now so the cycle restarts.
 */
package mobi.alriro.ffplayerlib.core;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import mobi.alriro.lib.filter.gpu.GPUFilterType;

public class MultipleFilterPart extends FilterPart {
    public class FilterItem {
        private GPUFilterType filterType;
        private long time;

        public FilterItem(GPUFilterType filterType, long time) {
            this.filterType = filterType;
            this.time = time;
        }
    }

    private List<FilterItem> filterItemList;

    private long runTime = -1;
    private GPUFilterType flickerType;

    public MultipleFilterPart(GPUFilterType filterType, long startTimeUs, long endTimeUs) {
        super(filterType, startTimeUs, endTimeUs);
        flickerType = filterType;
        filterItemList = new ArrayList<>();
    }

    @Override
    public void setPlayTime(long time) {
        // With steps (A,100) and (B,200) and runTime 0: time 150 gives totals 100 then 300,
        // selecting B; time 350 matches nothing, so runTime becomes 350 and the filter is
        // unchanged.
        long timeSlice = time - runTime;

        // Time going backwards resets runTime, but the negative slice still selects the first step
        // on this call.
        if (timeSlice < 0) {
            Log.i("MyData", " offset " + timeSlice);
            runTime = time;
        }

        long _time = 0;
        boolean isCapture = false;
        for (FilterItem filterItem : filterItemList) {
            _time += filterItem.time;
            if (timeSlice < _time) {
                this.filterType = filterItem.filterType;
                isCapture = true;
                break;
            }
        }
        if (!isCapture) {
            runTime = time;
        }
    }

    public void addFilterItem(GPUFilterType filterType, long time) {
        FilterItem filterItem = new FilterItem(filterType, time);

        filterItemList.add(filterItem);
    }
}
