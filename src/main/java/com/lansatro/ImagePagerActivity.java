/*
 * Shows the scanned photos and videos of ScanAdapter.picList in a swipeable full-screen pager,
 * where tapping a photo toggles the top and bottom bars, the video icon opens a player, and the
 * bar buttons delete or share the current entry. The page-change listener keeps currentposition
 * and videoabspath in step with the visible page, and the delete, share and play handlers all read
 * those two fields. mScanImageList is the same list object as ScanAdapter.picList, so a deletion
 * here also removes the entry from that shared list. After each deletion the adapter is rebuilt,
 * and the scroll-tracking flag is re-armed whenever the pager lands on its first page.
 */
package com.lansatro;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImagePagerActivity extends BaseActivity {


	public static final String EXTRA_IMAGE_INDEX = "image_index"; // 图片位置Extra key
	public static final String VIDEO_OR_PHOTO = "modechose"; //true video and false photo
	private List<ScanImage> mScanImageList = new ArrayList<ScanImage>();
	private ViewPager mPager;
	private ImagePagerAdapter mAdapter;
	private LayoutInflater inflater;
	private HackyHolder holder;
	private View hackyview = null;
	private View mTopView;
	private View mBottomView;
	private ImageView hackdelete;
	private boolean firstScrolled;
	private int currentposition;
	private String videoPath;
	private Intent intent;
	private String videoabspath;
	private boolean modechose;
	private List<ShareItem> mListData;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_detail_pager);

		mTopView = findViewById(R.id.hackytitle);
		mBottomView = findViewById(R.id.hackybottom);
		mPager = (ViewPager) findViewById(R.id.pager);
	    hackdelete=(ImageView)findViewById(R.id.hackdelete);
		findHackyView();
		// This assigns a reference and does not copy, so both names point to one list.
		mScanImageList = ScanAdapter.picList;
		// This arms onPageScrolled to record the starting page on its first callback.
		firstScrolled = true;
		mAdapter = new ImagePagerAdapter(mScanImageList);
		mPager.setAdapter(mAdapter);
		mPager.setOnPageChangeListener(pageChangListener);
	    hackdelete.setOnClickListener(new DelectListener());
		// A missing extra means video mode, which is the default of true.
		modechose = getIntent().getBooleanExtra(VIDEO_OR_PHOTO, true);
		
		int pagerPosition = getIntent().getIntExtra(EXTRA_IMAGE_INDEX, 0);
		mPager.setCurrentItem(pagerPosition);
		// In video mode, videoabspath is seeded from the entry at currentposition so that play and
		// share have a path before any page event arrives.
		if(modechose){
			videoabspath = mScanImageList.get(currentposition).getVideoPath();
		}
	}
	
	private DialogInterface.OnClickListener deletelistener=new DialogInterface.OnClickListener(){

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// With one entry left the only valid index is 0, whatever currentposition held.
			if(mScanImageList.size()==1){
				currentposition=0;
			}
			 // Both the photo file and the video file of the entry are deleted from disk, each one
			 // only when its path is set and the file exists.
			 ScanImage scanimg=mScanImageList.get(currentposition);
			if(scanimg.getPhotoPath()!=null){
			File filep=new File(scanimg.getPhotoPath());
			if(filep.exists()){
				filep.delete();	
				}
			}
				if(scanimg.getVideoPath()!=null){
				File filev=new File(scanimg.getVideoPath());
				if(filev.exists()){
					filev.delete();			
				}
				}
			mScanImageList.remove(currentposition);
			// Deleting the last remaining entry closes the viewer.
			if(mScanImageList.size()==0){
				ImagePagerActivity.this.finish();				
			}else{
			
			// A new adapter over the shortened list makes the pager rebuild its pages from
			// scratch.
			mAdapter = new ImagePagerAdapter(mScanImageList);
			mPager.setAdapter(mAdapter);
			// setAdapter shows page 0, so the scroll flag is re-armed to record that page on the
			// next scroll callback, and no explicit move is made.
			if(currentposition==0||mScanImageList.size()==1){
				firstScrolled = true;
				mPager.setOnPageChangeListener(pageChangListener);
				return;
			}			
			// The same index now holds the entry that followed the deleted one, so deleting index
			// 2 of 5 shows what was index 3.
			mPager.setCurrentItem(currentposition);
			
			}
		}	
	};
	
	class DelectListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			 AlertDialog.Builder builderdel=new AlertDialog.Builder(ImagePagerActivity.this);
				// Only the dialog title depends on the mode.
				if(modechose){
					builderdel.setTitle("Are you sure to delete this video?");
				}else{
					builderdel.setTitle("Are you sure to delete this picture?");
				}
				// The button labelled "Yes" is bound to deletion, and "No" has no listener, so it
				// only closes the dialog.
				builderdel.setNegativeButton("Yes", deletelistener);
				builderdel.setPositiveButton("No", null);
				builderdel.create().show();
			
		}
			
	}
	
	private ViewPager.OnPageChangeListener pageChangListener=new ViewPager.OnPageChangeListener(){

		@Override
		public void onPageScrollStateChanged(int state) {}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			// Only the first scroll callback after arming is used, and later scroll events leave
			// the state to onPageSelected.
			if(firstScrolled){
				firstScrolled = false;
				currentposition=position;
				videoabspath = mScanImageList.get(position).getVideoPath();
				System.out.println("onPageScrolled() = "+ position);
			}
		}

		@Override
		public void onPageSelected(int position) {
			currentposition=position;
			videoabspath = mScanImageList.get(position).getVideoPath();
			if(videoabspath != null){
				// holder refers to the page most recently built by instantiateItem.
				holder.videoicon.setOnClickListener(videoClickListener);
			}
			System.out.println("onPageSelected() = "+ position);
		}
		
	};
	
	public void onHackyClick(View view) {		
		switch(view.getId()) {
		case R.id.hackyback:
			ImagePagerActivity.this.finish();
			break;
	 
			
		case R.id.systemshared:
			String sharedpath;
		// Video mode shares the tracked video path, and photo mode shares the photo path of the
		// entry at currentposition.
		if(modechose){
			sharedpath=videoabspath;			
		}else{
			sharedpath=mScanImageList.get(currentposition).getPhotoPath();
			Log.e("djs", "sharedpath :"+sharedpath);	
		}	
			shareMsg(ImagePagerActivity.this,null, null, null, sharedpath);
		  break;	
		}
	}

	
	/**
	 * Holds the two child views of one inflated page.
	 */
	private class HackyHolder{
		public PhotoView photoview;
		public ImageView videoicon;
	}

	/**
	 * Each call inflates a fresh page view and replaces both hackyview and holder, so they always
	 * describe the last page built.
	 */
	private void findHackyView(){
		holder = new HackyHolder();
		inflater = LayoutInflater.from(this);
		hackyview = inflater.inflate(R.layout.image_detail_hackypagerview, null);
		holder.photoview = (PhotoView) hackyview.findViewById(R.id.photoview);
		holder.videoicon = (ImageView) hackyview.findViewById(R.id.hackyvideoicon);
		hackyview.setTag(holder);
	}
	
	private class ImagePagerAdapter extends PagerAdapter {

		public List<ScanImage> fileList = new ArrayList<ScanImage>();
		
		public ImagePagerAdapter(List<ScanImage> mScanImageList) {
			fileList = mScanImageList;
		}

		@Override
		public int getCount() {
			// A null list yields no pages.
			return fileList == null ? 0 : fileList.size();
		}
		
		@Override
		public View instantiateItem(ViewGroup container, int position) {
			// A new view is inflated for every page, because one view can sit in only one
			// container.
			findHackyView();
			ScanImage image = fileList.get(position);
			String photopath = image.getPhotoPath(); 
			String videopath = image.getVideoPath();
			// An entry without a photo path leaves the image empty.
			if(photopath!=null){
			   Uri uri = Uri.parse(photopath);
		       holder.photoview.setImageURI(uri); //加载图片
			}
			// The play icon is shown only for entries that carry a video.
			if(videopath == null){
				holder.videoicon.setVisibility(View.GONE);
			}else{
				holder.videoicon.setVisibility(View.VISIBLE);			
				holder.videoicon.setOnClickListener(videoClickListener);
			}
			holder.photoview.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
				@Override
				public void onPhotoTap(View view, float x, float y) {
					showOrHide();
				}
			});
			System.out.println("viewadapter: instantiateItem("+ position + ")");
			container.addView(hackyview);
			// The page view itself is returned as the key, which isViewFromObject relies on.
			return hackyview;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			System.out.println("viewadapter: destroyItem("+ position + ")");
			// The key is the page view, so it is removed directly.
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Keys are the page views themselves, so identity comparison is enough.
			return view == object;
		}
	}
	
	//start3d video view
		private View.OnClickListener videoClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		
				// With d3switch on, the player is chosen by extension: .avi opens VrAvtivity, .mp4,
				// .3gp and .mov open MyVideoPlayer3d.
				if(MyApplication.d3switch){				
					 if(videoabspath.endsWith(".avi")){
						 intent=new Intent(ImagePagerActivity.this,VrAvtivity.class); 
					 }else if(videoabspath.endsWith(".mp4")){
						 intent=new Intent(ImagePagerActivity.this, MyVideoPlayer3d.class);  
					 }else if(videoabspath.endsWith(".3gp") || videoabspath.endsWith(".mov")){
						 intent=new Intent(ImagePagerActivity.this, MyVideoPlayer3d.class);  
					 }					 
				   }else{  //normal video view
					 intent=new Intent(ImagePagerActivity.this,MyVideoPlayer.class);				
				     }
	
				// The chosen player receives the path under the "play" key.
				intent.putExtra("play", videoabspath);
				startActivity(intent);			
			}
		};
	// end 3d video view

	private void showOrHide() {
		// The visibility of the top bar decides the direction, and the bottom bar follows it.
		if (mTopView.getVisibility() == View.VISIBLE) {
			// clearAnimation cancels any running animation so that the two animations do not
			// overlap.
			mTopView.clearAnimation();
			Animation animation = AnimationUtils.loadAnimation(ImagePagerActivity.this, R.anim.option_leave_from_top);
			animation.setAnimationListener(new AnimationImp() {
				@Override
				public void onAnimationEnd(Animation animation) {
					super.onAnimationEnd(animation);
					// The bar is hidden only after the exit animation ends, so the animation stays
					// visible.
					mTopView.setVisibility(View.GONE);
				}
			});
			mTopView.startAnimation(animation);
			mBottomView.clearAnimation();
			Animation animation1 = AnimationUtils.loadAnimation(ImagePagerActivity.this, R.anim.option_leave_from_bottom);
			animation1.setAnimationListener(new AnimationImp() {
				@Override
				public void onAnimationEnd(Animation animation) {
					super.onAnimationEnd(animation);
					mBottomView.setVisibility(View.GONE);				}
			});
			mBottomView.startAnimation(animation1);
		} else {
			// The bars are made visible before their entry animations start, otherwise nothing
			// would be drawn.
			mTopView.setVisibility(View.VISIBLE);
			mTopView.clearAnimation();
			Animation animation = AnimationUtils.loadAnimation(ImagePagerActivity.this, R.anim.option_entry_from_top);
			mTopView.startAnimation(animation);
			mBottomView.setVisibility(View.VISIBLE);
			mBottomView.clearAnimation();
			Animation animation1 = AnimationUtils.loadAnimation(ImagePagerActivity.this, R.anim.option_entry_from_bottom);
			mBottomView.startAnimation(animation1);
		}
	}

	/**
	 * Empty callbacks let the anonymous subclasses override only onAnimationEnd.
	 */
	private class AnimationImp implements Animation.AnimationListener {

		@Override
		public void onAnimationEnd(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

	}
	

	
	/**
	 * Groups a title with an activity name and a package name.
	 */
	private class ShareItem {

		String title;
		String activityName;
		String packageName;

		public ShareItem(String t, String aN, String pN) {
			title = t;
			activityName = aN;
			packageName = pN;
		}
	
	}
	public static void shareMsg(Context context, String activityTitle, String msgTitle, String msgText, String filePath) {
        Intent intent = new Intent(Intent.ACTION_SEND);
    	// The extension is the text after the last dot, so "/a/b.jpg" gives "jpg", and a path
    	// without a dot gives the whole string, since lastIndexOf returns -1. filePath must be
    	// non-null, because this runs first.
    	String lastname = filePath.substring(filePath.lastIndexOf(".")+1); 
    	
        File f = new File(filePath);
        // The file is attached only when it exists and is a regular file, and extensions other
        // than jpg, png, mp4, avi and 3gp leave the type unset.
        if(f != null && f.exists() && f.isFile()){
            if("jpg".equals(lastname) || "png".equals(lastname)){
            	 intent.setType("image/*"); // 分享发送的数据类型 
            }else if ("mp4".equals(lastname) || "avi".equals(lastname) || "3gp".equals(lastname)){
            	intent.setType("video/*"); // 分享发送的数据类型 
            }
            Uri u = Uri.fromFile(f);
            intent.putExtra(Intent.EXTRA_STREAM, u);
        }

        intent.putExtra(Intent.EXTRA_SUBJECT, msgTitle);
        intent.putExtra(Intent.EXTRA_TEXT, msgText);        
        // FLAG_ACTIVITY_NEW_TASK lets the chooser start from a Context that is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
        // A null activityTitle gives the chooser no title.
        context.startActivity(Intent.createChooser(intent, activityTitle));
    }

}
