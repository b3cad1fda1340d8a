/*
 * Decodes image files at a reduced size. decodeSampledBitmap reads only the image bounds first,
 * then passes them to calculateInSampleSize to choose the sampling factor for the real decode.
 */
package com.cn21.flowcon.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * 与图片相关的一些方法
 */
public class ImageUtil {

	/**
	 * 根据目标宽度和高度以及实际宽度和高度来计算图片的显示比例
	 *
	 * @param options
	 *            图片的解码选项
	 * @param reqWidth
	 *            目标宽度
	 * @param reqHeight
	 *            目标高度
	 * @return 采样比例
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options,
                                            int reqWidth, int reqHeight) {
		final float height = options.outHeight;
		final float width = options.outWidth;
		int inSampleSize = 1;

		// A zero target in either dimension disables scaling and returns factor 1.
		if (reqWidth == 0 || reqHeight == 0) {
			return inSampleSize;
		}

		if (height > reqHeight || width > reqWidth) {
			final int heightRatio = Math.round(height / reqHeight);
			final int widthRatio = Math.round(width / reqWidth);
			// Takes the larger rounded ratio. Example: a 4000x3000 image with a 1000x1000 target
			// gives ratios 4 and 3, so the result is 4. Rounding down can still leave a side above
			// the target, as with 1400/1000 rounding to 1.
			inSampleSize = heightRatio < widthRatio ? widthRatio : heightRatio;
		}
		return inSampleSize;
	}

	/**
	 * 用合适的显示比例来创建位图
	 *
	 * @param pathName
	 *            文件路径
	 * @param reqWidth
	 *            目标宽度
	 * @param reqHeight
	 *            目标高度
	 * @return 图像
	 */
	public static Bitmap decodeSampledBitmap(String pathName, int reqWidth,
                                             int reqHeight) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// The first decode only fills outWidth and outHeight, which calculateInSampleSize needs.
		// inJustDecodeBounds must be reset before the second decode, or no pixels are loaded.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(pathName, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth,
				reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(pathName, options);
	}
}
