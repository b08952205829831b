package mobi.alriro.ffplayerlib.resource;

import mobi.alriro.lib.filter.gpu.GPUFilterType;
import mobi.alriro.lib.resource.WBRes;

/**
 * A filter menu item: an icon, a tint colour and the GPU filter it applies.
 */
public class FilterRes extends WBRes {
	private int color;
	private GPUFilterType gpuFilterType = GPUFilterType.NOFILTER;

	public void setColor(int color) {
		this.color = color;
	}

	public GPUFilterType getGpuFilterType() {
		return gpuFilterType;
	}

	public void setGpuFilterType(GPUFilterType gpuFilterType) {
		this.gpuFilterType = gpuFilterType;
	}
}
