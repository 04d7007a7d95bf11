/*
 * Shows the live feed from the shared camera manager on a SurfaceView and drives buttons for
 * recording, snapshots, a split 3D view, image flipping and the file browser. The manager reports
 * events through on_connect, on_video and on_record, which only post message codes to UI_Handler,
 * so every view change runs on the main thread. Two timers share that handler: a countdown started
 * on disconnect posts 12 to hide the video, and a per-second recording clock posts TIME_UPDATE.
 * onCreate registers the listener and Wi-Fi receiver, onResume attaches the surface, onPause
 * detaches it and ends any recording, and onDestroy undoes the registrations.
 */
package com.zenvevan.ffcamlib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lansatro.BaseActivity;
import com.lansatro.FileManageSys;
import com.lansatro.FilesActivity;
import com.lansatro.MainActivity;
import com.lansatro.MyApplication;
import com.lansatro.R;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("HandlerLeak") 
public class NewLiveActivity extends BaseActivity implements CameraManagel.new_live_ui_listerner{

	/**
	 * Screen width read once at construction; the left view uses all of it in single view and half
	 * of it in 3D.
	 */
	private int X = MainActivity.mScreenWidth;
	private SurfaceView video_view;
	public static SurfaceView video_view_r;
    /**
     * Must stay distinct from the other handler codes (1, 2, 6, 7, 11, 12) or ticks would be
     * handled as state changes.
     */
    private final int TIME_UPDATE = 100;	//录像定时更新
	private TextView record_time;
	private ImageView record;
	private  ImageView poto,live3d, turn360;
	private ImageView files;
	private ImageView wifi;
	public static boolean selectd3;
	private Timer timer;
	/**
	 * Seconds left in the disconnect countdown before message 12 is posted.
	 */
	private int timecount;
	private int min, sec;
	private String minText,secText;
	/**
	 * Snapshot gate: false for one second after each snapshot so rapid taps take one picture.
	 */
	private boolean flag = true;
	public CameraManagel camera_mgr = MyApplication.newcamera;
	private boolean turncount=false;
	private Timer connecttimer=null;	//连接定时器
	private  IntentFilter filter;
	private  WifiStateReceiver wifistatereceiver = null;

	/**
	 * True while the disconnect countdown should keep counting; message 1 clears it on reconnect.
	 */
	private  boolean timeflag;

	private String strturnup="MirrorImg=6" + ";";
	private String photopath = FileManageSys.get_snapshot_path();
	private String videopath = FileManageSys.get_record_path();
	private Toast toast = null;
	int show_video_width,show_video_height;
	static Context context;
	/**
	 * Records whether the Wi-Fi receiver is registered, so onDestroy unregisters it at most once.
	 */
	private boolean  isconnect = false;
	
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			setContentView(R.layout.activity_live);
			initView();
			camera_mgr.set_live_listener(this);
			camera_mgr.setContext(this);
			if (!isconnect) {
				Log.e("222", "注册");
				isconnect = true;
				this.registerReceiver(wifistatereceiver, filter);
			}
		}
		

		private void initView() {
			context = this;
			video_view = (SurfaceView) findViewById(R.id.surfaceView);
			video_view_r = (SurfaceView) findViewById(R.id.sView_r);
			record = (ImageView) findViewById(R.id.record);
			poto = (ImageView) findViewById(R.id.take_poto);
			files = (ImageView) findViewById(R.id.files_mgr);
			live3d = (ImageView) findViewById(R.id.live3d);
			live3d.setOnClickListener(new D3Listener());
			turn360 = (ImageView) findViewById(R.id.turn360);
			turn360.setOnClickListener(new TurnListener());
			wifi = (ImageView)this.findViewById(R.id.wifi_status);
			record_time = (TextView) findViewById(R.id.record_time);
			record_time.setVisibility(View.GONE);
			// The receiver is built here and given the Wi-Fi icon, so registration in onCreate
			// must follow initView.
			filter = new IntentFilter();
			filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
			filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
			wifistatereceiver = new WifiStateReceiver(this,wifi);

			// Each new screen starts in single view, and the shared manager is told so.
			selectd3 = false;
			camera_mgr.set3dDisplay(selectd3);	

			video_view.getLayoutParams().width = X;

			// The right view covers the right half: with X = 1920 it starts at 960 and is 960
			// wide, hidden until 3D is on.
			FrameLayout.LayoutParams paramsviewr = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);
			paramsviewr.setMargins(X/2, 0, 0, 0);
			paramsviewr.width = X/2;
			video_view_r.setLayoutParams(paramsviewr);

			// Snapshot and recording folders are created up front so later writes have a
			// directory.
			File photofolder=new File(photopath);
			File videofolder = new File(videopath);
			if(!photofolder.exists()){
				photofolder.mkdirs();
			}
			if(!videofolder.exists()){
				videofolder.mkdirs();
			}
		}

		class D3Listener implements View.OnClickListener {

			@Override
			public void onClick(View v) {	
				if(!camera_mgr.connect_status) return;
				boolean d3bool = camera_mgr.get3dDisplay();
				// When enabling, the 3D flag is set before set_3dview; when disabling, the views
				// are resized first and the flag is cleared afterwards.
				if(!d3bool){
					camera_mgr.set3dDisplay(true);
					video_view.getLayoutParams().width = X/2;
					camera_mgr.set_3dview(video_view, video_view_r);
					video_view_r.setVisibility(View.VISIBLE);
					live3d.setImageResource(R.drawable.d3_press);
				}else{
					video_view.getLayoutParams().width = X;
					camera_mgr.set_3dview(video_view, video_view_r);
					video_view_r.setVisibility(View.GONE);
					camera_mgr.set3dDisplay(false);
					live3d.setImageResource(R.drawable.d3_off);
				}

			}

		}

		/**
		 * A countdown is started only when none exists, so repeated disconnects do not stack
		 * timers.
		 */
		private void startTimer(){
			if(connecttimer == null){
				timecount=4;
				timeflag = true;
				connecttimer = new Timer();
				// Runs at 0 s, 1 s, 2 s and so on: timecount goes 4→3→2→1→0 over the first four
				// runs, and the run at 4 s sees 0 and posts 12.
				connecttimer.schedule(new TimerTask() {
					@Override
					public void run() {
						Log.e("3333", "timecount:"+ timecount);
						if (timeflag) {
							if (timecount == 0) {
								UI_Handler.sendEmptyMessage(12);
								connecttimer.cancel();
							} else{
								timecount--;
							}
						}
					}
				}, 0,1000);
			}

		}

		private void stopTimer(){
			if(connecttimer != null){
				connecttimer.cancel();
				connecttimer = null;
			}	
		}

		@Override
		protected void onResume() {
			super.onResume();
			// The manager needs the surface again after onPause cleared it; the last frame is
			// redrawn only while connected.
			camera_mgr.set_video_view(video_view);
			if(camera_mgr.connect_status)
				camera_mgr.show_last_view();
		
		}


		private Handler UI_Handler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch(msg.what){
				// Connected: stop the disconnect countdown so the video is not hidden.
				case 1:
					if(timeflag)
						timeflag = false;	
					stopTimer();
					break;
				// Disconnected: give the link a few seconds to recover before message 12 hides the
				// video.
				case 2:
					System.out.println("ipcamera 断开连接！！！");
					startTimer();
					break;
				// Recording confirmed: show the clock and start counting.
				case 6:
					record.setImageResource(R.drawable.record_on);
					record_time.setVisibility(View.VISIBLE);
					StartTimerTask();
					break;
				case 7:
					StopTimerTask();
					record_time.setVisibility(View.GONE);
					record_time.setText("00:00");
					record.setImageResource(R.drawable.record_off);
					break;
				case TIME_UPDATE:
					record_time.setText(minText + ":" + secText);
					break;
				// A frame arrived: show the video and reapply the split view if the manager still
				// has 3D on.
				case 11:
					video_view.setVisibility(View.VISIBLE);
					if(camera_mgr.get3dDisplay()){
						live3d.setImageResource(R.drawable.d3_press);
						video_view_r.setVisibility(View.VISIBLE);
						camera_mgr.set_3dview(video_view, video_view_r);
					}
					break;
				// Countdown expired: hide both views, end any recording and return to single view.
				case 12:
					video_view.setVisibility(View.GONE);
					video_view_r.setVisibility(View.GONE);
					if(camera_mgr.record_status()){
						camera_mgr.stopRecord();
						StopTimerTask();
						record_time.setVisibility(View.GONE);
						record_time.setText("00:00");
						record.setImageResource(R.drawable.record_off);
					}
					if(camera_mgr.get3dDisplay()){
						camera_mgr.set3dDisplay(false);
						live3d.setImageResource(R.drawable.d3_off);
						video_view.getLayoutParams().width = X;
						video_view_r.setVisibility(View.GONE);
						camera_mgr.set_3dview(video_view, null);
					}
					break;
				default:
					break;
				}
			}
		};

		class TurnListener implements View.OnClickListener{

			@Override
			public void onClick(View v) {
				if(!camera_mgr.connect_status) return;

				int flag;
				// When IsMjxPre returns 1 the manager flips the picture via turnDisplay; otherwise
				// strturnup is sent with setParameter.
				flag=camera_mgr.IsMjxPre();
				System.out.println("is mjx pre = "+flag);
				if(flag==1){
					camera_mgr.turnDisplay();
				}else{
					camera_mgr.setParameter(strturnup,(char) 1);
				}
			}

		}

		/**
		 * Dispatches by view id; record only asks the manager, and the button and clock change
		 * later through on_record.
		 */
		public void onClick(View view) {
			System.out.println("view.getId(): "+view.getId());
			switch(view.getId()){
			case R.id.record:
				Log.e("2222", "connect_status:" + camera_mgr.connect_status);
				if(camera_mgr.connect_status){
					if(!camera_mgr.record_status()){
						camera_mgr.startRecord();
					}else{
						camera_mgr.stopRecord();
					}
				}
				break;
			case R.id.take_poto:
				if(!camera_mgr.connect_status) return;
				takephoto();
				// The previous toast is cancelled so repeated snapshots do not queue messages.
				if(toast == null){
					toast = Toast.makeText(this, getString(R.string.snapshot), Toast.LENGTH_SHORT);
					toast.show();
				}else{
					toast.cancel();
					toast = Toast.makeText(this, getString(R.string.snapshot), Toast.LENGTH_SHORT);
					toast.show();
				}
				break;
			case R.id.files_mgr:
				Intent intent = new Intent(NewLiveActivity.this, FilesActivity.class);
				startActivity(intent);
				break;
			case R.id.live_back_btn:
				finish();
				break;
			}
		}
		

		public void takephoto()
		{	
			// TimeThread sets flag back after 1000 ms, so at most one snapshot per second.
			if(flag){
				setFlag();
				camera_mgr.snapshot();
				new TimeThread().start();
			}
		}
		private class TimeThread extends Thread{
			public void run() {
				try {
					Thread.sleep(1000);
					flag = true;
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}
		private synchronized void setFlag()
		{
			flag = false;	
		}

		@Override
		public void on_connect(int s) {
			Log.e("2222", "**************res****" + s);
			// A value of 1 means connected; any other value is treated as disconnected.
			switch (s) {
			case 1:
				UI_Handler.sendEmptyMessage(1);
				break;
			default:
				UI_Handler.sendEmptyMessage(2);
				break;
			}	
		}

		@Override

		public void on_video(int res) {
			UI_Handler.sendEmptyMessage(11);
		}

		@Override
		public void on_record(int res) {
			// res of 1 or more means recording started; 0 or negative means it stopped.
			if(res>=1){
				UI_Handler.sendEmptyMessage(6);
			}else{
				UI_Handler.sendEmptyMessage(7);
			}

		}
		/**
		 * Resets the clock; the first tick fires immediately and shows 00:01, and after 59 more
		 * ticks sec wraps to 0 and min becomes 1, giving 01:00.
		 */
		private void StartTimerTask(){
			sec=0;
			min=0;
			secText=null;
			minText=null;
			timer = new Timer();
			timer.schedule(new TimerTask() {            
				@Override
				public void run() {
					sec++;
					if(sec==60){
						sec=0;
						min++;
						// Recording is stopped once the clock reaches 60 minutes.
						if(min==60){
							camera_mgr.stopRecord();
						}
					}
					if(min < 10){
						minText = "0" + min;
					}else {
						minText = ""+min;
					}
					if(sec < 10){
						secText = "0"+sec;
					}else{
						secText = ""+sec;
					}
					// The tick runs on the Timer thread, so the text is applied through the
					// handler on the main thread.
					Message message=new Message();  
					message.what = TIME_UPDATE; 
					UI_Handler.sendMessage(message);  
				}
			}, 0, 1000);
		}

		private void StopTimerTask() {
			// A recording that failed to start never created the timer.
			if(timer != null){
				timer.cancel();
			}
		}
		@Override
		protected void onPause() {
			super.onPause();
			// The surface is detached while the screen is not visible, and any recording is ended
			// with the clock and button reset.
			camera_mgr.set_video_view(null);
			if(camera_mgr.record_status()){
				camera_mgr.stopRecord();
				StopTimerTask();
				record_time.setVisibility(View.GONE);
				record_time.setText("00:00");
				record.setImageResource(R.drawable.record_off);
			}

		}



		@Override
		protected void onDestroy() {
			System.out.println("--------LiveActivity onDestroy--------");
			// Clears the callbacks first so no message reaches a finished activity.
			camera_mgr.set_live_listener(null);
			camera_mgr.setContext(null);
			// The manager's 3D flag would otherwise carry into the next screen, so it is reset
			// here.
			if(camera_mgr.get3dDisplay()){
				camera_mgr.set3dDisplay(false);
				live3d.setImageResource(R.drawable.d3_off);
				video_view.getLayoutParams().width = X;
				video_view_r.setVisibility(View.GONE);
				camera_mgr.set_3dview(video_view, null);
			}

			if(isconnect){
				isconnect = false;
				this.unregisterReceiver(wifistatereceiver);
				wifi.setImageLevel(0);
			}

			super.onDestroy();
		}

	}
