/*
 * Static helpers that decode album files or raw bytes into bitmaps, then reshape and store them.
 * imageCorpResize chains the steps in a fixed order: imageRotaing makes the picture upright,
 * imageCorp takes the centred crop, and imageResize only ever scales that crop down. Each step
 * hands back its input untouched when it has nothing to do, so imageCorpResize compares references
 * before recycling. saveBitmap writes the JPEG that ImageSqlHelper.saveJpgToAblum then registers
 * with MediaStore.
 */
package org.lasque.tusdk.core.utils.image;
// Bitmap decoding, turning, cropping, scaling and saving.

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.lasque.tusdk.core.struct.TuSdkSize;
import org.lasque.tusdk.core.utils.FileHelper;
import org.lasque.tusdk.core.utils.TLog;
import org.lasque.tusdk.core.utils.sqllite.ImageSqlInfo;

/**
 * 图片帮助类
 */
public class BitmapHelper {
	/**
	 * 解码图片数据
	 *
	 * @param data    encoded image (JPEG, PNG...)
	 * @param mutable true for a bitmap that can be drawn on
	 * @return null when there is no data or it is no image
	 */
	public static Bitmap imageDecode(byte[] data, boolean mutable) {
		// An empty array is rejected before BitmapFactory is asked; bytes that are not an image
		// make decodeByteArray return null, which is passed through.
		if (data == null || data.length == 0) return null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Only a mutable bitmap can back a Canvas; an immutable one throws when a Canvas is made
		// on it.
		options.inMutable = mutable;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	/**
	 * 读取相册图片, decoded at the smallest power-of-two reduction whose shorter side still
	 * reaches {@code minSide}
	 *
	 * @param info    the album entry (its {@code path} is read)
	 * @param minSide wanted shorter side in pixels; 0 or less for full size
	 * @param mutable true for a bitmap that can be drawn on
	 */
	public static Bitmap getBitmap(ImageSqlInfo info, int minSide, boolean mutable) {
		if (info == null || info.path == null) return null;
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		// The first pass reads only the header into outWidth and outHeight, so no pixels are
		// allocated.
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(info.path, bounds);
		// A missing or unreadable file leaves no positive size, so it ends here without a second
		// decode.
		if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;

		// The sample doubles while halving again still keeps the shorter side at or above minSide:
		// for 4000×3000 and minSide 700, 3000/2=1500 and 3000/4=750 pass but 3000/8=375 fails, so
		// sample is 4 and the decode is about 1000×750.
		int sample = 1;
		int shorter = Math.min(bounds.outWidth, bounds.outHeight);
		while (minSide > 0 && shorter / (sample * 2) >= minSide) sample *= 2;

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		options.inMutable = mutable;
		return BitmapFactory.decodeFile(info.path, options);
	}

	/**
	 * 按比例居中裁剪
	 *
	 * @param image the source (kept)
	 * @param ratio width / height of the result; 0 or less gives the source back
	 */
	public static Bitmap imageCorp(Bitmap image, float ratio) {
		if (image == null || ratio <= 0) return image;
		int width = image.getWidth();
		int height = image.getHeight();
		int cropW = width;
		// Start from full width and derive the height; if that is taller than the image, full
		// height is used instead. For 400×300 at ratio 1, cropH 400 exceeds 300, so the crop is
		// 300×300 at x offset 50.
		int cropH = Math.round(width / ratio);
		if (cropH > height) {
			cropH = height;
			cropW = Math.round(height * ratio);
		}
		// No new bitmap is made when the ratio already matches, so the caller can tell by
		// reference that nothing changed.
		if (cropW == width && cropH == height) return image;
		return Bitmap.createBitmap(image, (width - cropW) / 2, (height - cropH) / 2, cropW, cropH);
	}

	/**
	 * 等比缩放, so the result fits inside {@code size}
	 *
	 * @return the source itself when it already has the fitted size, or when size is empty
	 */
	public static Bitmap imageResize(Bitmap image, TuSdkSize size) {
		if (image == null || size == null || !size.isSize()) return image;
		// The smaller factor keeps both sides inside size with the aspect ratio intact: 400×300
		// into 200×200 gives min(0.5, 0.667) = 0.5, so 200×150. A larger size scales up.
		float scale = Math.min(size.width / (float) image.getWidth(), size.height / (float) image.getHeight());
		// At least 1 pixel per side, since createScaledBitmap rejects a zero width or height.
		int width = Math.max(1, Math.round(image.getWidth() * scale));
		int height = Math.max(1, Math.round(image.getHeight() * scale));
		if (width == image.getWidth() && height == image.getHeight()) return image;
		return Bitmap.createScaledBitmap(image, width, height, true);
	}

	/**
	 * 按方向旋转/镜像 to an upright image
	 *
	 * @return the source itself for {@link ImageOrientation#Up} or null orientation
	 */
	public static Bitmap imageRotaing(Bitmap image, ImageOrientation orientation) {
		if (image == null || orientation == null || orientation == ImageOrientation.Up) return image;
		Matrix matrix = new Matrix();
		// The mirror comes before the turn because post operations stack in call order;
		// createBitmap sizes the result to the turned bounds, so Right on 400×300 gives 300×400.
		if (orientation.isMirrored()) matrix.postScale(-1, 1);
		matrix.postRotate(orientation.getDegree());
		return Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
	}

	/**
	 * 旋转, 裁剪并缩放: turns the image upright, crops its centre to {@code ratio} and scales it
	 * down to fit {@code outputSize}
	 *
	 * @param image       source picture
	 * @param outputSize  largest result (null or empty: no scaling)
	 * @param ratio       width / height of the result (0: no cropping)
	 * @param orientation how the source must be turned
	 * @param recycle     recycle the source once a new bitmap was made
	 */
	public static Bitmap imageCorpResize(Bitmap image, TuSdkSize outputSize, float ratio, ImageOrientation orientation, boolean recycle) {
		if (image == null) return null;
		// Turning first means the crop ratio and the output size both apply to the upright
		// picture.
		Bitmap result = imageRotaing(image, orientation);
		result = imageCorp(result, ratio);
		if (outputSize != null && outputSize.isSize()) {
			TuSdkSize fit = outputSize;
			// The output size is taken in the picture's own direction (portrait or landscape).
			if ((result.getWidth() > result.getHeight()) != (fit.width > fit.height)) fit = TuSdkSize.create(fit.height, fit.width);
			// Scales only when the crop exceeds the fitted box: 1200×900 with outputSize 720×1280
			// gets a 1280×720 box, the height 900 is too big, and imageResize gives 960×720.
			if (result.getWidth() > fit.width || result.getHeight() > fit.height) result = imageResize(result, fit);
		}
		// The source is recycled only when some step made a new bitmap, so the returned bitmap is
		// never the one recycled.
		if (recycle && result != image && !image.isRecycled()) image.recycle();
		return result;
	}

	/**
	 * 保存为 JPEG
	 *
	 * @param quality 0-100
	 * @return false when nothing could be written
	 */
	public static boolean saveBitmap(File file, Bitmap image, int quality) {
		if (file == null || image == null) return false;
		File parent = file.getParentFile();
		// If mkdirs fails, the FileOutputStream constructor throws and false is returned.
		if (parent != null && !parent.exists()) parent.mkdirs();
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// compress reports a failed write as false rather than as an exception.
			return image.compress(Bitmap.CompressFormat.JPEG, quality, out);
		} catch (IOException e) {
			TLog.e(e, "saveBitmap: %s", file);
			return false;
		} finally {
			// Runs on every path, after the return value has been computed.
			FileHelper.safeClose(out);
		}
	}
}
