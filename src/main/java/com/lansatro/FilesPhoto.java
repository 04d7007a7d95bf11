/*
 * Shows the .jpg files of the snapshot folder in a grid, newest first, and lets the user open one
 * or select several and delete them from disk. onCreate wires the buttons and starts
 * AsyncLoadedPhotoImage. That task lists and sorts the folder on a background thread and hands
 * each photo to scanadapter through publishProgress. A grid click opens ImagePagerActivity at that
 * position, or, once the select button has turned on selection mode, ticks or unticks the item in
 * selectFileLs. The delete button asks for confirmation, and deletelistener then drops the ticked
 * entries from the adapter and their files from disk.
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

public class FilesPhoto extends BaseActivity {
	private GridView grid;
	public ScanAdapter scanadapter;
	/**
	 * True while selection mode is on. Item clicks then toggle ticks instead of opening the pager,
	 * and the delete button acts only in this mode.
	 */
	private boolean isSelect = false;
	private ImageView fileback;
	private Button delete;
	private Button select;
	private boolean scanvideois = true;
	public static boolean d3switch;
	/**
	 * Entries ticked in selection mode. deletelistener works from this list, and cancelSelect
	 * empties it.
	 */
	private List<ScanImage> selectFileLs = new ArrayList<ScanImage>();
	private List<ScanImage> photolist = new ArrayList<ScanImage>();
	private List<String> videolist = new ArrayList<String>();
	private List<String> count = new ArrayList<String>();
	public static String viding;
	RelativeLayout layout;

	/**
	 * Kept so the previous message can be cancelled before a new one is shown.
	 */
	Toast toast;
	/**
	 * Snapshot folder, read once when the activity object is built. Both the loader and
	 * deletelistener use it.
	 */
	private String photopath = FileManageSys.get_snapshot_path();
	public static String cur_file;
	public static SharedPreferences info3dswitch;
	/**
	 * Runs when the dialog's "Yes" button is pressed. The adapter drops the selected entries
	 * first. Then each entry's photo file and video file is deleted, but only if its path is
	 * non-null and the file exists. The boolean that delete returns is not checked.
	 */
	private DialogInterface.OnClickListener deletelistener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			File photofolder = new File(photopath); 
			if(!photofolder.exists()){
				photofolder.mkdirs();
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
			// Must come after the loop, because cancelSelect empties selectFileLs, which the loop
			// reads.
			cancelSelect();
			delete.setBackgroundResource(R.drawable.delete_off);
			select.setBackgroundResource(R.drawable.select);
			// Once the grid is empty there is nothing left to select, so the select button is
			// disabled.
			if(scanadapter.getCount() == 0){
				select.setEnabled(false);
			}
		}
	};
	
	/**
	 * Adds a "NO" button whose handler does nothing, so a press only dismisses the dialog. Returns
	 * the same builder so calls can be chained.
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
		setContentView(R.layout.activity_poto_files);
		fileback = (ImageView) findViewById(R.id.snapshot_back_btn);
		delete = (Button) findViewById(R.id.delete_btn);
		select = (Button) findViewById(R.id.select_btn);
		grid = (GridView) findViewById(R.id.snapshot_files_grid_view);
		
		fileback.setOnClickListener(new BackListener());
		delete.setOnClickListener(new DeleteListener());
		select.setOnClickListener(new SelectListener());
		
		// The adapter starts empty and the loader fills it on the UI thread as photos are found,
		// so the grid can be attached at once.
		scanadapter = new ScanAdapter(this);
		new AsyncLoadedPhotoImage().execute();
		grid.setAdapter(scanadapter);
		grid.setOnItemClickListener(new ItemClickListener());
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// Redraws the grid from whatever the adapter holds whenever the activity returns to the
		// front.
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
	 * Asks the system media scanner to index one file path; the completion callback does nothing.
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
				// The row view's tag holds its ScanAdapter.ScanHolder, whose selecticon shows the
				// tick.
				ScanAdapter.ScanHolder holder = (ScanAdapter.ScanHolder) view.getTag();
				ScanImage currentfile = scanadapter.getItem(position);
				// Toggle: a second tap on a ticked item unticks it. The position is passed to the
				// adapter as a string, so position 3 becomes "3".
				if(selectFileLs.contains(currentfile)){
					holder.selecticon.setVisibility(View.INVISIBLE);
					scanadapter.delNumber(position+"");
					selectFileLs.remove(currentfile);
				}else{
					holder.selecticon.setVisibility(View.VISIBLE);
					scanadapter.addNumber(position+"");
					selectFileLs.add(currentfile);
				}
				// Delete stays enabled only while at least one item is ticked.
				if(selectFileLs.size() != 0){
					delete.setEnabled(true);
				}else{
					delete.setEnabled(false);
				}
			}else{
				Intent intent = new Intent(FilesPhoto.this, ImagePagerActivity.class);
				intent.putExtra(ImagePagerActivity.EXTRA_IMAGE_INDEX, position);
				// false tells the pager that the index refers to a photo.
				intent.putExtra(ImagePagerActivity.VIDEO_OR_PHOTO, false);							
				startActivity(intent);
			}
			
		}
		
	}
	
	class SelectListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			// The same button enters and leaves selection mode, and leaving drops every tick.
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
			FilesPhoto.this.finish();			
		}
    	
    }
	
	
	class DeleteListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			if(isSelect){
				if(selectFileLs.isEmpty()){
					// Cancelling the last toast before showing a new one keeps repeated taps from
					// queueing messages.
					if(toast == null) {
						toast = Toast.makeText(FilesPhoto.this, "Select Video", Toast.LENGTH_SHORT);
						toast.show();
					} else {
						toast.cancel();
						toast = Toast.makeText(FilesPhoto.this, "Select Video", Toast.LENGTH_SHORT);
						toast.show();
					}
				}else{
					AlertDialog.Builder builder = new AlertDialog.Builder(FilesPhoto.this).setTitle("Are you sure to delete the selected file?");
					// The negative button carries the "Yes" label and runs deletelistener. The
					// positive "No" button has no listener, so it only dismisses.
					builder.setNegativeButton("Yes", deletelistener);
					builder.setPositiveButton("No", null);
				 	builder.create().show();
				}
			}
		}
	}
	
	
	class AsyncLoadedPhotoImage extends AsyncTask<Object, ScanImage, Boolean> {

		@Override
		protected Boolean doInBackground(Object... params) {
			boolean result = false;
			File photofolder = new File(photopath); 
			if(!photofolder.exists()){
				photofolder.mkdirs();
			}
			

			File[] photofilesname = photofolder.listFiles();
			//Sort from new to old
			if(photofilesname != null){
				// Orders files by modification time, newest first. With f1 at 100 and f2 at 200,
				// diff is 100, so 1 is returned and f2 sorts ahead. Returning only the sign avoids
				// casting a long difference to int.
				Arrays.sort(photofilesname, new Comparator<File>(){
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
		    	   // listFiles gives null when the path cannot be listed as a directory. The task
		    	   // then reports no photos.
		    	   return false;
		       }
			
			
			for(int i = 0; i < photofilesname.length; i++){
				if(photofilesname[i].isFile()){
					File file = photofilesname[i];
					// Only names ending in lowercase ".jpg" become entries; other files and
					// folders are skipped.
					String filename = file.getName();
					//load photo
					if(filename.endsWith(".jpg")){
						String filePhotoPath = file.getAbsolutePath() ;
						// A photo has no video, so the second path is null.
						ScanImage loadImage = new ScanImage(filePhotoPath, null);
						// Hands the entry to onProgressUpdate on the UI thread, the only place the
						// adapter is changed.
						publishProgress(loadImage);
						result = true;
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
			// result is false when the folder could not be listed or held no .jpg file. In that
			// case selecting is disabled.
			if(!result){
				Toast.makeText(FilesPhoto.this, "No Photo!", Toast.LENGTH_SHORT).show();
				select.setEnabled(false);
			}else{
				select.setEnabled(true);
			}
			// Attaches the adapter and click listener again once loading is done.
			grid.setAdapter(scanadapter);
			grid.setOnItemClickListener(new ItemClickListener());
		}
	}
	


	protected void onDestroy() {
		super.onDestroy();
		
	}

}
