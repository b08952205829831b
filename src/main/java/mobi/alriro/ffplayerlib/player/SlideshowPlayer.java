/*
 * Plays a slideshow project by stepping frame numbers on a timed player thread, while a second
 * thread feeds music samples to an audio device. The player thread derives the current time from
 * the frame number, notifies observers, and posts progress and time to the listener through a
 * Handler. It then sleeps so frames follow the project's frame wait time. The audio thread calls
 * syncMusic on each pass to find the audio part covering that time and writes its samples. Callers
 * set play, seek and preview flags in plain fields that the player thread reads, and iniData must
 * run before play, pause or stop do anything.
 */
package mobi.alriro.ffplayerlib.player;

import android.os.Handler;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import mobi.alriro.ffplayerlib.core.AddMusicPart;
import mobi.alriro.ffplayerlib.core.AudioDevice;
import mobi.alriro.ffplayerlib.core.AudioPart;
import mobi.alriro.ffplayerlib.core.Player;
import mobi.alriro.ffplayerlib.core.VideoProject;

public class SlideshowPlayer extends Player {
	private VideoProject videoProject;
	private AudioThread audioThread ;
	private PlayerThread mPlayerThread;
	private boolean hasInit=false;
	private boolean isAdjustSeek=false;
	private int adjustFrameNumber;
	private boolean isAudioAdjustSeek=false;
	private VideoPlayListener playListener;
	/**
	 * Created on the constructing thread, so every listener callback posted through it runs on
	 * that thread's looper rather than on the player thread.
	 */
	private Handler handler=new Handler();
	private int videoWidth = 0;
	private int videoHeight= 0;
	private boolean isPlayMusic=true;
	private boolean isPreview;
	private int previewFrameNumber;
	private int sampleRate; 
	private int audioChannels; 
	private float frameRate;
	private AudioPart nowAudioPart;
	private List<VideoPlayObserver> videoObservers;
	private boolean isPlayedStartPause=false;
	private boolean isBackAndPause ;
	private int backAndPauseNumber ;
	/**
	 * Milliseconds per frame, used both to turn frame numbers into nowTime and to pace the player
	 * loop.
	 */
	private double frameWaitTime;

	public SlideshowPlayer(VideoProject videoProject, List<VideoPlayObserver> videoObservers){
		this.videoProject=videoProject;
		this.videoObservers=videoObservers;
		frameWaitTime=videoProject.getFrameWaitTime();
	}
	
	/**
	 * 初始化数据
	 */
	public void iniData(){
		frameWaitTime=videoProject.getFrameWaitTime();
		// Example: a wait of 40 ms gives a frame rate of 1000/40 = 25 and a rate of 40 ms for each
		// sleep.
		frameRate = (float) (1000.0/frameWaitTime);
		rate=Math.round(frameWaitTime);

		createPlayThread();
		hasInit=true;
		if(isAutoPlay()){
			play();
		}
	}
	
	/**
	 * 添加播放观察者
	 * @param videoPlayObserver
	 */
	public void addPlayObserver(VideoPlayObserver videoPlayObserver){
		videoObservers.add(videoPlayObserver);
	}
	
	/**
	 * 创建播放线程
	 */
	private void createPlayThread(){
		// Stopping only clears the run flags, so the old loops exit on their next check; the new
		// threads are created unstarted.
		if(mPlayerThread!=null){
			mPlayerThread.stopRun();
			mPlayerThread=null;
		}
		if(audioThread!=null){
			audioThread.stopRun();
			audioThread=null;
		}
		mPlayerThread=new PlayerThread();
		mPlayerThread.setPriority(Thread.MAX_PRIORITY);
		audioThread=new AudioThread();
		sampleRate = 44100 ;
		if(audioChannels ==-1){
			audioChannels = 1;
		}
		// Sample rate is fixed at 44100 and the track is always opened with two channels.
		audioThread.initTrack( sampleRate,2);
		
	}
	
	/**
	 * 判断当前帧数
	 * @return
	 */
	public int getNowPartFrameNumber(){
		return curFrameNumber;
	}
	
	public boolean isPreview() {
		return isPreview;
	}
	
	/**
	 * 同步音频
	 */
	public void syncMusic(){
        // Maps nowTime to a music part and an audio part inside it, seeking the source only when
        // the part changes or a seek was requested. Example: a music part starting at video time
        // 2000 and playTime 5000 give offset 3000; with parts of 2000 and 1500 ms the sum reaches
        // 3500 on the second part, so pos is its start time plus 3000 - (3500 - 1500) = 1000.
        if(videoProject.getMusicPartList()!=null){
        	long playTime=Math.round(nowTime);
        	boolean isFind=false;
    		for(AddMusicPart addMusicPart:videoProject.getMusicPartList()){
    			if(addMusicPart.contains(playTime)){
    				long offset=playTime-addMusicPart.getStartVideoTime();
    				long sum=0;
    				for(AudioPart ap:addMusicPart.getAudioPartList()){
    					sum +=ap.getLengthInTime();
    					if(offset<=sum){
    						isFind=true;
    						if(isAudioAdjustSeek || nowAudioPart!=ap){
    	    					nowAudioPart=ap;
    	    					long pos=nowAudioPart.getStartTime()+Math.round(offset-(sum-nowAudioPart.getLengthInTime()));
    	    					nowAudioPart.getAudioSource().seekTime(pos);
    	    					isAudioAdjustSeek=false;
     	    				}
    						break;
    					}
    				}
    			}
    		}
    		// With no covering part, nowAudioPart becomes null and the audio thread writes
    		// nothing.
    		if(!isFind){
   				nowAudioPart=null;
   			}
        } 
	}

	@Override
	public void seek(int frameNumber) {
		super.seek(frameNumber);
		// Restarting realTime and proTime resets the drift measurement in the player loop, so the
		// jump is not taken for lag.
		if (mPlayerThread != null) {
			mPlayerThread.realTime = System.currentTimeMillis();
			mPlayerThread.proTime = 0;
		}
	}
	
	/**
	 * 播放指定位置
	 * @param frameNumber
	 */
	public void seekPlay(int frameNumber){
		super.seek(frameNumber);
		pause();
		if (mPlayerThread != null) {
			mPlayerThread.realTime = System.currentTimeMillis();
			mPlayerThread.proTime = 0;
		}
		play();
	}
	

	@Override
	public void play() {
		if(hasInit){
			super.play();
			// A running thread only needs its clock reset, so time spent paused is not counted as
			// drift.
			if (mPlayerThread != null && mPlayerThread.run) {
				mPlayerThread.realTime = System.currentTimeMillis();
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (playListener != null) {
							playListener.resumePlay();
						}
					}
				});
			} else if (mPlayerThread != null && !mPlayerThread.isRun()) {
				// A thread that was already started cannot be started again, so both are rebuilt.
				if (mPlayerThread.getState() != Thread.State.NEW) {
					createPlayThread();
				}
				try {
					mPlayerThread.start();
				} catch (IllegalThreadStateException illegalThreadState) {
					illegalThreadState.printStackTrace();
				}
			}
			// Leaving preview lets the player loop fall through to its pending isAdjustSeek, which
			// seeks to the last previewed frame.
			if (isPreview) {
				isPreview = false;
			}
		}
	}
	
	@Override
	public void pause() {
		if(hasInit){
			super.pause();
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (playListener != null) {
						playListener.pause();
					}
				}
			});
		}
	}
	
	@Override
	public void stop() {
		if(hasInit){
			super.stop();
			// Unlike play, stop also ends both thread loops, and AudioThread.stopRun releases the
			// audio device.
			mPlayerThread.stopRun();
			audioThread.stopRun();
		}
	}
	
	
	public void seekPlayFormTime(long time) {
		setPlayFrameNumber(videoProject.getFrameNumberFromTime(time));
	}

	public void setPlayProgress(int progress) {
		if (videoProject != null && mPlayerThread != null) {
			// Progress is in thousandths: 500 on a 300-frame project gives frame 150.
			int number = (int) ((videoProject.getLengthInFrames() * (progress / 1000.0f)));
			setPlayFrameNumber(number);
		}
	}
	
	public void setPlayFrameNumber(int number) {
		if (videoProject != null && mPlayerThread != null) {
			if (!mPlayerThread.run) {
				createPlayThread();
				mPlayerThread.start();
			}
			// The seek itself runs on the player thread; isAudioAdjustSeek makes syncMusic re-seek
			// even if the audio part stays the same.
			adjustFrameNumber = number;
			isAdjustSeek = true;
			isAudioAdjustSeek = true;
		}
	}
	
	public void setPreviewProgress(int number) {
		if (!isPreview) {
			isPreview = true;
			pause();
		}
	}
	
	private double nowTime;
	private double baseTime;
	public void setPreviewFrameNumber(int number) {
		if(!isPreview){
			isPreview=true;
			pause();
		}
		// The player loop keeps redrawing this frame until play() clears isPreview.
		previewFrameNumber=number;
	}
	
	/**
	 * 回到开头播放，播放几帧后暂停
	 */
	public void playBackAndPause(){
		setPlayProgress(0);
		 // The player loop decrements this after each played frame and pauses when it drops below
		 // zero, so six frames play: 5, 4, 3, 2, 1, 0 and then -1.
		 backAndPauseNumber = 5;
		 isBackAndPause = true;
	}
	
	/**
	 * 获取视频播放总时长
	 * @return
	 */
	public String getMcoms() {
		String strTime = videoProject.msConvertedMin(videoProject.getLengthInTime());
		return strTime;
	}

	/**
	 * 获取视频播放总时长
	 * @return
	 */
	public String getTotalVideMins() {
		long videoTime = 0 ;
		if(videoProject != null){
			videoTime = videoProject.getLengthInTime() ;
		}
		String strTime = videoProject.msConvertedMin(videoTime);
		return strTime;
	}

	/**
	 * 获取视频总帧数
	 * @return
	 */
	public int getTotalFrameNumber() {
		// Without a project the count is 0.
		int frameNumber = 0 ;
		if(videoProject != null){
			frameNumber = videoProject.getLengthInFrames() ;
		}
		return frameNumber;
	}
	
	public void setVideoProject(VideoProject videoProject) {
		this.videoProject = videoProject;
	}
	
	public float getFrameRate() {
		return frameRate ;
	}
	
	@Override
	public int getWidth() {
		return 0;
	}

	@Override
	public int getHeight() {
		return 0;
	}
	
	@Override
	public boolean isAutoPlay() {
		return autoPlay;
	}

	@Override
	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}
	public void setPlayMusic(boolean isPlayMusic) {
		this.isPlayMusic = isPlayMusic;
	}
	
	private class BaseThread extends Thread {
		protected boolean run = false;

		protected void sleepFunc(long time) {
			// Zero or negative times skip sleeping; an interrupt only cuts the sleep short.
			if (time > 0) {
				try {
					Thread.sleep(time);
				} catch (InterruptedException interruptedException) {
					interruptedException.printStackTrace();
				}
			}
		}

		@Override
		public synchronized void start() {
			// Set before the thread runs, so a stopRun() right after start() is not overwritten.
			run = true;
			super.start();
		}

		@Override
		public void run() {
			super.run();
		}

		public boolean isRun() {
			return run;
		}

		public void stopRun() {
			run = false;
		}
	}
	private class PlayerThread extends BaseThread {
		/**
		 * realTime is the wall-clock start of the current measurement and proTime the ideal
		 * elapsed time for the frames shown since then.
		 */
		private long realTime = 0;
		private double proTime = 0;

		@Override
		public void run() {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
			super.run();
			if (videoProject == null) {
				return;
			}
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (playListener != null) {
						playListener.start();
					}
				}
			});
			// The audio thread starts with the player thread, so music only runs while a player
			// loop exists.
			if (audioThread != null && !audioThread.isRun()) {
				try {
					audioThread.start();
				} catch (Exception exception) {
					exception.printStackTrace();
				}
			}
			curFrameNumber = 0;
			realTime = System.currentTimeMillis();
			curFrameNumber = 0;
	
			// The loop ends on stopRun or after the last frame; it does not wrap around.
			while (run && curFrameNumber < videoProject.getLengthInFrames()) {
				if (isPreview) {
					// While previewing, frame and time follow previewFrameNumber, and the pending
					// seek is armed so playback later resumes from there.
					int temp = previewFrameNumber;
					isAdjustSeek = true;
					adjustFrameNumber = temp;
					baseTime = 0;
					curFrameNumber = temp;
					nowTime =curFrameNumber * frameWaitTime + baseTime;
					for (VideoPlayObserver videoPlayObserver : videoObservers) {
						videoPlayObserver.update();
					}

					if (playListener != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								double tempTime = nowTime;
								if (tempTime <= videoProject.getLengthInTime()) {
									String timeStr = videoProject.msConvertedMin(tempTime);
									playListener.playTime(Math.round(tempTime), timeStr);
								}
							}
						});
					}
					sleepFunc(rate);
					continue;
				}
				if (!play) {
					sleepFunc(rate);
					// While paused the clock is kept current, so resuming does not count the pause
					// as lag.
					realTime = System.currentTimeMillis();
					proTime = 0;
					continue;
				}
	
				if (isAdjustSeek) {
					isAdjustSeek = false;
					baseTime = 0;
					// A seek takes a whole iteration, so the sought frame is shown on the next
					// pass.
					seek(adjustFrameNumber);
					adjustFrameNumber = 0;
					sleepFunc(rate);
					continue;
				}
				long tempCurrentTime = System.currentTimeMillis();
				if (play) {
					// Example: frame 10 at 40 ms per frame with baseTime 0 gives nowTime 400.
					nowTime = curFrameNumber * frameWaitTime + baseTime;
					for (VideoPlayObserver videoPlayObserver : videoObservers) {
						videoPlayObserver.update();
					}

					// With isPlayedStartPause set, playback pauses once after frame 6 is reached;
					// the flag clears so this happens only once.
					if (6 <= curFrameNumber && curFrameNumber <= 12 && isPlayedStartPause) {
						isPlayedStartPause = false;
						pause();
					}
	
					handler.post(new Runnable() {
						@Override
						public void run() {
							// Skipped while a seek is pending, so the listener is not sent the old
							// position.
							if (!isAdjustSeek) {
								if (playListener != null) {
									double tempTime = nowTime;
									// Per-mille progress: nowTime 7500 of a 15000 ms project gives
									// 500.
									playListener.playProgress((int) ((tempTime / videoProject.getLengthInTime()) * 1000));
									String timeStr = videoProject.msConvertedMin(tempTime);
									playListener.playTime(Math.round(tempTime), timeStr);
								}
							}
						}
					});
					curFrameNumber++;
	
					// wait is the rest of this frame's slot: rate 40 with 5 ms of work gives 35.
					long wait = rate-System.currentTimeMillis() + tempCurrentTime;
					if (wait < 0) {
						wait = 0;
					}
					proTime += frameWaitTime;
	
					long realTime2 = System.currentTimeMillis() - realTime;
					long offsetTime=realTime2 - (long) proTime;
					// Drift correction: 130 ms elapsed against proTime 120 gives offset 10, so
					// wait drops to 25; more than a frame behind means no sleep, and running ahead
					// lengthens the wait.
					if (offsetTime > 0 && offsetTime <= frameWaitTime) {
						long wait1 = wait - offsetTime;
						if (wait1 >= 0) {
							wait = wait1;
						} else {
							wait = 0;
						}
					} else if (offsetTime > frameWaitTime) {
						wait = 0;
					} else if (offsetTime < 0) {
						wait = wait+ Math.abs(offsetTime);
					}
					if (wait != 0) {
						sleepFunc(wait);
					}

					if (isBackAndPause) {
						backAndPauseNumber--;
						if (backAndPauseNumber < 0) {
							isBackAndPause = false;
							pause();
						}
					}

				}
			}
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (playListener != null) {
						playListener.stop();
					}
				}
			});
			this.run = false;
			run = false;
			if (audioThread != null) {
				// Setting the flag directly ends the audio loop without calling
				// AudioThread.stopRun, so the device is not released here.
				audioThread.run = false;
			}
		}
	}
	private class AudioThread extends BaseThread {
		private AudioDevice audioDevice ;

		public  AudioThread() {
			buffers = new LinkedList<Buffer>();
		}
		
		public void initTrack(int sampleRate, int channel) {
			audioDevice = new AudioDevice(sampleRate,channel);
		}

		public AudioDevice getAudioDevice() {
			return audioDevice;
		}
		
		@Override
		public void run() {
			super.run();
			// The initial sleep of one frame slot gives the player thread time to set nowTime
			// before the first sync.
			sleepFunc(rate);
			while (run) {
				if (!play) {
					sleepFunc(rate);
					continue;
				}
				if (play) {
					syncMusic();
					if (nowAudioPart != null ) {
						try {
							byte[] data = nowAudioPart.getAudioSource().readSample();
							if (data != null) {
								audioDevice.writeSamples(data);
							}
							// Each pass writes one sample chunk from the current part, then yields
							// 10 ms.
							sleepFunc(10);
						} catch (Exception exception) {
							exception.printStackTrace();
						}
					}
				}
			}
		}
		/**
		 * Access is guarded by locking the queue itself, so these methods may be called from
		 * threads other than this one.
		 */
		private Queue<Buffer> buffers;
	    public int size() {
	        synchronized (this.buffers) {
	            return this.buffers.size();
	        }
	    }

	    public Buffer poll() {
	        synchronized (this.buffers) {
	            return this.buffers.poll();
	        }
	    }

	    public void offer(Buffer samples) {
	        synchronized (this.buffers) {
	            this.buffers.offer(samples);
	        }
	    }

		public void write(Buffer[] samples) {
	        synchronized (this.buffers) {
	            for (int i = 0; i < samples.length; i++) {
	                // Every element must be a FloatBuffer, or the cast throws; each is copied into
	                // a new array, so later changes to the caller's buffers are not queued.
	                FloatBuffer buffer = (FloatBuffer)samples[i];
	                buffer.rewind();
	                float[] pcm = new float[buffer.capacity()];
	                buffer.get(pcm);
	                this.offer(FloatBuffer.wrap(pcm));
	            }
	        }
	    }

		@Override
		public void stopRun() {
			super.stopRun();
			if (audioDevice != null) {
				audioDevice.release();
			}
		}
	}

	public VideoPlayListener getPlayListener() {
		return playListener;
	}

	public void setPlayListener(VideoPlayListener playListener) {
		this.playListener = playListener;
	}

	public void setAudioChannels(int audioChannles) {
		this.audioChannels = audioChannles;
	}

	public void setPlayedStartPause(boolean isPlayedStartPause) {
		this.isPlayedStartPause = isPlayedStartPause;
	}

}
