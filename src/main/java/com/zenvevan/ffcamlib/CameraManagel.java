package com.zenvevan.ffcamlib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.lansatro.FileManageSys;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The Wi-Fi camera. A thread connects to it over TCP and tries again every second while none
 * answers. The camera first sends one byte, its kind (1: the app turns the picture itself), then
 * frames, each a 4-byte big-endian length and that many bytes of one JPEG picture. Each frame is
 * kept as the last frame, drawn into the live views and, while recording, added to the recording,
 * a Motion-JPEG AVI. A parameter goes to the camera as one char, its text and '\n'.
 */
public class CameraManagel {

	public interface new_live_ui_listerner {
		void on_connect(int s);
		void on_video(int res);
		void on_record(int res);
	}

	public volatile boolean connect_status;
	private volatile new_live_ui_listerner listener;
	private volatile Context context;
	private volatile SurfaceView video_view, video_view_r;
	private volatile boolean d3, turned;
	private volatile byte[] last_jpeg;
	private volatile Bitmap last_frame;
	private volatile OutputStream out;
	private int kind;

	private RandomAccessFile avi;
	private String record_name;
	private ByteArrayOutputStream index = new ByteArrayOutputStream();
	private int frames, movi_size, width, height;
	private long record_start;

	public void connect(final String host, final int port) {
		new Thread() {
			public void run() {
				while(true){
					try {
						Socket socket = new Socket(host, port);
						try {
							DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
							kind = in.read();
							out = socket.getOutputStream();
							connect_status = true;
							new_live_ui_listerner l = listener;
							if(l != null) l.on_connect(1);
							for(boolean first = true; ; first = false){
								byte[] jpeg = new byte[in.readInt()];
								in.readFully(jpeg);
								on_frame(jpeg);
								l = listener;
								if(first && l != null) l.on_video(1);
							}
						} finally {
							socket.close();
						}
					} catch (IOException e) {
						if(connect_status){
							connect_status = false;
							new_live_ui_listerner l = listener;
							if(l != null) l.on_connect(0);
						}
					}
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}.start();
	}

	private void on_frame(byte[] jpeg) {
		last_frame = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		last_jpeg = jpeg;
		show_last_view();
		record_frame(jpeg);
	}

	public void set_live_listener(new_live_ui_listerner listener) {
		this.listener = listener;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void set_video_view(SurfaceView view) {
		video_view = view;
	}

	public void set_3dview(SurfaceView left, SurfaceView right) {
		video_view = left;
		video_view_r = right;
	}

	public void set3dDisplay(boolean d3) {
		this.d3 = d3;
	}

	public boolean get3dDisplay() {
		return d3;
	}

	public int IsMjxPre() {
		return kind;
	}

	public void turnDisplay() {
		turned = !turned;
		show_last_view();
	}

	public void setParameter(final String text, final char c) {
		new Thread() {
			public void run() {
				try {
					out.write((c + text + "\n").getBytes());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/** Draws the last frame into the live view, and in 3D into the right view too. */
	public void show_last_view() {
		if(video_view == null) return;
		draw(video_view);
		if(d3) draw(video_view_r);
	}

	private void draw(SurfaceView view) {
		Bitmap frame = last_frame;
		if(view == null || frame == null) return;
		SurfaceHolder holder = view.getHolder();
		Canvas canvas = holder.lockCanvas();
		if(canvas == null) return;
		if(turned) canvas.rotate(180, canvas.getWidth() / 2f, canvas.getHeight() / 2f);
		canvas.drawBitmap(frame, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
		holder.unlockCanvasAndPost(canvas);
	}

	private static String name() {
		return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
	}

	private void save(String path, byte[] data) throws IOException {
		FileOutputStream file = new FileOutputStream(path);
		try {
			file.write(data);
		} finally {
			file.close();
		}
		scan(path);
	}

	private void scan(String path) {
		Context c = context;
		if(c != null) MediaScannerConnection.scanFile(c, new String[]{path}, null, null);
	}

	/** Saves the last frame, as the camera sent it, as a new .jpg in the snapshot folder. */
	public void snapshot() {
		byte[] jpeg = last_jpeg;
		if(jpeg == null) return;
		try {
			save(FileManageSys.get_snapshot_path() + "/" + name() + ".jpg", jpeg);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public synchronized boolean record_status() {
		return avi != null;
	}

	/** Starts NAME.avi in the record folder; its first frame is also saved as NAME.jpg. */
	public synchronized void startRecord() {
		if(avi != null) return;
		record_name = FileManageSys.get_record_path() + "/" + name();
		try {
			avi = new RandomAccessFile(record_name + ".avi", "rw");
			avi.setLength(0);
			frames = 0;
			movi_size = 4;
			index.reset();
			record_start = System.currentTimeMillis();
			write_header(0);
		} catch (IOException e) {
			e.printStackTrace();
			avi = null;
		}
		report_record(avi == null ? -1 : 1);
	}

	private synchronized void record_frame(byte[] jpeg) {
		if(avi == null) return;
		try {
			if(frames == 0){
				Bitmap frame = last_frame;
				width = frame == null ? 0 : frame.getWidth();
				height = frame == null ? 0 : frame.getHeight();
				save(record_name + ".jpg", jpeg);
			}
			avi.write(chunk("00dc", jpeg.length));
			avi.write(jpeg);
			if((jpeg.length & 1) == 1) avi.write(0);
			index.write(ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
					.put("00dc".getBytes()).putInt(0x10).putInt(movi_size).putInt(jpeg.length).array());
			movi_size += 8 + jpeg.length + (jpeg.length & 1);
			frames++;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Completes the recording: the index, then the header with the frame count and rate. */
	public synchronized void stopRecord() {
		if(avi == null) return;
		try {
			avi.write(chunk("idx1", index.size()));
			avi.write(index.toByteArray());
			write_header((int) ((System.currentTimeMillis() - record_start) * 1000 / Math.max(frames, 1)));
			avi.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		avi = null;
		scan(record_name + ".avi");
		report_record(0);
	}

	private void report_record(int res) {
		new_live_ui_listerner l = listener;
		if(l != null) l.on_record(res);
	}

	private static byte[] chunk(String id, int size) {
		return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).put(id.getBytes()).putInt(size).array();
	}

	/** The 224 bytes before the frames: RIFF, hdrl (avih, strl with strh and strf) and the movi list's head. */
	private void write_header(int frameus) throws IOException {
		ByteBuffer b = ByteBuffer.allocate(224).order(ByteOrder.LITTLE_ENDIAN);
		b.put(chunk("RIFF", (int) Math.max(avi.length(), 224) - 8)).put("AVI ".getBytes());
		b.put(chunk("LIST", 192)).put("hdrl".getBytes()).put(chunk("avih", 56));
		b.putInt(frameus).putInt(0).putInt(0).putInt(0x10).putInt(frames).putInt(0).putInt(1).putInt(0)
				.putInt(width).putInt(height).putLong(0).putLong(0);
		b.put(chunk("LIST", 116)).put("strl".getBytes()).put(chunk("strh", 56)).put("vidsMJPG".getBytes());
		b.putInt(0).putInt(0).putInt(0).putInt(frameus).putInt(1000000).putInt(0).putInt(frames).putInt(0)
				.putInt(-1).putInt(0).putShort((short) 0).putShort((short) 0).putShort((short) width).putShort((short) height);
		b.put(chunk("strf", 40)).putInt(40).putInt(width).putInt(height).putShort((short) 1).putShort((short) 24)
				.put("MJPG".getBytes()).putInt(width * height * 3).putLong(0).putLong(0);
		b.put(chunk("LIST", movi_size)).put("movi".getBytes());
		// At the start this leaves the file pointer at the end, where the frames go; at the stop the file closes next.
		avi.seek(0);
		avi.write(b.array());
	}
}
