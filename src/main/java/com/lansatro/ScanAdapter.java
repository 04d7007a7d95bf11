/*
 * Backs a grid of ScanImage entries. Each cell inflates scan_item once and keeps its two
 * ImageViews in a ScanHolder tag, so recycled cells skip the lookups. It decodes the entry's photo
 * at reduced size and shows the select icon when the position's text is among the marked ones.
 * Each new adapter swaps picList for its own list, so anything added or deleted here is what
 * picList holds.
 */
package com.lansatro;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * The file grids' adapter: each entry's thumbnail, with the select icon on the marked positions.
 */
public class ScanAdapter extends BaseAdapter {

	/** The list the newest adapter shows; ImagePagerActivity pages through the same object. */
	public static List<ScanImage> picList;
	private List<ScanImage> files;
	/**
	 * Marks are positions, not entries, so deleteFiles leaves them pointing at whatever now sits
	 * at those positions; clear drops them all.
	 */
	private List<String> numbers = new ArrayList<String>();
	private Context context;

	public ScanAdapter(Context context) {
		this.context = context;
		// Both fields point at one new list.
		files = picList = new ArrayList<ScanImage>();
	}

	public static class ScanHolder {
		public ImageView thumbnail;
		public ImageView selecticon;
	}

	public void addFiles(ScanImage image) {
		files.add(image);
		notifyDataSetChanged();
	}

	public void deleteFiles(List<ScanImage> images) {
		files.removeAll(images);
		notifyDataSetChanged();
	}

	// A marked position is kept as its text, e.g. "3" for position 3.
	public void addNumber(String position) {
		numbers.add(position);
	}

	public void delNumber(String position) {
		// remove(Object) drops only the first equal string, so a position added twice stays marked
		// after one delete.
		numbers.remove(position);
	}

	public void clear() {
		numbers.clear();
		// Only clear redraws; addNumber and delNumber leave the grid as it is until the next
		// notify or scroll.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return files.size();
	}

	@Override
	public ScanImage getItem(int position) {
		return files.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ScanHolder holder;
		if(convertView == null){
			convertView = LayoutInflater.from(context).inflate(R.layout.scan_item, parent, false);
			holder = new ScanHolder();
			holder.thumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);
			holder.selecticon = (ImageView) convertView.findViewById(R.id.selecticon);
			convertView.setTag(holder);
		}else{
			holder = (ScanHolder) convertView.getTag();
		}
		String photo = files.get(position).getPhotoPath();
		BitmapFactory.Options options = new BitmapFactory.Options();
		// A sample size of 4 keeps every fourth pixel each way: an 800x600 photo becomes a 200x150
		// bitmap.
		options.inSampleSize = 4;
		// A video without a thumbnail has a null photo path, so its cell stays empty.
		holder.thumbnail.setImageBitmap(photo == null ? null : BitmapFactory.decodeFile(photo, options));
		// Appending "" turns the position into the same text form that addNumber stores.
		holder.selecticon.setVisibility(numbers.contains(position + "") ? View.VISIBLE : View.INVISIBLE);
		return convertView;
	}
}
