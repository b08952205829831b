package mobi.alriro.ffplayerlib.tools;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;

import java.util.List;

import mobi.alriro.ffplayerlib.core.AddMusicPart;
import mobi.alriro.ffplayerlib.core.AudioPart;
import mobi.alriro.ffplayerlib.core.AudioSource;
import mobi.alriro.ffplayerlib.core.Recorder;
import mobi.alriro.ffplayerlib.core.VideoCodingListener;
import mobi.alriro.ffplayerlib.core.VideoOutputSize;
import mobi.alriro.ffplayerlib.core.VideoPart;
import mobi.alriro.ffplayerlib.core.VideoProject;
import mobi.alriro.ffplayerlib.core.VideoSource;
import mobi.alriro.lib.filter.gpu.AsyncGpuFliterUtil;
import mobi.alriro.lib.filter.gpu.core.GPUImageRenderer;
import mobi.alriro.lib.filter.gpu.father.GPUImageFilter;
import mobi.alriro.lib.filter.gpu.father.GPUImageFilterGroup;
import mobi.alriro.lib.filter.gpu.util.PixelBuffer;
import mobi.alriro.lib.filter.gpu.util.Rotation;

/**
 * Abstract base for a reverse export. The constructor sets up native reverse state for the part's
 * time range. startCodeing works out the output size, the audio timing and a progress total. A
 * background thread then runs the subclass's abstract video and audio steps, in an order picked by
 * reverseModel and audioModel.
 */
public abstract class VideoReverse implements Recorder  
{
    
    protected VideoProject videoProject;
    //倒序 特效
    protected ReverseModel reverseModel;
    //音乐方式
    protected AudioModel audioModel;
	protected boolean isNoneAudio = false;
	
	/**
	 * Time per source frame, copied from the video source in startCodeing; the constructor uses
	 * the same value to turn frame indices into startTime and endTime.
	 */
	protected double frameWaitTime;
	/**
	 * Time per audio sample: length in time divided by length in samples, then divided by 1000; it
	 * stays 0 when neither audio branch in startCodeing runs.
	 */
	protected double sampleWaitTime;
	protected int frameWidth;
	protected int frameHeight;
	protected int frameRate;
	//调整udio 每个frame 的变化
	protected float afScale = 1.0f;
	protected VideoPart videoPart;
	protected AddMusicPart musicPart;
	protected VideoSource videoSource;
	//视频的开始时间 与结束时间
	protected long startTime;
	protected long endTime;
	
	protected int outImageWidth;
	protected int outImageHeight;
	
	/**
	 * Set by adjustImageSize: the source frame scaled to outImageWidth, swapped back for rotated
	 * sources, and cut down to even numbers.
	 */
	protected int scaleImageWidth;
	protected int scaleImageHeight;
	protected long videoTimestamp = 0;
    protected long audioTimestamp = 0;

    /**
     * updateProgress reports codingFrame / totalFrame on a 0 to 1000 scale; totalFrame is added
     * to, not reset, in startCodeing.
     */
    protected long codingFrame;
	protected long totalFrame;
	
	protected VideoCodingListener listener;
	/**
	 * Created on the constructing thread, so listener callbacks posted from the worker thread run
	 * on that thread's Looper.
	 */
	protected Handler handler = new Handler();
    
	
	/**
	 * REVERSE writes only the reversed clip; the other two write a reversed pass and a normal pass
	 * in the order their names give, as laid out in assigningTasks.
	 */
	public enum ReverseModel {
		NONE,
		REVERSE,
		REVERSE_ORIGINAL,
		ORIGINAL_REVERSE
    }
    public enum AudioModel {
		NONE,
		REVERSE,
		ADD_MUSIC
    }
    
	public VideoReverse(VideoProject pro,VideoPart videoPart,AddMusicPart musicPart)
	{
		audioModel = AudioModel.REVERSE;
		videoProject = pro;
		reverseModel = pro.getReverseModel();
		audioModel = pro.getAudioModel();
		this.videoPart = videoPart;
		videoSource = videoPart.getVideoSource();
		double time = videoSource.getFrameWaitTime();
		// Frame index times frame time, truncated: for example, start frame 30 with a frame time
		// of 40 gives startTime 1200.
		startTime = (long)((double)videoPart.getStartFrameIndex() * time);
		endTime = (long)((double)videoPart.getEndFrameIndex() * time);
		// The native reverse object is created for this range before the grabber call IDs are
		// handed to prepareVideo and prepareAudio.
		createVideoReverse(startTime, endTime);
		
		prepareVideo(videoSource.getmVideoGrabber().getCallID());
		
		// A sample length of -1 marks a source with no audio, so audioModel is forced to NONE and
		// prepareAudio is skipped.
		if(videoSource.getLengthInSamples() == -1f){
			isNoneAudio = true;audioModel = AudioModel.NONE;
		}
		if (audioModel == AudioModel.NONE) {
			isNoneAudio = true;
		}
		if (audioModel != AudioModel.NONE) {
			// Audio speed and filters are set on the source before its audio grabber is passed to
			// the native side, so reversed audio follows the part's play speed.
			videoSource.setAudioSpeed(videoPart.getPlaySpeedMultiple());
			videoSource.audioConfigureFilters();
			prepareAudio(videoSource.getmAudioGrabber().getCallID());
		}
		this.musicPart = musicPart;
	}
	
	@Override
	public void startCodeing(VideoCodingListener listener) 
	{
		this.listener = listener;
		videoProject.createVideoPath();
		frameWidth = videoSource.getVideoWidth();
		frameHeight = videoSource.getVideoHeight();
		outImageWidth = frameWidth;
		outImageHeight = frameHeight;
		VideoOutputSize outputSize = videoProject.getOutputSize();
		float scale = videoPart.getVideoSource().getScale();
		// Output sides come from outputSize.width and the source scale: width 720 with scale 1.5
		// gives 1080 x 720, while scale 0.5 gives 720 x 1440.
		if(scale > 1){
			outImageWidth = (int) (outputSize.width * scale);
			outImageHeight = outputSize.width;
		}
		else{
			outImageHeight = (int) (outputSize.width / scale);
			outImageWidth = outputSize.width;
			}
		// Each side is rounded to the nearest multiple of 16: 1080 / 16 = 67.5 rounds to 68,
		// giving 1088.
		if(outImageWidth % 16 > 0){
			float mom = (float)outImageWidth / 16f;
			int intmom = Math.round(mom);
			outImageWidth = intmom * 16;}
		if(outImageHeight % 16 > 0){	
			float mom = (float)outImageHeight / 16f;
			int intmom = Math.round(mom);
			outImageHeight = intmom * 16;}
		
		
		// Rounds the source frame rate to the nearest integer, so 29.97 becomes 30.
		frameRate = (int)(videoSource.getFrameRate() + 0.5f);
		frameWaitTime = videoSource.getFrameWaitTime();
		
		//获取音频的 参数信息
		if(musicPart != null){
			// Only the first audio part of the music sets the sample timing.
			AudioPart audioPart = musicPart.getAudioPartList().get(0);
			AudioSource audioSource = audioPart.getAudioSource();
			audioSource.getLengthInSamples();
			sampleWaitTime = audioSource.getLengthInTime() / audioSource.getLengthInSamples();
			sampleWaitTime = sampleWaitTime / 1000;
			
			// Music samples are stretched by the video-to-music duration ratio and spread over the
			// video frames. With 441000 samples over 10000, a video of 5000 and 150 frames:
			// mvScale 0.5, afScale 441000 * 0.5 / 150 = 1470.
			double mvScale = (double)videoSource.getLengthInTime() / (double)audioSource.getLengthInTime();
			afScale = (float)((double)audioSource.getLengthInSamples() * mvScale / (double)videoSource.getLengthInFrames());
			}
		else if(audioModel != AudioModel.NONE && videoSource.getLengthInSamples() !=  -1f){
			sampleWaitTime = videoSource.getLengthInTime() / videoSource.getLengthInSamples();
			sampleWaitTime = sampleWaitTime / 1000;
			// Audio samples per video frame: 220500 samples over 150 frames gives 1470.
			afScale = (float)videoSource.getLengthInSamples() /(float)videoSource.getLengthInFrames();
			}
		
		// The progress total counts video frames plus audio samples for each pass. REVERSE runs
		// one pass and the other models run two. Music is counted once in both branches because
		// musicAudio runs once.
		if(reverseModel == ReverseModel.REVERSE){
			totalFrame += videoPart.getFrameLength();
			if(audioModel == AudioModel.REVERSE){
				totalFrame += videoPart.getFrameLength() * afScale;
			}
			else if(audioModel == AudioModel.ADD_MUSIC){
				totalFrame += musicPart.getLengthInSamples();
			}
		}
		else{
			totalFrame += videoPart.getFrameLength() * 2;
			if(audioModel == AudioModel.REVERSE){
				totalFrame += videoPart.getFrameLength() * afScale * 2;
			}
			else if(audioModel == AudioModel.ADD_MUSIC){
				totalFrame += musicPart.getLengthInSamples();
			}
		}
		
		// adjustImageSize needs the frame and output sizes set above, and onStart runs before the
		// worker thread starts.
		adjustImageSize();
		onStart();
		assigningTasks();
	}
	
	protected void assigningTasks(){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				if(listener != null){
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							listener.start();
						}
					});
				}
				 // Video and audio steps of each pass run one after another on this thread. With
				 // ReverseModel.NONE, no case matches, and only endReverseCodeing and releaseVideo
				 // run.
				 switch(reverseModel)
			     {
			        case REVERSE:
			        	 reverseVideo();
			        	 if(audioModel == AudioModel.REVERSE)
			        		 reverseAudio();
			        	 else if(audioModel == AudioModel.ADD_MUSIC)
			        		 musicAudio();
			        	 break;
			        case REVERSE_ORIGINAL:
			        	 if(audioModel == AudioModel.ADD_MUSIC){
			        		 reverseVideo();
			        		 normalVideo();
			        		 musicAudio();
			        	 }
			        	 else if(audioModel == AudioModel.REVERSE){
			        		 reverseVideo();
			        		 reverseAudio();
			        		 normalVideo();
			        		 normalAudio();
			        	 }
			        	 else if(audioModel == AudioModel.NONE){
			        		 reverseVideo();
			        		 normalVideo();
			        	 }
			        	 break;
			        case ORIGINAL_REVERSE:
			        	 if(audioModel == AudioModel.ADD_MUSIC){
			        		 normalVideo();
			        		 reverseVideo();
			        		 musicAudio();
			        	 }
			        	 else if(audioModel == AudioModel.REVERSE){
			        		 normalVideo();
			        		 normalAudio();
		        			 reverseVideo();
		        			 reverseAudio();
		           	     }
			        	 else if(audioModel == AudioModel.NONE){
			        		 normalVideo();
			        		 reverseVideo();
			        	 }
		        	 	 break;
			     }
				 // endReverseCodeing runs after every step has returned, and the source is
				 // released only after that.
				 endReverseCodeing();
				 releaseVideo();
			}
		}).start();
		
	}
	
	/**
	 * The video source is released only when no part left in the project refers to the same
	 * object, compared by identity.
	 */
	private void releaseVideo() {
		if(videoProject != null && videoPart != null)
		{
			boolean isRelease = true;
			VideoSource vs = videoPart.getVideoSource();
			List<VideoPart> parts = videoProject.getVideoPartList();
			for(VideoPart part:parts)
			{
				if(vs == part.getVideoSource())
				{
					isRelease = false;
					break;
				}
			}
			if(isRelease)
			{
				vs.release();
			}
		}
		if(musicPart != null){
			AudioPart audioPart = musicPart.getAudioPartList().get(0);
			AudioSource audioSource = audioPart.getAudioSource();
			audioSource.readSample();
		}
	}
	
	protected void updateProgress(){
		if(listener != null){
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					// Ratio scaled to 0 to 1000 and rounded: 300 of 1200 gives 250.
					listener.codingProgress(Math.round((float)codingFrame / (float)totalFrame * 1000));
					
				}
			});
		}
	}
	
	protected void updateProgressComplete(){
		if(listener != null){
			// stop reaches the listener 3000 ms after this call, not right away.
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					listener.stop();
					
				}
			}, 3000);
		}
	}
	
	protected abstract void onStart();
	
	protected abstract void normalAudio();
	
	protected abstract void normalVideo();
	
	protected abstract void musicAudio();
	
	protected abstract void reverseAudio();
	
	protected abstract void reverseVideo();
	
	protected abstract void endReverseCodeing();
    
	/**
	 * Fits the frame to outImageWidth while keeping its aspect. A 1920x1080 frame with no rotation
	 * and width 720 gives scale 0.375, then 720 x 405, cut to 720 x 404. With rotation, scale is
	 * 720 / 1080; the mapped 1280 x 720 is read back swapped as 720 x 1280.
	 */
	private void adjustImageSize()
	{
		int width = outImageWidth;
		int height = outImageHeight;
		
		int bmpWidth = frameWidth;
		int bmpHeight = frameHeight;
		float destWidth = bmpWidth;
		float destHeight = bmpHeight;
		if(videoSource.getRotate() != 0)
		{
			destWidth = bmpHeight;
			destHeight = bmpWidth;
		}	
		
		Matrix matrix = new Matrix();
		float scaleV = width/destWidth;
		matrix.postScale(scaleV, scaleV);
		float destX = 0,destY = 0;
		float destBmpWidth = bmpWidth,destBmpHeight = bmpHeight;
		float[] dest = new float[]{0,0,destX+destBmpWidth,destY+destBmpHeight};
		float[] src = new float[]{0,0,bmpWidth,bmpHeight};
		
		matrix.mapPoints(dest, src);
		
		if(videoSource.getRotate() != 0){
			scaleImageWidth = (int)dest[3];
			scaleImageHeight = (int)dest[2];
		}
		else{
			scaleImageWidth = (int)dest[2];
			scaleImageHeight = (int)dest[3];}
		
		if(scaleImageWidth % 2 == 1) scaleImageWidth--;
		if(scaleImageHeight % 2 == 1) scaleImageHeight--;	
	}
	
	//滤镜到一个新的bitmap
	public Bitmap yuvFilter(GPUImageFilter filter,int width,int height){
		Bitmap bmp = null;
	    GPUImageRenderer mRenderer = null;
	    PixelBuffer buf = null;
	    try{
		    // Rotation setup is applied to the group and to each filter inside it.
		    AsyncGpuFliterUtil.filterSetRotation(filter);
		    if(filter instanceof GPUImageFilterGroup){
				GPUImageFilterGroup group = (GPUImageFilterGroup)filter;
				List<GPUImageFilter> filters = group.getFilters();
				for(int i = 0; i < filters.size(); i++){
					GPUImageFilter f = filters.get(i);
					AsyncGpuFliterUtil.filterSetRotation(f);
				}
			}
   			mRenderer = new GPUImageRenderer(filter);
    		// A rotation of 270 uses ROTATION_270 and any other non-zero value uses ROTATION_90,
    		// both with the first flip flag. A rotation of 0 uses NORMAL with the second flag.
    		if(videoSource.getRotate() == 270)
    		{
    			mRenderer.setRotation(Rotation.ROTATION_270, true, false);
    		}
    		else if(videoSource.getRotate() != 0)
    		{
    			mRenderer.setRotation(Rotation.ROTATION_90, true, false);
    		}
    		else
    		{
    			mRenderer.setRotation(Rotation.NORMAL, false, true);
    		}
   	    	buf = new PixelBuffer(width, height);
        	buf.setRenderer(mRenderer);
    		bmp = buf.getBitmap();
    		mRenderer.deleteImage();
    		buf.destroy();
	    }catch(Exception e){
	    	try{
		    	if(mRenderer != null){
		    		mRenderer.deleteImage();
		        }
		        if(buf != null){
		        	buf.destroy();
		        }
		        if(bmp != null){
		        	return bmp;
		        }
	    	}catch(Throwable t){
	    		
	    	}
	    	bmp = null;
	    }catch(Throwable e){
	    	try{
		    	if(mRenderer != null){
		    		mRenderer.deleteImage();
		        }
		        if(buf != null){
		        	buf.destroy();
		        }
	    	}catch(Throwable t){
	    		
	    	}
	    	bmp = (bmp != null) ? bmp : null;
	    }
	    return bmp;
	}
	

    /**
     * Native entry points are synchronized on this object, so calls from the worker thread and
     * from other threads run one at a time.
     */
    protected native synchronized int videoReverse();
    protected native synchronized int getOutReverseFrame(byte[][] frames);
    protected native synchronized int audioReverse();
    protected native synchronized byte[] getOutAudioReverse(int size);
    protected native synchronized int getReadSampleFifoFlag();
    protected native synchronized int getReadFifoSampleSize();
	protected native synchronized void prepareVideo(int movieCallId);
	protected native synchronized void prepareAudio(int movieCallId);
	protected native synchronized void stopReleaseing();
	protected native synchronized void createVideoReverse(long startTime, long endTime);
	protected native synchronized void deleteTempFiles();
	protected native synchronized void releaseNativeObject();
}
