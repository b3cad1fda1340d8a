/*
 * Converts an ARGB int pixel array into one luminance byte per pixel at construction, then serves
 * single rows or the whole grid from that buffer. Both are offset by left and top and cropped to
 * the reported size against the stored data width.
 */
package com.google.a;

/**
 * int像素数组的图像亮度源。
 * 
 */
public final class RGBLuminanceSource extends LuminanceSource {

	private final byte[] luminances;
	private final int dataWidth;
	private final int dataHeight;
	private final int left;
	private final int top;

	/**
	 * @param width 图像宽度
	 * @param height 图像高度
	 * @param pixels 图像像素
	 */
	public RGBLuminanceSource(int width, int height, int[] pixels) {
		super(width, height);
		dataWidth = width;
		dataHeight = height;
		left = 0;
		top = 0;
		// 将颜色转换为亮度
		final int numPixels = width * height;
		luminances = new byte[numPixels];
		for (int offset = 0; offset < numPixels; offset++) {
			final int pixel = pixels[offset];
			final int r = (pixel >> 16) & 0xFF;
			// The shift and mask yield green doubled, so the value is (red + 2*green + blue)/4
			// with alpha ignored; for 0xFF8040 that is (255 + 256 + 64)/4 = 143, stored as a
			// signed byte.
			final int g2 = (pixel >> 7) & 0x1FE;
			final int b = pixel & 0xFF;
			luminances[offset] = (byte)((r + g2 + b) / 4);
		}
	}

	@Override
	public byte[] getRow(int y, byte[] row) {
		if (y < 0 || y >= getHeight()) {
			throw new IllegalArgumentException("Requested row is outside the image: " + y);
		}
		int width = getWidth();
		if (row == null || row.length < width) {
			row = new byte[width];
		}
		int offset = (top + y) * dataWidth + left;
		System.arraycopy(luminances, offset, row, 0, width);
		return row;
	}

	@Override
	public byte[] getMatrix() {
		int width = getWidth();
		int height = getHeight();
		// 如果图片大小正常
		if (width == dataWidth && height == dataHeight) {
			// The internal array itself is returned, not a copy, so any change a caller makes
			// alters this source.
			return luminances;
		}
		int area = width * height;
		byte[] matrix = new byte[area];
		int inputOffset = top * dataWidth + left;
		if (width == dataWidth) {
			System.arraycopy(luminances, inputOffset, matrix, 0, area);
			return matrix;
		}
		for (int y = 0; y < height; y++) {
			int outputOffset = y * width;
			System.arraycopy(luminances, inputOffset, matrix, outputOffset, width);
			inputOffset += dataWidth;
		}
		return matrix;
	}
}
