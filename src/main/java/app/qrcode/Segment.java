/*
 * Describes one run of the input text, from start for length characters, in a single QR mode, with
 * index picking a charset from the encoder set. getByteLength sizes the run. toString labels it as
 * the mode followed by the charset name for ECI, or by the run's text for other modes.
 */
package app.qrcode;

import crypto.MergedHolder;

import com.google.zxing.common.ECIEncoderSet;

import com.google.zxing.qrcode.decoder.Mode;

public final class Segment {

	public Segment(MergedHolder list, String text, ECIEncoderSet encoders, Mode mode, int begin, int charsetIndex, int length) {
		resultList = list;
		this.text = text;
		this.encoders = encoders;
		this.mode = mode;
		this.start = begin;
		this.index = charsetIndex;
		this.length = length;
	}

	public final int getByteLength() {
		// Non-BYTE modes report the character count. BYTE re-encodes the substring in its charset,
		// so two characters that encode to three bytes give 3.
		return (mode != Mode.BYTE ? length
				: (text.substring(
						start, start + length).getBytes(encoders
						.getCharset(index)).length));
	}

	public final MergedHolder resultList;

	// The text and the encoder set of the MinimalEncoder the list belongs to.
	public final String text;

	public final ECIEncoderSet encoders;

	// 数据段编码模式
	public final Mode mode;

	public final int start;

	public final int index;

	// 数据段长度
	public final int length;

	// 重写
	@Override
	public final String toString() {
		StringBuilder s = new StringBuilder();
		s.append(mode);
		s.append('(');
		if (mode == Mode.ECI) {
			s.append(encoders
					.getCharset(index).displayName());
		} else {
			String segmentText = text.substring(
					start, start + length);
			StringBuilder printable = new StringBuilder();
			for (int i = 0; i < segmentText.length(); ++i) {
				// Anything outside printable ASCII 0x20–0x7E shows as a dot, so a, newline, b
				// prints as a.b.
				if (segmentText.charAt(i) < 0x20 || segmentText.charAt(i) > 0x7E) {
					printable.append('.');
				} else {
					printable.append(segmentText.charAt(i));
				}
			}
			s.append(printable.toString());
		}
		s.append(')');
		return s.toString();
	}

}
