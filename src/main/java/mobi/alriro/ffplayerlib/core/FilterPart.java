/*
 * Applies a filter type over an inclusive time range. The constructor and both setters keep
 * lengthInTime equal to end minus start.
 */
package mobi.alriro.ffplayerlib.core;

import mobi.alriro.lib.filter.gpu.GPUFilterType;

public class FilterPart implements PartInterface {

    protected GPUFilterType filterType = GPUFilterType.NOFILTER;
    /**
     * Fixed at construction and used only by hashCode, so the hash stays the same even if
     * filterType is reassigned.
     */
    private GPUFilterType oriFilterType = GPUFilterType.NOFILTER;
    protected long startTime;
    protected long endTime;
    protected double lengthInTime;


    public FilterPart(GPUFilterType filterType, long startTime, long endTime) {
        this.filterType = filterType;
        this.oriFilterType = filterType;
        this.startTime = startTime;
        this.endTime = endTime;
        lengthInTime = this.endTime - this.startTime;
    }

    public double getLengthInTime() {
        return lengthInTime;
    }

    public GPUFilterType getFilterType() {
        return filterType;
    }

    @Override
    public long getStartTime() {
        return startTime;
    }

    @Override
    public long getEndTime() {
        return endTime;
    }



    public void setStartTime(long startTime) {
        this.startTime = startTime;
        this.lengthInTime = endTime - startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
        this.lengthInTime = endTime - startTime;
    }

    /**
     * Both ends are inclusive: a part from 100 to 200 contains 100 and 200 but not 201.
     */
    @Override
    public boolean contains(long timestamp) {
        return startTime <= timestamp && timestamp <= endTime;
    }

    /**
     * Does nothing here, although FilterPartHandler calls it on each part that contains the
     * current play time.
     */
    public void setPlayTime(long time) {
    }

    @Override
    public int hashCode() {
        return oriFilterType.hashCode();
    }
}
