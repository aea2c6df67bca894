/*
 * Re-encodes an image file as a JPEG at quality 80 into a hidden temp directory on external
 * storage. The image can be downsampled according to sampleLevel. The original EXIF orientation
 * tag is copied onto the new file. compressImage returns the new path, or null on failure.
 */
package com.evlalix.sync.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageCompressor {

	private final static String logTag = "b";

	/**
	 * Level 0 decodes at full size, 1 at half size and 2 at quarter size; any other value decodes
	 * at full size.
	 */
	private int sampleLevel;

	private static String tempDirectory = Environment
			.getExternalStorageDirectory().getAbsolutePath() + "/.safesync4tmp/";

	public ImageCompressor(int sampleLevel) {
		this.sampleLevel = sampleLevel;
	}

	private void saveJpeg(Bitmap bmp, String path) throws IOException {
		if (bmp == null) {
			throw new IOException("image can't be decoded");
		}

		FileOutputStream out = null;
		try {
			out = new FileOutputStream(path);
			bmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
			out.flush();
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}

	/**
	 * inSampleSize divides each dimension, so a 4000x3000 image at level 2 decodes to 1000x750.
	 */
	private Bitmap decodeSampled(String path) {
		Bitmap bitmap = null;
		int sampleSize = 1;
		switch (sampleLevel) {
		case 0:
			sampleSize = 1;
			break;
		case 1:
			sampleSize = 2;
			break;
		case 2:
			sampleSize = 4;
			break;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		// decodeFile returns null for an undecodable file; saveJpeg then throws, and compressImage
		// returns null.
		bitmap = BitmapFactory.decodeFile(path, options);
		return bitmap;
	}

	public String compressImage(String imagePath) {
		File originFile = new File(imagePath);
		Bitmap bmp = null;

		if (originFile.exists()) {
			// only need file name, do not need temp directory name
			String fileName = originFile.getName();
			new File(tempDirectory).mkdirs();
			// Keeps the original file name, so two files with the same name from different folders
			// overwrite each other's temp copy.
			String tempFile = tempDirectory + fileName;
			Log.d(logTag, "tempFile = " + tempFile);
			ExifInterface exif = null;
			// -1 means no orientation was read. The decoded bitmap carries no EXIF, so the tag
			// read here is written back after saving, keeping the image's rotation.
			int orientation = -1;
			try {
				exif = new ExifInterface(imagePath);
				orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
			} catch (Exception e) {
				Log.e(logTag, e.toString());
			}

			try {
				bmp = decodeSampled(imagePath);
				saveJpeg(bmp, tempFile);
			} catch (Exception e) {
				Log.d(logTag, "compress error = " + e.toString());
				return null;
			}

			try {
				exif = new ExifInterface(tempFile);
				if (orientation != -1) {
					exif.setAttribute(ExifInterface.TAG_ORIENTATION, (orientation + ""));
					exif.saveAttributes();
				}
			} catch (Exception e) {
				Log.e(logTag, e.toString());
			}
			return tempFile;
		}
		return null;
	}
}
