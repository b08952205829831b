/*
 * Tracks which filter part of a VideoProject covers the current play time and keeps the project's
 * parts from overlapping. Each playTime call picks the covering part and notifies the listener
 * when the effective filter changes. createFilterPart builds a plain, multi-step or spotlight part
 * and adds it to the project. changeFilterPart re-inserts a part and trims, splits or drops any
 * part it overlaps.
 */
package mobi.alriro.ffplayerlib.core;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import mobi.alriro.lib.filter.gpu.GPUFilterType;
import mobi.alriro.lib.filter.gpu.father.GPUImageFilter;

public class FilterPartHandler {

	private FilterPart nowFilterPart;

	private VideoProject videoProject;
	private List<FilterPart> filterParts;
	private Context context;


	private FilterHandlerListener filterHandlerListener;


	private GPUFilterType filterType = GPUFilterType.NOFILTER;

	public interface FilterHandlerListener {
		void onChangeFilter(GPUFilterType filterType);
		void onChangeFilter(GPUImageFilter gpuImageFilter);
	}

	public FilterPartHandler(VideoProject videoProject, Context context) {
		this.videoProject = videoProject;
		this.filterParts = videoProject.getFilterPartList();
		this.context=context;

	}

	private long nowPlayTime;

	public void playTime(long playTime) {
		nowPlayTime = playTime;
		GPUFilterType lastFilterType = filterType;
		boolean isChange = false;
		boolean spotlight = false;
		boolean isFirst = true;

		// When several parts contain the time, the one with the highest index wins, since each
		// match overwrites nowFilterPart and filterType.
		for (int i = 0; i < videoProject.getFilterPartSize(); i++) {
			FilterPart filterPart = videoProject.getFilterPart(i);
			if (filterPart.contains(nowPlayTime)) {
				spotlight = false;

				// At the first match nowFilterPart still holds the previous call's part, so this
				// catches leaving a spotlight part. Any later match resets the flag.
				if (isFirst && nowFilterPart instanceof SpotlightFilterPart) {
					isFirst = false;
					if (nowFilterPart != filterPart) {
						spotlight = true;
					}
				}
				nowFilterPart = filterPart;
				filterPart.setPlayTime(nowPlayTime);
				filterType = filterPart.getFilterType();
				isChange = true;
			}
		}
		if (!isChange) {
			filterType = GPUFilterType.NOFILTER;
			nowFilterPart = null;
		}
		if (filterHandlerListener != null) {
			if (spotlight || filterType != lastFilterType) {
				// A spotlight part is reported by its filter object, and every other part by its
				// type.
				if (nowFilterPart instanceof SpotlightFilterPart)
					filterHandlerListener.onChangeFilter(((SpotlightFilterPart) nowFilterPart).getFilter());
				else {
					filterHandlerListener.onChangeFilter(filterType);
				}
			}
		}

	}

	public FilterPart getNowFilterPart(){
		return nowFilterPart;
	}


	public FilterPart createFilterPart(GPUFilterType filterType,long startTime, long endTime) {
		FilterPart filterPart;


		// Each addFilterItem pairs a filter type with a number. VIDEO_BIG1 alternates two types
		// with NOFILTER gaps, while VIDEO_BIG2 and VIDEO_INVERT pair their own type with one
		// NOFILTER step.
		if (filterType == GPUFilterType.VIDEO_BIG1) {
			MultipleFilterPart multipleFilterPart = new MultipleFilterPart(filterType, startTime, endTime);
			multipleFilterPart.addFilterItem(GPUFilterType.VIDEO_BIG1, 120);
			multipleFilterPart.addFilterItem(GPUFilterType.NOFILTER, 50);
			multipleFilterPart.addFilterItem(GPUFilterType.VIDEO_BIG1_1, 120);
			multipleFilterPart.addFilterItem(GPUFilterType.NOFILTER, 400);
			filterPart = multipleFilterPart;
		} else if (filterType == GPUFilterType.VIDEO_BIG2) {
			MultipleFilterPart multipleFilterPart = new MultipleFilterPart(filterType, startTime, endTime);
			multipleFilterPart.addFilterItem(filterType, 180);
			multipleFilterPart.addFilterItem(GPUFilterType.NOFILTER, 300);
			filterPart = multipleFilterPart;
		} else if (filterType == GPUFilterType.VIDEO_INVERT) {
			MultipleFilterPart multipleFilterPart = new MultipleFilterPart(filterType, startTime, endTime);
			multipleFilterPart.addFilterItem(filterType, 120);
			multipleFilterPart.addFilterItem(GPUFilterType.NOFILTER, 120);
			filterPart = multipleFilterPart;
		} else if (filterType == GPUFilterType.SPOTLIGHT) {
			SpotlightFilterPart spotlightFilterPart = new SpotlightFilterPart(filterType, startTime, endTime,videoProject);
			spotlightFilterPart.setIntervalTime(200);
			filterPart = spotlightFilterPart;
		} else {
			filterPart = new FilterPart(filterType, startTime, endTime);
		}


		videoProject.addFilterPart(filterPart);
		return filterPart;
	}

	public FilterPart changeFilterPart(FilterPart filterPart) {
		if (filterPart == null)
			return null;
		// Removing the part first keeps it out of the loop below, so it is never trimmed against
		// itself.
		videoProject.delFilterPart(filterPart);
		List<FilterPart> newFilterParts = new ArrayList<FilterPart>();
		newFilterParts.add(filterPart);

		List<FilterPart> filterPartList = videoProject.getFilterPartList();
		Iterator<FilterPart> filterPartIterator = filterPartList.iterator();
		while (filterPartIterator.hasNext()) {
			FilterPart currentFilterPart = filterPartIterator.next();
			// Saved before any setter runs, because the split branch shortens this part and still
			// needs its old end for the new tail.
			long isTend = currentFilterPart.getEndTime();
			// If an existing part starts inside the new one, it is dropped when it also ends there
			// and otherwise starts just after: new 100-200 against existing 150-300 leaves
			// 201-300.
			if (filterPart.contains(currentFilterPart.getStartTime())) {
                long newStartTime = filterPart.getEndTime();
                if( newStartTime>= currentFilterPart.getEndTime()){
                    filterPartIterator.remove();
                }else {
                    currentFilterPart.setStartTime(newStartTime + 1);
                }
			} else if (filterPart.contains(currentFilterPart.getEndTime())) {
                long newendTime = filterPart.getStartTime();
                if(newendTime<=currentFilterPart.getStartTime()){
                    filterPartIterator.remove();
                }else {
                    currentFilterPart.setEndTime(newendTime - 1);
                }
			} else if (currentFilterPart.contains(filterPart.getStartTime()) && currentFilterPart.contains(filterPart.getEndTime())) {
				long OFFSET = 100;
				if (Math.abs(filterPart.getStartTime()-currentFilterPart.getStartTime())<OFFSET && Math.abs(filterPart.getEndTime()-currentFilterPart.getEndTime())<OFFSET)
					filterPartIterator.remove();
				else if(Math.abs(filterPart.getStartTime()-currentFilterPart.getStartTime())<OFFSET){
					currentFilterPart.setStartTime(filterPart.getEndTime()+1);
				}else if(Math.abs(filterPart.getEndTime()-currentFilterPart.getEndTime())<OFFSET){
					currentFilterPart.setEndTime(filterPart.getStartTime() - 1);
				}else{
					currentFilterPart.setEndTime(filterPart.getStartTime()-1);
					FilterPart newFilterPart = new FilterPart(currentFilterPart.getFilterType(), filterPart.getEndTime() + 1, isTend);
					newFilterParts.add(newFilterPart);
				}
			}
		}
		for (FilterPart fp : newFilterParts) {
			videoProject.addFilterPart(fp);
		}
		return filterPart;
	}

    public void destroy(){
        for (FilterPart filterPart:filterParts){
            if(filterPart instanceof SpotlightFilterPart){
                ((SpotlightFilterPart)filterPart).destroyImage();
            }
        }
    }

	public void setFilterHandlerListener(FilterHandlerListener filterHandlerListener) {
		this.filterHandlerListener = filterHandlerListener;
	}
	/**
	 * This value is what the next playTime compares against, so it decides whether that call
	 * notifies the listener.
	 */
	public void setFilterType(GPUFilterType filterType) {
		this.filterType=filterType;
	}

}
