package com.google.a;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 * <p>By default it attempts to decode all barcode formats that the library supports. Optionally, you
 * can provide a hints object to request different behavior, for example only decoding QR codes.</p>
 */
public final class MultiFormatReader implements Reader {

	private Map<DecodeHintType, ?> hints;
	private Reader[] readers;

	/**
	 * Decode an image using the hints provided. Does not honor existing state.
	 *
	 * @param image The pixel data to decode
	 * @param hints The hints to use, clearing the previous state.
	 * @return The contents of the image
	 * @throws NotFoundException Any errors which occurred
	 */
	@Override
	public Result decode(BinaryBitmap image, Map<DecodeHintType,?> hints) throws NotFoundException {
		// Replaces the stored hints and readers on every call, so a later decodeWithState uses
		// these hints.
		setHints(hints);
		return decodeInternal(image);
	}

	/**
	 * Decode an image using the state set up by calling setHints() previously.
	 *
	 * @param image The pixel data to decode
	 * @return The contents of the image
	 * @throws NotFoundException Any errors which occurred
	 */
	public Result decodeWithState(BinaryBitmap image) throws NotFoundException {
		// Make sure to set up the default state so we don't crash
		if (readers == null) {
			// Builds the default list covering every format on first use.
			setHints(null);
		}
		return decodeInternal(image);
	}

	/**
	 * This method adds state to the MultiFormatReader. By setting the hints once, subsequent calls
	 * to decodeWithState(image) can reuse the same set of readers without reallocating memory.
	 *
	 * @param hints The set of hints to use for subsequent calls to decode(image)
	 */
	public void setHints(Map<DecodeHintType,?> hints) {
		this.hints = hints;

		// Only the presence of TRY_HARDER matters, not its value.
		boolean tryHarder = hints != null && hints.containsKey(DecodeHintType.TRY_HARDER);
		@SuppressWarnings("unchecked")
		Collection<BarcodeFormat> formats = hints == null ? null : (Collection<BarcodeFormat>) hints.get(DecodeHintType.POSSIBLE_FORMATS);
		Collection<Reader> readers = new ArrayList<Reader>();
		if (formats != null) {
			boolean addOneDReader =
				formats.contains(BarcodeFormat.UPC_A) ||
				formats.contains(BarcodeFormat.UPC_E) ||
				formats.contains(BarcodeFormat.EAN_13) ||
				formats.contains(BarcodeFormat.EAN_8) ||
				formats.contains(BarcodeFormat.CODABAR) ||
				formats.contains(BarcodeFormat.CODE_39) ||
				formats.contains(BarcodeFormat.CODE_93) ||
				formats.contains(BarcodeFormat.CODE_128) ||
				formats.contains(BarcodeFormat.ITF) ||
				formats.contains(BarcodeFormat.RSS_14) ||
				formats.contains(BarcodeFormat.RSS_EXPANDED);
			// Put 1D readers upfront in "normal" mode
			if (addOneDReader && !tryHarder) {
				// Without try-harder the 1D reader runs first; with it, the 1D reader runs last,
				// after the 2D readers.
				readers.add(new com.google.a.e.MultiFormatOneDReader(hints));
			}
			if (formats.contains(BarcodeFormat.QR_CODE)) {
				readers.add(new com.google.a.g.QRCodeReader());
			}
			if (formats.contains(BarcodeFormat.DATA_MATRIX)) {
				readers.add(new com.google.a.c.DataMatrixReader());
			}
			if (formats.contains(BarcodeFormat.AZTEC)) {
				readers.add(new com.google.a.a.AztecReader());
			}
			if (formats.contains(BarcodeFormat.PDF_417)) {
				readers.add(new com.google.a.f.PDF417Reader());
			}
			if (formats.contains(BarcodeFormat.MAXICODE)) {
				readers.add(new com.google.a.d.MaxiCodeReader());
			}
			// At end in "try harder" mode
			if (addOneDReader && tryHarder) {
				readers.add(new com.google.a.e.MultiFormatOneDReader(hints));
			}
		}
		// Also reached when formats is null, empty or names only formats handled by no reader
		// here; every reader is then used.
		if (readers.isEmpty()) {
			if (!tryHarder) {
				readers.add(new com.google.a.e.MultiFormatOneDReader(hints));
			}

			readers.add(new com.google.a.g.QRCodeReader());
			readers.add(new com.google.a.c.DataMatrixReader());
			readers.add(new com.google.a.a.AztecReader());
			readers.add(new com.google.a.f.PDF417Reader());
			readers.add(new com.google.a.d.MaxiCodeReader());

			if (tryHarder) {
				readers.add(new com.google.a.e.MultiFormatOneDReader(hints));
			}
		}
		// The order of this array is the order decodeInternal tries readers in.
		this.readers = readers.toArray(new Reader[readers.size()]);
	}

	@Override
	public void reset() {
		// Before any setHints call there are no readers and reset does nothing.
		if (readers != null) {
			for (Reader reader : readers) {
				reader.reset();
			}
		}
	}

	private Result decodeInternal(BinaryBitmap image) throws NotFoundException {

		if (readers != null) {
			for (Reader reader : readers) {
				try {
					// The first reader that succeeds wins; a ReaderException from one reader moves
					// on to the next.
					return reader.decode(image, hints);
				} catch (ReaderException re) {
					// continue
				}
			}
		}

		// Thrown when no reader succeeds or none are set.
		throw NotFoundException.getNotFoundInstance();
	}

}
