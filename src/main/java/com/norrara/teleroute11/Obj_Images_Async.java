package com.norrara.teleroute11;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.UUID;

/**
 * Stores pictures taken on a work order and sends the stored ones to the server. Each send runs
 * on a background thread, and its result comes back as a message so the next step runs on the
 * handler's thread.
 */
public class Obj_Images_Async extends Obj_Images {

	private Context appContext;
	
	/**
	 * Longest side, in pixels, of the scaled-down copy that is stored and sent.
	 */
	private static final int MAX_SIDE = 1024;
	
	/**
	 * The send thread never touches the database itself. It posts DELETE_IMAGE after an HTTP 200,
	 * and TRHandler deletes the row on the thread that built this object.
	 */
	private final TRHandler handler = new TRHandler(this);
	private static final int DELETE_IMAGE = 1;

	// Handler classes should be static or leaks might occur.
	private static class TRHandler extends Handler {
	    /**
	     * Held weakly so a queued message does not keep the object alive; if it has been
	     * collected, the message is dropped and the row is sent again later.
	     */
	    private final WeakReference<Obj_Images_Async> mImages; 

	    public TRHandler(Obj_Images_Async images) {
	      mImages = new WeakReference<Obj_Images_Async>(images);
	    }

	    @Override
	    public void handleMessage(Message msg) {
	    	Obj_Images_Async images = mImages.get();
	      if (images != null) {
	    	    switch (msg.what) {
		        case DELETE_IMAGE:
		        		images.imgDeleteLocalAsync();
		            break;
		        }
	      }
	    }
	}	
	
	public Obj_Images_Async(Context applicationContext) {
		super(applicationContext);
		appContext = applicationContext;
	}

	/**
	 * Writes a JPEG copy of the camera's picture, its longest side at most MAX_SIDE, to the file
	 * that getSaveableURI names. picUri may be a content:// or a file:// uri. On failure nothing
	 * is written; the row is then dropped unsent when its turn comes.
	 */
	public void resizeImage(Uri picUri) {
		try {
			// First pass reads only the size, to pick a power-of-two sample that keeps the
			// longest side at or above MAX_SIDE, e.g. 4000x3000 is decoded at 2000x1500.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			InputStream in = appContext.getContentResolver().openInputStream(picUri);
			if (in == null)
				return;
			BitmapFactory.decodeStream(in, null, options);
			in.close();
			
			int longest = Math.max(options.outWidth, options.outHeight);
			if (longest <= 0)				// not a picture
				return;
			int sample = 1;
			while (longest / (sample * 2) >= MAX_SIDE)
				sample *= 2;
			
			options = new BitmapFactory.Options();
			options.inSampleSize = sample;
			in = appContext.getContentResolver().openInputStream(picUri);
			if (in == null)
				return;
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
			in.close();
			if (bitmap == null)
				return;
			
			// Then scale exactly, e.g. 2000x1500 becomes 1024x768.
			longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
			if (longest > MAX_SIDE) {
				float scale = (float) MAX_SIDE / longest;
				Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
						Math.round(bitmap.getWidth() * scale),
						Math.round(bitmap.getHeight() * scale), true);
				if (scaled != bitmap)
					bitmap.recycle();
				bitmap = scaled;
			}
			
			OutputStream out = new FileOutputStream(copyFile(picUri));
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
			} finally {
				out.close();
				bitmap.recycle();
			}
		} catch (IOException e) {
			Log.e("TR", "Picture resize failed", e);
		}
	}
	
	// the text kept in uri for the copy resizeImage writes, e.g. file:///.../Pictures/TR_JPEG_20240131_101500.jpg
	public String getSaveableURI(Uri picUri) {
		return Uri.fromFile(copyFile(picUri)).toString();
	}
	
	// the copy sits beside the camera's picture in the app's external Pictures folder
	private File copyFile(Uri picUri) {
		File storageDir = appContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		return new File(storageDir, "TR_" + picUri.getLastPathSegment());
	}
	
	public void imgUniqueIdGenerate() {
		img_unique_id = UUID.randomUUID().toString();
	}
	
	/**
	 * Stores uri, img_unique_id and tme_in as a new row, then starts sending the stored pictures,
	 * oldest first.
	 */
	public void imgSaveAsync() {
		ContentValues values = new ContentValues();
		
		values.put("uri", uri);
		values.put("img_unique_id", img_unique_id);
		values.put("tme_in", tme_in);
		
		try {
			super.openDB();
		    db.insert("Images", null, values);
		} catch (SQLiteException e) {
			Log.e("TR", "SQL Error",e);
		}
		
		sendSavedImagesAsync();
	}

	// send the oldest stored picture up to the server, then come back for the next
	public void sendSavedImagesAsync() {
		// data_id stays 0 when the table is empty or the query fails, which ends the chain.
		loadNextImage();
		
		// Does the device have a connection allowed for pictures?
		Util_Lib tr_lib = new Util_Lib(appContext);
		if (data_id > 0 && tr_lib.isConnectedImages()) {
		    Runnable sendNext = new Runnable() {		// Asynchronous thread
				
				@Override
				public void run() {
					// Only a 200 (or a row whose file is gone) continues the chain; after a
					// failure the row stays for the next try.
					if (sendImage())
						handler.sendEmptyMessage(DELETE_IMAGE);
				}
			};
			
			Thread imgSenderThread = new Thread(sendNext);
			imgSenderThread.start();
		}
	}
	
	private void imgDeleteLocalAsync() {
		// Delete succeeded, send another picture (if one exists)
		if (deleteImage())
			sendSavedImagesAsync();
	}
	
}
