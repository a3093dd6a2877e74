/*
 * Draws a QR code of the text into the centre of a blank NV21 frame of the scanner's preview size,
 * then feeds it to CaptureActivity's preview callback through Robolectric's camera shadow.
 */
package com.zxing.activity;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

/** Test side: hands the open scanner one camera frame (NV21) that shows a QR code of the text. */
public final class QrFrames {
	private QrFrames() {
	}

	public static void show(CaptureActivity capture, String text) throws WriterException {
		// The scanner must already have opened its camera; the field is read directly from this
		// package.
		Camera camera = capture.camera;
		Camera.Size size = camera.getParameters().getPreviewSize();
		int w = size.width, h = size.height;
		// The code's side is half the preview height, so it fits inside the frame when width is at
		// least height.
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, h / 2, h / 2);
		byte[] frame = new byte[w * h * 3 / 2];
		// The luma plane is white and the chroma plane neutral (0x80); for example, 640x480 gives
		// 307200 luma bytes in a 460800-byte frame.
		Arrays.fill(frame, 0, w * h, (byte) 0xFF);
		Arrays.fill(frame, w * h, frame.length, (byte) 0x80);
		int left = (w - code.getWidth()) / 2, top = (h - code.getHeight()) / 2;
		for (int y = 0; y < code.getHeight(); y++) {
			for (int x = 0; x < code.getWidth(); x++) {
				if (code.get(x, y)) {
					// Dark modules set only the luma byte to black at their centred position.
					frame[(top + y) * w + left + x] = 0;
				}
			}
		}
		shadowOf(camera).invokePreviewCallback(frame);
	}
}
