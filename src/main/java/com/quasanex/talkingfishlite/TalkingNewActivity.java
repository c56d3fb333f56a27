/*
 * Runs a talking-animal screen in which a background thread reads the microphone and waits for the
 * rolling loudness to pass a threshold. From then on it pitch-shifts each block through SoundTouch
 * into one byte buffer, and when the sound falls quiet it writes that buffer as a WAV file and
 * plays it back with the talking animation. Animations are lists of image files that
 * animationsRunnable draws one frame per step onto a SurfaceView, reposting itself through
 * handleChangeBackground; looping ones repeat, while auto-stopping ones go back to standby and
 * start listening again. Buttons and fling gestures pick an action index that selects both the
 * frames and the sound in MUSICS, and a 30-second idle check plays the bored action. On first run
 * the frame files are downloaded and unpacked on a worker thread before listening begins, and
 * flags such as currentAction, isRecord, isRecording and isMainScreen are shared by the UI thread,
 * the listen thread and the Handler callbacks.
 */
package com.quasanex.talkingfishlite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.agsmobi.service.RegistDeviceUtils;
import com.devsoft.core.BaseActivity;
import com.devsoft.core.PositionDp;
import com.devsoft.core.PositionPx;
import com.devsoft.core.SizePx;
import com.devsoft.core.soundtouchjni.SoundTouch;
import com.millennialmedia.android.MMAdView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * The activity is its own click, playback-completion, surface and ad listener; the surface
 * callbacks are empty, so drawing happens whenever an animation step finds the surface lockable.
 */
public class TalkingNewActivity extends BaseActivity implements View.OnClickListener,
		MediaPlayer.OnCompletionListener, SurfaceHolder.Callback, MMAdView.MMAdListener {

	protected static final int AUDIO_SOURCE = MediaRecorder.AudioSource.MIC;
	protected static final int SAMPLE_RATE_IN_HZ = 44100;
	protected static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
	/**
	 * Number of recent blocks whose loudness is averaged to decide between quiet and loud, so one
	 * short noise is damped by the four blocks before it.
	 */
	protected static final int CHECK_BLOCK_COUNT = 5;

	static {
		// Runs when the class loads, before any instance exists; if the native library is missing,
		// loading the class fails with UnsatisfiedLinkError.
		System.loadLibrary("talkingfish-jni");
	}

	// Animation:
	private SurfaceHolder mSurfaceHolder;
	SurfaceView imgAnimation;
	AnimationDrawable animationDrawable;
	Bitmap bitmapAnimation;
	Bitmap[] bitmap;
	Thread threadAnimation;

	int currentFrame;

	BitmapFactory.Options option;

	/**
	 * Paths of the frame images for the running action, passed to BitmapFactory.decodeFile;
	 * replaced only while holding the animationsRunnable lock.
	 */
	String[] currentAnimation;
	protected int currentAction;
	protected int currentTimeAnimation;
	/**
	 * When false the frames repeat forever (standby); when true, reaching the last frame returns
	 * to standby and may restart listening.
	 */
	boolean autoStopAnimation;
	/**
	 * Set only for ACTION_05_PLAY; it makes the end of that auto-stopping animation call
	 * stopMedia.
	 */
	boolean isLooping;
	boolean isSound;

	byte audioBuffer[];

	SoundTouch soundTouch;

	public static String[] ANIMATIONS_NAME ={
		"shot01_",
		"shot02_",
		"shot03_",
		"shot04_",
		"shot05_",
		"shot06_",
		"shot07_",
		"shot08_",
		"shot09_",
		"shot10_",
		"shot11_",
		"shot12_",		
	};
	
    /**
     * Action indexes select both MeerkatResources.listAnimation[id] and MUSICS[id], so every value
     * must be a valid index in both; onClick uses -1 to mean that nothing is played.
     */
    protected static int ACTION_00_STANDBY = 0;
    protected static int ACTION_01_BORED = 1;
    protected static int ACTION_02_TALKING = 2;
    protected static int ACTION_03_SLAP = 3;
    protected static int ACTION_04_KNOCKDOWN = 4;
    protected static int ACTION_05_PLAY = 5;
    protected static int ACTION_06_STROKE = 6;
    protected static int ACTION_07_SNIFF = 7;
    protected static int ACTION_08_LICK = 8;
    protected static int ACTION_09_SLEEP = 9;
    protected static int ACTION_10_HIDING = 10;
    protected static int ACTION_11_STROKE_RIGHT = 11;
    
    
    /**
     * Count of quiet averaged blocks tolerated during a take when the listen_longer preference is
     * on, before the take is ended and saved.
     */
    protected static int LONG_TIME_TO_LISTEN = 10;

	/**
	 * Sound per action index; 0 means the action plays no sound, which playAnimationWithAudio
	 * checks before starting the player.
	 */
	protected int[] MUSICS ={
			0,
			R.raw.sound2_yawn,
			0,
			R.raw.sound4_treasure,
			R.raw.sound5_play,
			R.raw.sound6_feeding,
			R.raw.sound7_hit,
			R.raw.soun8_hook,
			R.raw.sound5_hit2,
			R.raw.sound10_snoring,
			R.raw.sound11_shark,
			R.raw.sound7_hit,
	};
	
	// Listen + Audio Process Time
	protected Thread threadListenUserTalk = null;
	protected Thread threadStopAnimation = null;
	protected Thread threadCheckAction = null;

	// AudioRecord Config
	protected final static int RECORDER_BPP = 16;
	protected static final String FILE_RECORD_TEMP = "Meerkats.wav";

	protected final static String TAG = "Meerkats";

	protected static final int MIN_VAL = 0;
	protected static final int MAX_VOL = 600;
	/**
	 * Averaged block loudness above this starts a take, and at or below it counts as quiet.
	 */
	protected static final int START_RECORD_FROM = 50;
	protected static final int START_RECORD_STOP = 300;

	// Audio Config
	protected static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
	protected AudioRecord audioRecorder = null;
	/**
	 * Taken from AudioRecord.getMinBufferSize in initAudio; the listen loop sizes its byte and
	 * short buffers from it.
	 */
	protected int minBufferSizeInBytes = 0;
	protected String currentFileName = "";

	// Audio Play back
	protected String fileTempName = "";

	/**
	 * Keeps the listen loop running; cleared by stopRecordAudio, startToListen and after a take is
	 * saved, and the loop sees the change on its next pass.
	 */
	protected boolean isRecord = true;
	/**
	 * True between the start of a take and its save; runChangePitch loops only while it holds.
	 */
	boolean isRecording;
	/**
	 * Set by any played action or audio; runCheckAction reads and clears it every 30 seconds to
	 * detect idleness.
	 */
	protected boolean isHasAction = false;

	/**
	 * One block of samples read from the recorder; audioBuffer holds the same samples as
	 * little-endian bytes.
	 */
	short audioTempBuffer[];
	byte totalByteBuffer[];

	int totalReadBytes;

	public TalkingNewActivity() {
		
	}

	/**
	 * queue and queueByte are used as a pair: element 0 of each describes the same block (its
	 * samples and its byte count), and runChangePitch removes both together.
	 */
	ArrayList<short[]> queue = new ArrayList<short[]>();
	ArrayList<Integer> queueByte	 = new ArrayList<Integer>();
	
	/**
	 * Listen loop run on threadListenUserTalk; it ends by returning after a take is saved, by
	 * isRecord being cleared, or through the exception handler below.
	 */
	Runnable runnableListenTo = new Runnable() {
		public void run() {

			isRecord = true;

			if (audioRecorder == null) {
				initAudio();
			}	

			try {
				

				System.gc();
				audioRecorder.startRecording();

				if(audioBuffer == null)
				{
					// The buffers are allocated once and reused, which assumes
					// minBufferSizeInBytes does not grow after the first run.
					audioBuffer = new byte[minBufferSizeInBytes];
				}				
				
				if(audioTempBuffer == null)
				{
					audioTempBuffer = new short[minBufferSizeInBytes/2];
				}
				
				// Ring of the last CHECK_BLOCK_COUNT block loudness values, indexed by tempIndex
				// modulo the count; it starts at zero on every new listen thread.
				float[] tempBuffer = new float[CHECK_BLOCK_COUNT];
				int tempIndex = 0;
				isRecording = false;

				totalReadBytes = 0;
				// Create new tempBufer (30 seconds of 16-bit mono audio at 44.1 kHz)
				if (totalByteBuffer == null) {
					totalByteBuffer = new byte[2646000];
				}

				while (isRecord) {

					float total = 0;
					
					// read fills shorts and returns the number of samples read, which is doubled
					// further down into a byte count.
					int actualReadBytes = audioRecorder.read(audioTempBuffer, 0, minBufferSizeInBytes/2);
					// Splits each sample into low byte then high byte, the little-endian 16-bit
					// PCM order the WAV header declares.
					for(int i =0; i < actualReadBytes; i++)
					{
						short o = audioTempBuffer[i];
						audioBuffer[i*2] = (byte)((o) & 0xff);
						audioBuffer[i*2+1] = (byte)((o >> 8) & 0xff);
						
					}
					
					actualReadBytes = actualReadBytes * 2;

					if (actualReadBytes != 0) {

						// Sum the amplitudes of the block

						for (int i = 0; i < minBufferSizeInBytes; i = i + 2) {

							// Each term is an integer quotient of the magnitude by the sample
							// count, so the sum approximates the block's mean absolute amplitude.
							short value = (short) ((audioBuffer[i] & 0xff)
									| audioBuffer[i + 1] << 8);

							total = total + Math.abs(value)
									/ (actualReadBytes / 2);

						}

						// Worked example: the ring starts as zeros, so a first loud block of 300
						// averages to 300/5 = 60, which is above START_RECORD_FROM and starts a
						// take; blocks of 10,10,10,10,200 average to 48 and do not.
						tempBuffer[tempIndex%CHECK_BLOCK_COUNT] = total;
						float tempBufferTotalCount = 0;
						for(int i =0; i < CHECK_BLOCK_COUNT; i++)
						{
							tempBufferTotalCount += tempBuffer[i];
						}
						
						tempBufferTotalCount = tempBufferTotalCount / CHECK_BLOCK_COUNT;
						
						Log.i("Count", String.valueOf(tempBufferTotalCount));
						// Quiet before a take: nothing is kept, and the next block is checked.
						if(tempBufferTotalCount >= MIN_VAL && tempBufferTotalCount <= START_RECORD_FROM && !isRecording)
						{
							Log.i("TAG", "Waiting for voice to start record.");
							tempIndex++;
							continue;
						} else {
							// The block that starts a take is not skipped; it falls through to the
							// pitch shift below and becomes the first audio of the take.
							if(tempBufferTotalCount > START_RECORD_FROM && !isRecording)
							{
								Log.i("TAG", "Recording");
								timeToListener = 0;
								isRecording = true;					
							} 
							
							// Quiet during a take, measured on the five-block average, so the tail
							// of the voice keeps the average up for a few blocks after it ends.
							if(tempBufferTotalCount >= MIN_VAL && tempBufferTotalCount <= START_RECORD_FROM && isRecording)
							{
								
								
								// With listen_longer on, timeToListener counts quiet blocks from 0
								// to 10 and each one is still recorded; the 11th quiet block in a
								// row ends the take. With it off, the first quiet average ends it.
								if(isListenerLonger == true && timeToListener < LONG_TIME_TO_LISTEN )
								{
									timeToListener++;
								} else {
									Log.i("TAG", "Stop Recording and Save data to file");
									audioRecorder.stop();
									isRecording = false;
									// Waits until every queued block has been consumed by
									// runChangePitch before the final samples are taken.
									while(queue.size() > 0)
									{	
									}
									
									// These samples are appended after every earlier block,
									// completing the take before it is written.
									short[] result = soundTouch.getLastData();
									Log.i("Last Lenght:", String.valueOf(result.length));
									
									if(result.length > 0)
									{
										byte[] rs = new byte[result.length*2];
										for(int i =0; i < result.length; i++)
										{
											short o = result[i];
											rs[i*2] = (byte)((o) & 0xff);
											rs[i*2+1] = (byte)((o >> 8) & 0xff);							
										}
									
										// A take longer than the buffer keeps its first 30 seconds.
										int length = Math.min(rs.length, totalByteBuffer.length - totalReadBytes);
										for(int i=0; i < length; i++)
										{
											totalByteBuffer[totalReadBytes+i] = rs[i];
										}
										
										totalReadBytes += length;
									}
									
									if(totalReadBytes > 0){
										// Only a non-empty take is written; totalReadBytes is
										// reset so the next take starts at the front of the
										// buffer.
										SaveDataToFile(totalReadBytes, totalByteBuffer);
										totalReadBytes = 0;
										tempIndex++;
										
										// Play
										if(!"".equals(fileTempName)){
											isRecord = false;
											Log.i(TAG, "Play Speak again");
											speakAgain(fileTempName);
										} else {
											// The take could not be saved: listen again.
											handlerStartRecordAudio.sendEmptyMessage(0);
										}
										// Ends this thread; listening resumes either through
										// speakAgain or through handlerStartRecordAudio on the
										// main thread.
										return;
									}
									
								}
								
							}
							else{
								// Any loud average during a take restarts the quiet count, so only
								// consecutive quiet blocks can end it.
								timeToListener = 0;
							}
									
							
								
								// A fresh copy of the whole block is passed, together with the
								// number of samples actually read.
								short[] tem = new short[audioTempBuffer.length];
								for(int i =0; i < audioTempBuffer.length;i++)
								{
									tem[i] = audioTempBuffer[i];
								}
								
								// Quiet blocks inside a take reach this point too, so short pauses
								// stay in the recording.
								short[] result = soundTouch.changePitchOfSound(tem, actualReadBytes/2);
								
								if(result != null && result.length > 0)
								{
									byte[] rs = new byte[result.length*2];
									for(int i =0; i < result.length; i++)
									{
										short o = result[i];
										rs[i*2] = (byte)((o) & 0xff);
										rs[i*2+1] = (byte)((o >> 8) & 0xff);							
									}
								
									// Same 30-second cap as the final block: once the buffer is
									// full, later output is dropped and totalReadBytes stops at
									// the buffer length.
									int length = Math.min(rs.length, totalByteBuffer.length - totalReadBytes);
									for(int i=0; i < length; i++)
									{
										totalByteBuffer[totalReadBytes+i] = rs[i];
									}
									
									totalReadBytes += length;
								}
							
							// Advances the ring slot so the next block replaces the oldest
							// loudness value.
							tempIndex++;
						}
						
					}
					
				}
				

			}

			catch (Exception e) {

				// Any failure ends the thread after logging, for example a null audioRecorder when
				// initAudio could not build one; nothing restarts listening from here.
				Log.d("Exception 1:", e.toString());

			}

		}

	};
	
	
	/**
	 * Drains queue and queueByte from the front while isRecording holds, pitch-shifting each block
	 * and appending the bytes to totalByteBuffer at totalReadBytes.
	 */
	Runnable runChangePitch = new Runnable(){
		public void run(){
			try{
				while(isRecording)
				{
					while(queueByte.size() > 0)
					{						
						short[] temp = queue.get(0);					
						int totalByte = queueByte.get(0);
						
						short[] result = soundTouch.changePitchOfSound(temp, totalByte/2);
						
						if(result.length > 0)
						{
							byte[] rs = new byte[result.length*2];
							for(int i =0; i < result.length; i++)
							{
								short o = result[i];
								rs[i*2] = (byte)((o) & 0xff);
								rs[i*2+1] = (byte)((o >> 8) & 0xff);							
							}
						
							for(int i=0; i < rs.length; i++)
							{
								// Unlike the listen loop, this copy is not limited to the space
								// left in totalByteBuffer; an overflow throws and is swallowed
								// below, ending this thread.
								totalByteBuffer[totalReadBytes+i] = rs[i];
							}
							
							totalReadBytes += rs.length;
						}					
								
						
						queue.remove(0);
						queueByte.remove(0);
					}
				}
			}
			catch (Exception e){
				
			}
			
		}
	};
	
	
	final Handler handlerChangePitch = new Handler(){
		public void handleMessage(Message msg){

		}
	};

	Handler handlerListenTo = new Handler();
	
	/**
	 * Reads the preferences, prepares frame decoding and the controls, then starts listening only
	 * when the frame files were already downloaded; otherwise onStart begins the download.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.gc();

		SharedPreferences myprefs =PreferenceManager.getDefaultSharedPreferences(this);
		isSound = myprefs.getBoolean("sound", true);
		canHit =  myprefs.getBoolean("violence", true);
		isListenerLonger = myprefs.getBoolean("listen_longer", false);
		// The frame_speed preference must hold an integer string, or parseInt throws and creation
		// fails.
		frameSpeed = Integer.parseInt(myprefs.getString("frame_speed", "120"));
		isLoadResource = myprefs.getBoolean("isLoadResource", false);

		option = new BitmapFactory.Options();
		// With inScaled false the frames are decoded at their stored pixel size, with no density
		// scaling.
		option.inDensity = DisplayMetrics.DENSITY_DEFAULT;
		option.inSampleSize = 1;
		option.inScaled = false;

		setContentView(R.layout.main);

		imgAnimation = findViewById(R.id.imgAnimation);
		mSurfaceHolder = imgAnimation.getHolder();
		mSurfaceHolder.addCallback(this);
		mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_NORMAL);

		initControl();

		if(isLoadResource) { 
			// Start Manage Check Event
			handleCheckAction.postDelayed(runCheckAction, 30000);
			
			// Mono, 44.1 kHz, shifted by PITCH semitones; handleDownloadResource repeats this
			// setup for the first-run path.
			soundTouch = new SoundTouch();
			soundTouch.setChannels(1);
			soundTouch.setSampleRate(SAMPLE_RATE_IN_HZ);
			soundTouch.setPitchSemiTones(PITCH);			
			initAudio();
			isMainScreen = true;
			// isOnCreate tells the onResume that follows this onCreate not to start a second
			// listen thread.
			isOnCreate = true;	
			startToListen(); 
		} else {
			// The surface stays hidden until handleDownloadResource shows it after a successful
			// download.
			imgAnimation.setVisibility(View.GONE);
		}

		adView = findViewById(R.id.mmadview);
		adView.setListener(this);
		// Banner ad from the layout; failures are retried through MMAdFailed.
		adView.callForAd();
		
		// Interstitial that is shown from MMAdCachingCompleted once caching succeeds.
		adViewVideo = new MMAdView(this, "YOUR_MM_APID","MMFullScreenAdTransition",true,null);
		adViewVideo.setListener(this);
		adViewVideo.fetch();
		adViewVideo.setId(1897808290);
		adViewVideo.callForAd();
	}

	protected void startToListen() {
		// Stop the current thread if it is running
		try {
			if (threadListenUserTalk != null) {
				// The listen loop checks only isRecord, never the interrupt flag. Clearing it ends
				// the loop, and the new thread starts once the old one has ended.
				isRecord = false;
				threadListenUserTalk.interrupt();
				threadListenUserTalk.join();
			}
		} catch (Exception ex) {
			Log.d("Start", "Stop before starting");
		}

		// When called from a Handler, the join above blocks the main thread until the old listen
		// thread sees isRecord cleared.
		threadListenUserTalk = new Thread(runnableListenTo);
		threadListenUserTalk.start();

	}

	/**
	 * Signals the listen loop and stops the recorder without waiting for the thread; errors such
	 * as a null or uninitialised recorder are swallowed.
	 */
	protected void stopRecordAudio() {

		Log.d("Stop Audio:", "Stop Recording");
		isRecord = false;

		try {
			audioRecorder.stop();
		} catch (Exception e) {

		}

		try {
			threadListenUserTalk.interrupt();
			
		} catch (Exception e) {
			Log.d("Stop Audio 2:", e.toString());
		}

	}

	@Override
	protected void onRestart() {
		super.onRestart();
	    SharedPreferences myprefs =PreferenceManager.getDefaultSharedPreferences(this);
	    isSound = myprefs.getBoolean("sound", true);
	    canHit =  myprefs.getBoolean("violence", true);
	    isListenerLonger = myprefs.getBoolean("listen_longer", false);	    
	    frameSpeed = Integer.parseInt(myprefs.getString("frame_speed", "120"));
	    
	    isMainScreen = true;
	    isOnCreate = true;	    	   
	    // Setting isOnCreate makes the onResume that follows skip its own startToListen.
	    startToListen();
	}
	
	private int timeToListener = 0;
	private boolean isListenerLonger = false;
	private float PITCH = 3.5f;
	private boolean isMainScreen = false;
	private boolean isOnCreate = false;
	@Override
	protected void onResume() {		
		super.onResume();
		
		// Restarts listening only on a resume that did not come right after onCreate or onRestart,
		// such as returning from a dialog-style pause; the flag is cleared for the next resume.
		if(isLoadResource == true && isOnCreate == false)
		{
			SharedPreferences myprefs =PreferenceManager.getDefaultSharedPreferences(this);
		    isSound = myprefs.getBoolean("sound", true);
		    canHit =  myprefs.getBoolean("violence", true);
		    isListenerLonger = myprefs.getBoolean("listen_longer", false);
			frameSpeed = Integer.parseInt(myprefs.getString("frame_speed", "120"));
			isMainScreen = true;
			startToListen();
		}
		isOnCreate = false;
	}

	
	@Override
	protected void onStart() {
		// Runs on every start, so while the frame files are missing each return to the activity
		// tries the download again.
		super.onStart();
		// Start Animation
		if (isLoadResource) {
			currentAction = ACTION_00_STANDBY;
			playAnimation(currentAction);

			
		} else {
			downloadResources();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// isMainScreen false stops playback completion and animation end from restarting listening
		// while paused.
		isMainScreen = false;
		stopRecordAudio();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		Log.d("Here", "Delete all data");
		try{
		isMainScreen = false;
		stopRecordAudio();
		
		// Any failure in stopping or releasing, including a null recorder on the first-run path,
		// is ignored so that teardown continues.
		audioRecorder.release();
		}catch(Exception ex){
			
		}
		
		System.gc();
		
		handlerStartRecordAudio.removeCallbacks(runnableListenTo);
		handleCheckAction.removeCallbacks(runCheckAction);
		handleChangeBackground.removeCallbacks(animationsRunnable);
	}

	/**
	 * Prefix plus a timestamp to the second, with a .wav suffix.
	 */
	protected String getSuggestFileName() {
		String filename = "Meerkats";
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddhhmmss");
		return filename + format.format(Calendar.getInstance().getTime()) + ".wav";
	}

	/**
	 * Relative path; SaveDataToFile appends it to the external storage root.
	 */
	protected String getAudioRecordDirsPath() {

		return "/Android/data/" + getPackageName() + "/files/audio/";
	}

	protected void initAudio() {

		
		minBufferSizeInBytes = AudioRecord.getMinBufferSize(SAMPLE_RATE_IN_HZ,
				CHANNEL_CONFIG, AUDIO_FORMAT);

		// Error codes are only logged; the AudioRecord constructor below still receives this
		// value.
		if (minBufferSizeInBytes == AudioRecord.ERROR_BAD_VALUE) {
			Log.e(TAG,
					"Bad Value for \"minBufferSize\", "
							+ "recording parameters are not supported by the hardware");
		}

		if (minBufferSizeInBytes == AudioRecord.ERROR) {
			Log.e(TAG,
					"Bad Value for \"minBufferSize\", "
							+ "implementation was unable to query the hardware for its "
							+ "output properties");
		}

		try {
			// On an exception audioRecorder keeps its previous value, which is null on the first
			// call, and the listen loop then fails in its handler.
			audioRecorder = new AudioRecord(AUDIO_SOURCE, SAMPLE_RATE_IN_HZ,
					CHANNEL_CONFIG, AUDIO_FORMAT, minBufferSizeInBytes);


		} catch (Exception ex) {
			Log.e(TAG, "Illegal Arguments 1: " + ex.getMessage());
			return;

		}
		Log.e(TAG,
				"minBufferSizeInBytes: "
						+ String.valueOf(minBufferSizeInBytes));
	}

	/**
	 * Writes a 44-byte RIFF/WAVE header followed by totalReadBytes of PCM to one fixed file,
	 * overwriting it each time. fileTempName is cleared first and set only after a successful
	 * write.
	 */
	public void SaveDataToFile(int totalReadBytes, byte[] totalByteBuffer) {

		long totalAudioLen = totalReadBytes;
		// RIFF size counts everything after the first 8 bytes: 36 header bytes plus the audio. For
		// one second of audio, 88200 bytes, it is 88236.
		long totalDataLen = totalAudioLen + 36;
		String dirPath = getAudioRecordDirsPath();
		long longSampleRate = SAMPLE_RATE_IN_HZ;
		int channels = 1;
		// 16 bits × 44100 Hz × 1 channel / 8 = 88200 bytes per second.
		long byteRate = RECORDER_BPP * SAMPLE_RATE_IN_HZ * channels / 8;

		// 44 header bytes followed by the PCM; a 30-second take gives 2646044 bytes.
		final byte[] finalBuffer = new byte[totalReadBytes + 44];

		finalBuffer[0] = 'R'; // RIFF/WAVE header
		finalBuffer[1] = 'I';
		finalBuffer[2] = 'F';
		finalBuffer[3] = 'F';
		finalBuffer[4] = (byte) (totalDataLen & 0xff);
		finalBuffer[5] = (byte) ((totalDataLen >> 8) & 0xff);
		finalBuffer[6] = (byte) ((totalDataLen >> 16) & 0xff);
		finalBuffer[7] = (byte) ((totalDataLen >> 24) & 0xff);
		finalBuffer[8] = 'W';
		finalBuffer[9] = 'A';
		finalBuffer[10] = 'V';
		finalBuffer[11] = 'E';
		finalBuffer[12] = 'f'; // 'fmt ' chunk
		finalBuffer[13] = 'm';
		finalBuffer[14] = 't';
		finalBuffer[15] = ' ';
		finalBuffer[16] = 16; // 4 bytes: size of 'fmt ' chunk
		finalBuffer[17] = 0;
		finalBuffer[18] = 0;
		finalBuffer[19] = 0;
		finalBuffer[20] = 1; // format = 1
		finalBuffer[21] = 0;
		finalBuffer[22] = (byte) channels;
		finalBuffer[23] = 0;
		finalBuffer[24] = (byte) (longSampleRate & 0xff);
		finalBuffer[25] = (byte) ((longSampleRate >> 8) & 0xff);
		finalBuffer[26] = (byte) ((longSampleRate >> 16) & 0xff);
		finalBuffer[27] = (byte) ((longSampleRate >> 24) & 0xff);
		finalBuffer[28] = (byte) (byteRate & 0xff);
		finalBuffer[29] = (byte) ((byteRate >> 8) & 0xff);
		finalBuffer[30] = (byte) ((byteRate >> 16) & 0xff);
		finalBuffer[31] = (byte) ((byteRate >> 24) & 0xff);
		// Block align: bytes per sample frame, 1 × 16 / 8 = 2.
		finalBuffer[32] = (byte) (channels * RECORDER_BPP / 8);
		finalBuffer[33] = 0;
		finalBuffer[34] = RECORDER_BPP;
		finalBuffer[35] = 0;
		finalBuffer[36] = 'd';
		finalBuffer[37] = 'a';
		finalBuffer[38] = 't';
		finalBuffer[39] = 'a';
		finalBuffer[40] = (byte) (totalAudioLen & 0xff);
		finalBuffer[41] = (byte) ((totalAudioLen >> 8) & 0xff);
		finalBuffer[42] = (byte) ((totalAudioLen >> 16) & 0xff);
		finalBuffer[43] = (byte) ((totalAudioLen >> 24) & 0xff);

		for (int i = 0; i < totalReadBytes; i++) {
			finalBuffer[i + 44] = totalByteBuffer[i];
		}

		FileOutputStream out;
		File tempFile;
		// Cleared before writing, so any failure below leaves it empty and the listen loop listens
		// again instead of playing.
		fileTempName = "";

		try {
			String extDir = Environment.getExternalStorageDirectory()
					.toString();
			File dir = new File(extDir + dirPath);
			if (!dir.exists()) {
				// The mkdirs result is not checked; a missing directory surfaces as the
				// FileNotFoundException below.
				dir.mkdirs();
			}

			tempFile = new File(dir, FILE_RECORD_TEMP);

			out = new FileOutputStream(tempFile);

			try {
				out.write(finalBuffer);
				out.close();
				fileTempName = tempFile.getAbsolutePath();

			} catch (IOException e) {
				e.printStackTrace();
				try {
					out.close();
				} catch (IOException e2) {
				}
			}

		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}

	}

	protected void speakAgain(String filePath) {
		// Usually called on the listen thread, so the animation is started through a Handler while
		// playAudio runs on this thread.
		stopRecordAudio();

		// Talks back only from standby. Otherwise the take is saved but not played, and listening
		// starts again while the main screen is showing.
		if (currentAction == ACTION_00_STANDBY) {
			currentAction = ACTION_02_TALKING;
			handlerSpeakAnimation.sendEmptyMessage(0);

			playAudio(filePath);
		} else if (isMainScreen) {
			handlerStartRecordAudio.sendEmptyMessage(0);
		}
	}

	/**
	 * Bound to the main thread's looper because the activity and its fields are created there.
	 */
	final Handler handlerSpeakAnimation = new Handler() {
		public void handleMessage(Message msg) {
			// Start Talking Animation
			playAnimation(currentAction);
		}
	};
	
	/**
	 * Marks activity for the idle check, stops listening and plays the action once; when the
	 * animation ends, it returns to standby and listening restarts.
	 */
	protected void playAnimationWithAudio(int id) {
		
		isHasAction = true;
		stopRecordAudio();
		
		playAnimation(id, true);
		
		if(MUSICS[id] != 0 && isSound)
		{	
			// Both branches start the player the same way; the difference is isLooping, which
			// makes the animation end stop the sound.
			if(id == ACTION_05_PLAY)
			{
				isLooping = true;
				startMediaPlayer(MUSICS[id], false);
			} else
			{
				isLooping = false;
				startMediaPlayer(MUSICS[id], false);
			}
		}
	}
	
	/**
	 * Pending animation steps are removed from handleChangeBackground, so no further frame is
	 * drawn.
	 */
	protected void stopAnimation(){
		try {
			if (threadAnimation != null) {
				threadAnimation.interrupt();
			}
		} catch (Exception e) {
		}
		
		handleChangeBackground.removeCallbacks(animationsRunnable);
	}
	
	protected void playAnimation(int id){
		playAnimation(id, false);
	}
	
	/**
	 * Removes pending steps so the old sequence stops advancing, then starts the new one from
	 * frame 0 under the same lock run() holds.
	 */
	protected void playAnimation(int id, boolean autoStop){
		
		autoStopAnimation = autoStop;
		// Stop the current animation if it is running
		try {
			if (threadAnimation != null) {
				threadAnimation.interrupt();

			}
			handleChangeBackground.removeCallbacks(animationsRunnable);
		} catch (Exception e) {
		}
		
		// Used only to log how long one pass of the animation took.
		startTime = Calendar.getInstance().getTimeInMillis();
		// Change animation
		
		synchronized (animationsRunnable) {
			currentAnimation = MeerkatResources.listAnimation[id];
			currentFrame = 0;
		}
		// The new thread runs only the first step. That step reposts animationsRunnable through
		// handleChangeBackground, so later frames are decoded and drawn on the main thread.
		threadAnimation = new Thread(animationsRunnable);

		threadAnimation.start();
	}
	
	
	/**
	 * Sum of every frame's duration in milliseconds; 0 for an animation with no frames.
	 */
	protected int getAnimationDuration(AnimationDrawable animation) {
		int total = 0;
		for (int i = 0; i < animation.getNumberOfFrames(); i++) {
			total = total + animation.getDuration(i);
		}
		return total;
	}
	
	/**
	 * Releases any previous player before creating a new one, so at most one talking playback
	 * exists through mp3.
	 */
	protected void playAudio(String filePath) {

		isHasAction = true;
		try {
			// Stop old
			if (mp3 != null) {
				if (mp3.isPlaying()) {
					mp3.stop();
				}
				mp3.release();
				mp3 = null;
			}

		} catch (Exception ex) {

		}

		mp3 = new MediaPlayer();

		try {

			mp3.setDataSource(filePath);
			mp3.setVolume(1, 1);
			// The completion listener drives the return to standby and to listening after the
			// talk.
			mp3.setOnCompletionListener(new AudioTalkingOnCompletionListener());
			// prepare is synchronous here, which is enough for a local file; any failure is
			// printed and no completion callback follows.
			mp3.prepare();
			mp3.start();

		}

		catch (IllegalArgumentException e) {
			e.printStackTrace();
		}

		catch (IllegalStateException e) {
			e.printStackTrace();
		}

		catch (Exception e) {
			e.printStackTrace();
		}

	}

	// Restarts listening when the talking playback completes while the main screen is showing;
	// otherwise onResume or onRestart does.
	protected class AudioTalkingOnCompletionListener implements
			MediaPlayer.OnCompletionListener {

		public void onCompletion(MediaPlayer mediaPlayer) {

			// Start listent user talk again
			if (currentAction == ACTION_02_TALKING) {
				// Only a talking playback ends this way; completion of other actions is handled by
				// their animation end.
				stopAnimation();
				handlerResetBackground.sendEmptyMessage(0);
				if (isMainScreen) {
					startToListen();
				}
			}

		}

	}

	Button btnHelp;
	Button btnSetting;
	Button btnPlay;
	Button btnDanger;

	Button btnSniff;
	Button btnSleep;

	Button btnLick;
	Button btnFood;

	Button btnHit;
	Button btnHit1;
	
	Button btnExit;

	Button btnSlap;
	Button btnStroke;

	private MMAdView adView;
	private MMAdView adViewVideo;	
	@Override
	protected void initControl() {

		super.initControl();

		btnHelp = findViewById(R.id.btnHelp);
		btnSetting = findViewById(R.id.btnSetting);

		btnPlay = findViewById(R.id.btnPlay);
		btnDanger = findViewById(R.id.btnDanger);
		btnSniff = findViewById(R.id.btnSniff);
		btnSleep = findViewById(R.id.btnSleep);
		btnLick = findViewById(R.id.btnLick);
		btnFood = findViewById(R.id.btnFood);

		btnHit = findViewById(R.id.btnHit);
		btnHit1 = findViewById(R.id.btnHit1);
		btnExit = findViewById(R.id.btnExit);

		btnHelp.setOnClickListener(this);
		btnSetting.setOnClickListener(this);
		btnPlay.setOnClickListener(this);
		btnDanger.setOnClickListener(this);
		btnSniff.setOnClickListener(this);
		btnSleep.setOnClickListener(this);
		btnLick.setOnClickListener(this);

		btnFood.setOnClickListener(this);
		btnHit.setOnClickListener(this);
		btnHit1.setOnClickListener(this);
		
		btnExit.setOnClickListener(this);
		
		// Stroke
		// Gesture detection
        gestureDetector = new GestureDetector(new MyGestureDetector());
        // Whenever the detector returns false, the event also reaches the button's own handling,
        // so a tap still fires onClick.
        btnHit1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
		
		// buttons, params, propertiesButton and propertiesValue are matched by index, so all four
		// must keep the same length and order. Index 3, btnSniff, gets paramSniff,
		// ALIGN_PARENT_LEFT, and ABOVE btnDanger.
		Button[] buttons =
        	{
					btnHelp,
					btnSetting,
					btnDanger,
					btnSniff,
					
					btnPlay,					
					btnFood,
					btnLick,
					btnSleep,
					
					btnHit,
					btnHit1,
					btnExit,
					
        	};
		
        PositionPx[] params = 
        {
        		paramHelp,
        		paramSetting,
        		paramPlay,
        		paramSniff,
        		
        		paramDanger,        		
        		paramSlap,
        		paramLick,
        		paramSleep,
        		
        		paramHit,
        		paramStroke,
        		paramExit,
        		
        };
        
        propertiesButton = new int[][]
        		{        				
    				{RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.BELOW},
    				{RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.BELOW},
    				{RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.ALIGN_PARENT_BOTTOM},
    				{RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.ABOVE},
    				
    				{RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.ABOVE},
    				{RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.ABOVE},
    				{RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.ABOVE},
    				{RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.ALIGN_PARENT_BOTTOM},
    				
    				
    				{RelativeLayout.CENTER_HORIZONTAL},
    				{RelativeLayout.CENTER_HORIZONTAL},
    				{RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.BELOW},
    				
        		};
        
        propertiesValue = new int[][]
        		{        				
        			{-1, R.id.mmadview},
        			{-1, R.id.mmadview},
        			{-1, -1},
        			{-1, R.id.btnDanger},
        			
        			{-1, R.id.btnSniff},
        			{-1, R.id.btnSniff},
        			{-1, R.id.btnDanger},
        			{-1, -1},
        			
        			{-1},
        			{-1},
        			{-1, R.id.mmadview},
        		};
        
        // btnHit and btnHit1 are placed by the inherited SettingLayout; every other button uses
        // SettingCustomLayout below.
        for(int i = 0; i < buttons.length; i++)
        {
        	if(buttons[i] == btnHit ||
    				buttons[i] == btnHit1 
    				)
        	{
        		SettingLayout(buttons[i], params[i], dpi, propertiesButton[i], propertiesValue[i]);
        	}
        	else {
        		SettingCustomLayout(buttons[i], params[i], dpi, propertiesButton[i], propertiesValue[i]);
        	}
        }

	}

	/**
	 * Builds square layout params from the converted and scaled size; rule and values are
	 * parallel, and values must be at least as long as rule.
	 */
	protected void SettingCustomLayout(View view, PositionPx pos, int dpi, int[] rule, int[] values)
	{
		PositionDp posDp = pos.convertToDp(dpi);		
		
		posDp = posDp.scale(scaleWidth, scaleHeight);
		
		// Width and height both come from the scaled height, so each view is square.
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
				(int)posDp.getSize().getHeight(),
				(int)posDp.getSize().getHeight()
			);

		// Margins here use the unconverted pixel position, not the converted posDp.
		param.setMargins((int)pos.getLeft(),(int)pos.getTop(),(int)pos.getRight(),(int)pos.getBottom());
		
		
		// Add rule for layout			
		if(rule != null)
		{
			for(int i = 0; i < rule.length; i++)
			{
				// -1 marks a verb-only rule such as ALIGN_PARENT_LEFT; any other value is the id
				// of the anchor view.
				if(values[i] != -1)
				{
					param.addRule(rule[i], values[i]);
				}
				else{
					param.addRule(rule[i]);
				}
			}					
		}
		
		view.setLayoutParams(param);
	}
	
	/**
	 * Same as above, but every rule is verb-only and the margins come from the converted, scaled
	 * position.
	 */
	protected void SettingCustomLayout(View view, PositionPx pos, int dpi, int[] rule)
	{
		PositionDp posDp = pos.convertToDp(dpi);		
		
		posDp = posDp.scale(scaleWidth, scaleHeight);
		
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
				(int)posDp.getSize().getHeight(),
				(int)posDp.getSize().getHeight()
			);

		param.setMargins((int)posDp.getLeft(),(int)posDp.getTop(),(int)posDp.getRight(),(int)posDp.getBottom());
		
		
		// Add rule for layout			
		if(rule != null)
		{
			for(int i = 0; i < rule.length; i++)
			{
				param.addRule(rule[i]);					
			}					
		}
		
		view.setLayoutParams(param);
		
		
	}
	
	/**
	 * A swipe from x=500 to x=300 with a vertical drift of 50 and velocityX of -800 moves 200 >
	 * 120 left at more than 200 px/s, so it plays ACTION_06_STROKE.
	 */
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                // Drifts of more than 250 px vertically are not swipes and leave currentAction
                // unchanged.
                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
                    return false;
                
                // right to left swipe
                if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    currentAction = ACTION_06_STROKE;
                }  else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    // left to right swipe
                    currentAction = ACTION_11_STROKE_RIGHT;
                }
                
                // If neither swipe direction qualified, currentAction keeps its previous value and
                // that value is played, unless it is -1 (help or settings).
                if(canHit && currentAction != -1)
                {
	                playAnimationWithAudio(currentAction);
	                
	                Log.d("Math", String.valueOf(Math.abs(e1.getY() - e2.getY())));
	                Log.d("e1 - e2", String.valueOf(e1.getX() - e2.getX()));
	                Log.d("current action", String.valueOf(currentAction));
                }
            }
            catch (Exception e) {
            }
            return false;
        }
 
    }
	
	/**
	 * Distances in pixels and velocity in pixels per second, as MotionEvent and onFling report
	 * them.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
    private GestureDetector gestureDetector;	

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		return super.onTouchEvent(event);
	}

	private PositionPx paramHelp = new PositionPx(new SizePx(125, 125), 10, 0, 5, 0);
	private PositionPx paramSetting = new PositionPx(new SizePx(125, 125), 10, 0, 0, 5);
	
	private PositionPx paramPlay 	= new PositionPx(new SizePx(125, 125), 0, 5, 5, 0);
	private PositionPx paramSniff 	= new PositionPx(new SizePx(125, 125), 0, 5, 5, 0);
	private PositionPx paramDanger 	= new PositionPx(new SizePx(125, 125), 0, 10, 5, 0);

	private PositionPx paramSlap = new PositionPx(new SizePx(125, 125), 0, 5, 0, 5);
	private PositionPx paramLick = new PositionPx(new SizePx(125, 125), 0, 5, 0, 5);
	
	private PositionPx paramSleep = new PositionPx(new SizePx(125, 125), 0, 10, 0, 5);
	
	private PositionPx paramHit = new PositionPx(new SizePx(400, 120) , 200, 0, 0 , 0);
	
	private PositionPx paramStroke = new PositionPx(new SizePx(650, 440), 300, 0, 0 , 0);
	private PositionPx paramExit= new PositionPx(new SizePx(125, 125), 10, 0, 0 , 0);
	
	
	/**
	 * Loaded from the violence preference; when false, hits and strokes are ignored.
	 */
	private boolean canHit = true;
	
	/**
	 * Maps each button to an action index and plays it; -1 means nothing is played, and strokes
	 * are played only from onFling.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnHelp:
				// Help and settings set -1 so that the shared play step after the switch does
				// nothing.
				currentAction = -1;
				showHelpDialog();
				break;
	
			case R.id.btnSetting:
				currentAction = -1;
				startActivity(new Intent(this, TalkingSetting.class));
				
				break;
	
			case R.id.btnDanger:
				currentAction = ACTION_10_HIDING;
				break;
	
			case R.id.btnSniff:
				currentAction = ACTION_07_SNIFF;
				break;
	
			case R.id.btnPlay:
				currentAction = ACTION_05_PLAY;
				break;
	
			case R.id.btnSleep:
				currentAction = ACTION_09_SLEEP;
				break;
	
			case R.id.btnLick:
				currentAction = ACTION_08_LICK;
				break;
	
			case R.id.btnFood:
				// btnFood plays ACTION_03_SLAP and its sound.
				currentAction = ACTION_03_SLAP;
				break;
	
			case R.id.btnHit:
				if(canHit)
				{
					currentAction = ACTION_04_KNOCKDOWN;
				} else {
					return;
				}
				break;
	
			// After a fling has set a stroke, the click that ends the same touch keeps it, and the
			// check below stops it from playing twice.
			case R.id.btnHit1:
				if(canHit){
					// strokes are handled by the gesture detector
					if(currentAction != ACTION_06_STROKE && currentAction != ACTION_11_STROKE_RIGHT){
						currentAction = ACTION_04_KNOCKDOWN;
					}
				} else {
					return;
				}
				break;
	
			// currentAction is not changed in this case, so the step after the switch acts on its
			// previous value.
			case R.id.btnExit:
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.exit);
				builder.setPositiveButton(getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Stops the media player before closing the activity.
						stopMedia();
						finish();
					}
				});
				
				builder.setNegativeButton(getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
	
						@Override
						public void onClick(DialogInterface dialog, int which) {
	
						}			
					});
				
				AlertDialog alert = builder.create();
	
				alert.show();
				break;
	
			default:
				currentAction = -1;
				break;
		}
	
		if(currentAction != -1)
		{
			// Strokes are already played by onFling.
			if(currentAction != ACTION_06_STROKE && currentAction !=  ACTION_11_STROKE_RIGHT)
			{
				playAnimationWithAudio(currentAction);
			}
		}
	
		Log.d("Action", String.valueOf(currentAction));
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Completion of the inherited player is handled by BaseActivity.
		super.onCompletion(mp);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		
	}

	/**
	 * Draws the frame that animationsRunnable decoded just before locking the canvas, at the
	 * top-left corner and with bitmap filtering.
	 */
	public void doDraw(Canvas c) {

		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

		c.drawBitmap(currentBitmapAnimation, 0, 0, paint);
	}

	/**
	 * Returns to standby and restarts listening on the main thread; listen and animation code
	 * sends it from other contexts.
	 */
	final Handler handlerStartRecordAudio = new Handler() {
		public void handleMessage(Message msg) {
			handlerResetBackground.sendEmptyMessage(0);
			startToListen();
		}
	};

	/**
	 * Standby loops, since playAnimation(id) does not auto-stop.
	 */
	final Handler handlerResetBackground = new Handler() {
		public void handleMessage(Message msg) {
			currentAction = ACTION_00_STANDBY;
			playAnimation(currentAction);
		}
	};

	/**
	 * Runs on the main thread, so the bored action starts there even though runCheckAction decides
	 * it.
	 */
	final Handler handleCheckAction = new Handler() {
		public void handleMessage(Message msg) {
			currentAction = ACTION_01_BORED;
			
			playAnimationWithAudio(currentAction);
		}
	};

	/**
	 * Every 30 seconds: plays bored if nothing happened in the window, then clears the flag. Idle
	 * at t=30 plays bored, and playing it sets isHasAction, so t=60 skips and t=90 plays again;
	 * when idle, bored plays every other check.
	 */
	Runnable runCheckAction = new Runnable() {
		public void run() {
			
			if (!isHasAction) {
				handleCheckAction.sendEmptyMessage(0);
			}

			handleCheckAction.removeCallbacks(runCheckAction);
			isHasAction = false;
			handleCheckAction.postDelayed(runCheckAction, 30000);
		}
	};

	private long startTime;
	private long endTime;
	
	/**
	 * Delay in milliseconds between animation steps, loaded from the frame_speed preference.
	 */
	private int frameSpeed = 120;
	
	
	/**
	 * Runnables posted through postDelayed run directly and never reach this method; it acts only
	 * on plain messages sent to this handler, stepping at a fixed 100 ms.
	 */
	final Handler handleChangeBackground = new Handler() {
		public void handleMessage(Message msg) {
			try {
				if (currentFrame < currentAnimation.length) {
					handleChangeBackground
							.removeCallbacks(animationsRunnable);
					handleChangeBackground
							.postDelayed(animationsRunnable,
									100);
				} else {
					
					Log.d("End Time: ", String.valueOf(Calendar.getInstance().getTimeInMillis()));
					
					if(autoStopAnimation == false)
					{
						currentFrame = 0;

						handleChangeBackground
								.removeCallbacks(animationsRunnable);
						handleChangeBackground
								.postDelayed(animationsRunnable,
										100);

					}
					else {
						
						if(isLooping){
							Log.d("here:","test");
							stopMedia();
						}
							
						handlerResetBackground.sendEmptyMessage(0);												
						
						handlerStartRecordAudio.sendEmptyMessage(0);
						
					}

				}
			} catch (Exception ex) {
				Log.d("Error:", ex.toString());
				handlerResetBackground.sendEmptyMessage(0);
				handlerStartRecordAudio.sendEmptyMessage(0);
			}

		}
	};

	Bitmap currentBitmapAnimation;

	Runnable animationsRunnable = new Runnable() {
		// Synchronized with playAnimation, so a step never indexes the next animation's frames.
		public synchronized void run() {

			
			// Increments before drawing. For 3 frames in a loop the order drawn is 1, 2, then
			// reset and 0, 1, 2, 0; in auto-stop mode it draws 1, 2, and the third step draws
			// nothing and ends the animation.
			currentFrame++;

			if (currentFrame < currentAnimation.length) {
				// Removing before posting keeps at most one pending step on the handler.
				handleChangeBackground
						.removeCallbacks(animationsRunnable);
				handleChangeBackground
						.postDelayed(animationsRunnable, frameSpeed);
				
			} else {
				endTime = Calendar.getInstance().getTimeInMillis();
				Log.d("Time Animation: ", String.valueOf(endTime - startTime));
				
				if(autoStopAnimation == false)
				{
					// Looping: the reset index is below the length, so the check further down
					// draws frame 0 in this same step.
					currentFrame = 0;

					handleChangeBackground
							.removeCallbacks(animationsRunnable);
					handleChangeBackground
							.postDelayed(animationsRunnable,
									frameSpeed);

				}
				else {
					// Auto-stop end: the play sound is stopped first, then the animation returns
					// to standby.
					if(isLooping){
						stopMedia();
					}
						
					handlerResetBackground.sendEmptyMessage(0);						
					// Listening resumes only while the activity is in the foreground; otherwise
					// onResume or onRestart restarts it.
					if(isMainScreen)
					{
						handlerStartRecordAudio.sendEmptyMessage(0);
					}
				}

			}

			if (currentFrame < currentAnimation.length) {
				// A new bitmap is decoded from file on every step, on the main thread except for
				// the first step of each animation.
				currentBitmapAnimation = BitmapFactory.decodeFile(currentAnimation[currentFrame], option);
				
				Canvas c = null;
                try {
                    // lockCanvas returns null while the surface is not ready, and the frame is
                    // then skipped.
                    c = mSurfaceHolder.lockCanvas(null);
                    if (c != null) {
                        synchronized (mSurfaceHolder) {
                            doDraw(c);
                        }
                    }
                } finally {
                    // do this in a finally so that if an
                    // exception is thrown
                    // during the above, we don't leave the Surface in an
                    // inconsistent state
                    if (c != null) {
                        mSurfaceHolder.unlockCanvasAndPost(c);
                    }

                }
				
			}

		}
	};
	/**
	 * 0 until a failure; 1 when the download fails and 2 when unpacking fails. It is shown in the
	 * error message.
	 */
	private int ERROR_DOWNLOAD_DATA = 0;
	private boolean isLoadResource = false;
	/**
	 * Runs on the main thread after the download thread finishes; it persists the result, then
	 * either sets up listening and standby as onCreate does, or shows the error and closes on
	 * confirm.
	 */
	final Handler handleDownloadResource = new Handler() {
		public void handleMessage(Message msg) {

			closeProgressBar();

			// Saved before branching, so a successful download is not repeated on the next launch.
			saveConfiguration();
			if (isLoadResource) {
				// Show Background
				imgAnimation.setVisibility(View.VISIBLE);
				
				currentAction = ACTION_00_STANDBY;
				playAnimation(currentAction);
				
				soundTouch = new SoundTouch();
				soundTouch.setChannels(1);
				soundTouch.setSampleRate(SAMPLE_RATE_IN_HZ);
				soundTouch.setPitchSemiTones(PITCH);			
				initAudio();
				isMainScreen = true;
				startToListen();
				
				
			} else {
				showMessage("Error when downloading data."
						+ "Please check the internet connection and try again!."
						+ " Error Code:" + String.valueOf(ERROR_DOWNLOAD_DATA) + MeerkatResources.message,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0,
									int arg1) {
								finish();
							}

						});
			}

		}
	};

	/**
	 * Persists only isLoadResource; commit writes synchronously.
	 */
	protected void saveConfiguration() {
		
		SharedPreferences myprefs =PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor =  myprefs.edit();
		editor.putBoolean("isLoadResource", isLoadResource);
		
		editor.commit();
	}

	/**
	 * Runs on a worker thread: registers the device, downloads, then unpacks, recording a failure
	 * code, and always ends by messaging the main-thread handler.
	 */
	Runnable runDownloadResources = new Runnable() {
		public void run() {
			RegistDeviceUtils.RegistDevice(TalkingNewActivity.this);

			// getDeviceInfo is passed to both the download and the unpack step.
			isLoadResource = MeerkatResources.downloadResource(TalkingNewActivity.this, getDeviceInfo());

			if (isLoadResource) {
				try {
					MeerkatResources.unzipFile(TalkingNewActivity.this, getDeviceInfo());
				} catch (IOException e) {
					e.printStackTrace();
					isLoadResource = false;
					ERROR_DOWNLOAD_DATA = 2;
				}

			} else {
				ERROR_DOWNLOAD_DATA = 1;
			}

			// The fields written above are read by the handler after this message is delivered.
			handleDownloadResource.sendEmptyMessage(0);
		}
	};

    /**
     * Asks before downloading: Ok starts the download, and Cancel closes the activity.
     */
    void processDownloadResources() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle("Talking Fish");      

		builder.setMessage("The app needs to download resources.");
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				downloadResources();
			}
		});

		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				finish();
			}
		});

		builder.create().show();
    }
	
	/**
	 * Without a connection the user is told and the activity closes; otherwise a progress bar is
	 * shown while a worker thread downloads.
	 */
	void downloadResources() {
		if (checkConnection()) {
			ShowProgressBar(TalkingNewActivity.this,
					"Downloading...");
			
			Thread thread = new Thread(runDownloadResources);
			thread.start();
		} else {
			showMessage("Please check Internet Connection and try Again!",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							finish();
						}

					});
		}
	}

	/**
	 * True as soon as any network is connected or still connecting; null entries are skipped, and
	 * an empty list gives false.
	 */
	protected boolean checkConnection() {
		ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] networkInfo = conMgr.getAllNetworkInfo();
		for (int i = 0; i < networkInfo.length; i++) {
			if (networkInfo[i] != null) {
				// A network that is still connecting counts, so the download may start before the
				// link is up and fail with code 1.
				if (networkInfo[i].getState() == NetworkInfo.State.CONNECTED
						|| networkInfo[i].getState() == NetworkInfo.State.CONNECTING) {
					return true;
				}
			}
		}
		return false;
	}

	/* MMAd Callback */
	@Override
	public void MMAdCachingCompleted(MMAdView ad, boolean success) {
		Log.d("MillennialMediaSDK", "Finish download ads");
		// Shows the cached interstitial, or fetches again when caching failed.
		if (success) {
			adViewVideo.display();
		} else {
			adViewVideo.fetch();
		}
	}

	@Override
	public void MMAdClickedToNewBrowser(MMAdView arg0) {

	}

	@Override
	public void MMAdClickedToOverlay(MMAdView arg0) {

	}

	@Override
	public void MMAdFailed(MMAdView ad) {
		Log.d("MillennialMediaSDK", "Fail to Finish download ads");
		// Requests another ad from the same view each time one fails.
		ad.callForAd();
	}

	@Override
	public void MMAdOverlayLaunched(MMAdView arg0) {

	}

	@Override
	public void MMAdRequestIsCaching(MMAdView arg0) {
		Log.d("MillennialMediaSDK", "Ads is caching");
	}

	@Override
	public void MMAdReturned(MMAdView arg0) {

	}
	
}
