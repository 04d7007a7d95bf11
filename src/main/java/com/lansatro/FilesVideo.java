/*
 * Shows the video files of the record folder in a grid, newest first, each paired with a
 * thumbnail, the .jpg of the same base name. The user can open a video, or select several and
 * delete them, and can toggle a 3D flag. AsyncLoadedVideoImage scans and sorts the folder off the
 * UI thread and passes each video through publishProgress to scanadapter. A grid click opens
 * ImagePagerActivity in video mode, or, in selection mode, toggles the entry in selectFileLs.
 * Confirmed deletion drops the ticked entries from the adapter and deletes both their video and
 * thumbnail files. D3Listener flips the shared MyApplication.d3switch.
 */
package com.lansatro;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class FilesVideo extends BaseActivity {
	private GridView grid;
	public ScanAdapter scanadapter;
	private boolean isSelect = false;
	private ImageView fileback;
	private Button delete;
	private Button select;
	private Button video3d;
	/**
	 * Never changed in this class, so the pager is always opened in video mode.
	 */
	private boolean scanvideois = true;
	/**
	 * Entries ticked in selection mode. deletelistener reads this list before cancelSelect empties
	 * it.
	 */
	private List<ScanImage> selectFileLs = new ArrayList<ScanImage>();
	private List<ScanImage> photolist = new ArrayList<ScanImage>();
	private List<String> videolist = new ArrayList<String>();
	private List<String> count = new ArrayList<String>();
	public static String viding;
	RelativeLayout layout;

	/**
	 * Kept so an earlier "Select Video" toast can be cancelled before the next one shows.
	 */
	Toast toast;
	/**
	 * Record folder. The loader lists it, and thumbnails are looked for in this same folder.
	 */
	String videopath = FileManageSys.get_record_path();
    private String photopath = FileManageSys.get_snapshot_path();
	public static String cur_file;
	public static SharedPreferences info3dswitch;
	/**
	 * Runs when the dialog's "Yes" button is pressed. Both folders are created first if absent.
	 * After the adapter has dropped the selected entries, each entry's thumbnail and video file is
	 * deleted, but only if its path is non-null and the file exists.
	 */
	private DialogInterface.OnClickListener deletelistener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			File photofolder = new File(photopath); 
			File videofolder = new File(videopath);
			if(!photofolder.exists()){
				photofolder.mkdirs();
			}
			if(!videofolder.exists()){
				videofolder.mkdirs();
			}
			scanadapter.deleteFiles(selectFileLs);
			for(ScanImage loadimg : selectFileLs){
				if(loadimg.getPhotoPath() != null){
					File filep = new File(loadimg.getPhotoPath());
					if(filep.exists())
						filep.delete();
				}
				if(loadimg.getVideoPath() != null){
					File filev = new File(loadimg.getVideoPath());
					if(filev.exists())
						filev.delete();
				}
			}
			// Must follow the loop, since cancelSelect clears the list the loop walks.
			cancelSelect();
			// Both buttons go back to their off look; when the list is empty they are also disabled.
			select.setBackgroundResource(R.drawable.select);
			delete.setBackgroundResource(R.drawable.delete_off);
			// With nothing left in the grid, neither selecting nor deleting has anything to act
			// on.
			if(scanadapter.getCount() == 0){
				select.setEnabled(false);
				delete.setEnabled(false);
			}
		}
	};
	
	/**
	 * Adds a "NO" button with an empty handler, so a press only dismisses. Returns the builder for
	 * chaining.
	 */
	private AlertDialog.Builder setNegativeButton(AlertDialog.Builder builder){
		return builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record_files);
		fileback = (ImageView) findViewById(R.id.record_back_btn);
		video3d = (Button) findViewById(R.id.video3d_btn);
		delete = (Button) findViewById(R.id.mdelete_btn);
		select = (Button) findViewById(R.id.mselect_btn);
		grid = (GridView) findViewById(R.id.record_files_grid_view);
		
		fileback.setOnClickListener(new BackListener());
		video3d.setOnClickListener(new D3Listener());
		delete.setOnClickListener(new DeleteListener());
		select.setOnClickListener(new SelectListener());
		// The 3D button starts in its pressed look when the static flag is already on.
		if(MyApplication.d3switch == true)
        {
        	video3d.setBackgroundResource(R.drawable.video3d_press);
        }
		scanadapter = new ScanAdapter(this);
		// The loader fills the adapter on the UI thread as videos are found, so the grid can be
		// bound to the empty adapter straight away.
		new AsyncLoadedVideoImage().execute();
		grid.setAdapter(scanadapter);
		grid.setOnItemClickListener(new ItemClickListener());
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// Redraws the grid from the adapter's current contents on each return to the front.
		scanadapter.notifyDataSetChanged();
	}

	// Leave selection mode and clear the current selection
	private void cancelSelect(){
		isSelect = false;
		delete.setEnabled(false);
		scanadapter.clear();
		selectFileLs.clear();
	}
	
	/**
	 * Asks the system media scanner to index one path; nothing is done when the scan completes.
	 */
	private void updateGallery(String filename){
		MediaScannerConnection.scanFile(this, new String[]{filename}, null,  
                new MediaScannerConnection.OnScanCompletedListener() {
          public void onScanCompleted(String path, Uri uri) {  
          }  
        });  
	}
	
	
	class ItemClickListener implements AdapterView.OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if(isSelect){
				// The tapped view's tag is its ScanAdapter.ScanHolder, whose selecticon shows or
				// hides the tick.
				ScanAdapter.ScanHolder holder = (ScanAdapter.ScanHolder) view.getTag();
				ScanImage currentfile = scanadapter.getItem(position);
				// A tap on a ticked item unticks it. The position goes to the adapter as a string,
				// so 5 becomes "5".
				if(selectFileLs.contains(currentfile)){
					holder.selecticon.setVisibility(View.INVISIBLE);
					scanadapter.delNumber(position+"");
					selectFileLs.remove(currentfile);
				}else{
					holder.selecticon.setVisibility(View.VISIBLE);
					scanadapter.addNumber(position+"");
					selectFileLs.add(currentfile);
				}
				// Delete is enabled only while the selection is non-empty.
				if(selectFileLs.size() != 0){
					delete.setEnabled(true);
				}else{
					delete.setEnabled(false);
				}
			}else{
				Intent intent = new Intent(FilesVideo.this, ImagePagerActivity.class);
				intent.putExtra(ImagePagerActivity.EXTRA_IMAGE_INDEX, position);
				// scanvideois is true here, so the pager treats the index as a video.
				intent.putExtra(ImagePagerActivity.VIDEO_OR_PHOTO, scanvideois);							
				startActivity(intent);
			}
			
		}
		
	}
	
	class SelectListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			// One button toggles selection mode, and leaving the mode clears every tick.
			if(!isSelect){
				isSelect = true;
				delete.setBackgroundResource(R.drawable.delete_on);
				select.setBackgroundResource(R.drawable.select_on);
			}else{
				cancelSelect();
				delete.setBackgroundResource(R.drawable.delete_off);
				select.setBackgroundResource(R.drawable.select);
			}
		}
		
	}

	class BackListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			FilesVideo.this.finish();			
		}
    	
    }
	
	class D3Listener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			// Flips MyApplication.d3switch, a static flag that keeps its value while the process
			// lives, and swaps the button image to match.
			if(MyApplication.d3switch == false)
			{
				MyApplication.d3switch =true;
				video3d.setBackgroundResource(R.drawable.video3d_press);
			}
			else
			{
				MyApplication.d3switch =false;
				video3d.setBackgroundResource(R.drawable.video3d_off);
			}				
		}
    	
    }
	
	class DeleteListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			if(isSelect){
				if(selectFileLs.isEmpty()){
					// Cancelling the last toast first keeps repeated taps from stacking messages.
					if(toast == null) {
						toast = Toast.makeText(FilesVideo.this, "Select Video", Toast.LENGTH_SHORT);
						toast.show();
					} else {
						toast.cancel();
						toast = Toast.makeText(FilesVideo.this, "Select Video", Toast.LENGTH_SHORT);
						toast.show();
					}
				}else{
					AlertDialog.Builder builder = new AlertDialog.Builder(FilesVideo.this).setTitle("Are you sure to delete the selected file?");
					// "Yes" sits on the negative button and runs deletelistener. The positive "No"
					// button has no listener and only dismisses.
					builder.setNegativeButton("Yes", deletelistener);
					builder.setPositiveButton("No", null);
				 	builder.create().show();
				}
			}
		}
	}
	
	
	class AsyncLoadedVideoImage extends AsyncTask<Object, ScanImage, Boolean> {

		@Override
		protected Boolean doInBackground(Object... params) {
			System.out.println("doInBackground 1");
			boolean result = false;
			File videofolder = new File(videopath);
			if(!videofolder.exists()){
				System.out.println("videofolder.mkdirs(); 1");
				videofolder.mkdirs();
				System.out.println("videofolder.mkdirs(); 2");
			}
			

			File[] videofilesname = videofolder.listFiles();
			//Sort from new to old
			if(videofilesname != null){
				// Newest first by modification time. With f1 at 300 and f2 at 100, diff is -200,
				// so -1 is returned and f1 stays ahead. Returning only the sign avoids casting a
				// long to int.
				Arrays.sort(videofilesname, new Comparator<File>(){
			        public int compare(File f1, File f2)
			        {
			        	long diff = f2.lastModified() - f1.lastModified();
			            if(diff > 0)
			                return 1;
			            else if(diff == 0)
			                return 0;
			            else
			                return -1;
			        } 
		       });}else{
		    	   // listFiles yields null when the folder cannot be listed, and the task then
		    	   // reports no videos.
		    	   return false;
		       }
			
			
			for(int i = 0; i < videofilesname.length; i++){
				if(videofilesname[i].isFile()){
					File file = videofilesname[i];
					String filename = file.getName();
					// Four lowercase extensions count as video. The .jpg files in the folder serve
					// only as thumbnails, never as entries of their own.
					if(filename.endsWith(".mov") || filename.endsWith(".3gp") || filename.endsWith(".avi") || filename.endsWith(".mp4")){
						// Stays null when no matching thumbnail exists.
						String VideoPicPath = null;
						String fileVideoPath = file.getAbsolutePath();
						// The name ends in one of the extensions, so it has a dot and lastIndexOf
						// never returns -1. For example, "clip1.mp4" gives "clip1".
						String videonamepre = filename.substring(0, filename.lastIndexOf("."));
						// Look for a .jpg thumbnail with the same base name as the video
						for(int j = 0; j < videofilesname.length; j++){
							// Each video rescans the whole array for a .jpg with the same base
							// name, so n files cost n*n checks. The first match wins.
							String picturename = videofilesname[j].getName();
							if(picturename.endsWith(".jpg")){
								// A name ending in ".jpg" always has a dot. "clip1.jpg" gives
								// "clip1", which matches the video above.
								String picturenamepre = picturename.substring(0, picturename.lastIndexOf("."));
								if(videonamepre.equals(picturenamepre)){
									VideoPicPath = videofilesname[j].getAbsolutePath();
									break;
								}else{
									continue;
								}
							}else{
								continue;
							}
						}
						// Thumbnail path first, video path second.
						ScanImage loadImage = new ScanImage(VideoPicPath, fileVideoPath);
						
						// Passes the entry to onProgressUpdate on the UI thread, where the adapter
						// is changed.
						publishProgress(loadImage);
						result = true;
					}else{
						continue;
					}
				}
			}
			
			return result;
		}

		@Override
		public void onProgressUpdate(ScanImage... value){
			for(ScanImage loadImage : value){
				scanadapter.addFiles(loadImage);
			}
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// result is false when the folder could not be listed or held no video, and then
			// selecting is disabled.
			if(!result){
				Toast.makeText(FilesVideo.this, "No Video!", Toast.LENGTH_SHORT).show();
				select.setEnabled(false);
			}else{
				select.setEnabled(true);
			}
			// Attaches the adapter and click listener again once loading finishes.
			grid.setAdapter(scanadapter);
			grid.setOnItemClickListener(new ItemClickListener());
		}
	}
	

	protected void onPause() {
		super.onPause();
	}
}
