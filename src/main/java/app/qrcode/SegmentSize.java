package app.qrcode;

import com.google.zxing.common.ECIEncoderSet;

import com.google.zxing.qrcode.decoder.Mode;
import com.google.zxing.qrcode.decoder.Version;

public final class SegmentSize {

	// 构造器
	public SegmentSize(String text, ECIEncoderSet encoders, Mode mode, int begin, int charsetIndex, int length,
			SegmentSize previous, Version version) {
		this.mode = mode;
		this.start = begin;
		// Only BYTE segments keep their own charsetIndex value. Other modes take the previous segment's
		// charsetIndex when there is one.
		this.charsetIndex = (mode != Mode.BYTE && previous != null ? previous.charsetIndex
				: charsetIndex);
		this.size = length;
		this.previous = previous;

		// bitCount is cumulative: it starts from the previous segment's total, so the last segment
		// in the chain holds the whole length.
		int total = (previous == null ? 0 : previous.bitCount);

		// prepare the flag
		boolean needEci = (mode == Mode.BYTE && previous == null && this.charsetIndex != 0)
				|| (previous != null && this.charsetIndex != previous.charsetIndex);

		// 前置数据段和后置数据段差异有多大, 加上数据段指示符 & 字符计数指示符的长度
		if (previous == null || mode != previous.mode || needEci) {
			total += (4 + mode.getCharacterCountBits(version));
		}

		// bits of the segment data, chosen by the mode's ordinal
		switch (mode.ordinal()) {
		// Bits depend on the character count of this group: 1 gives 4, 2 gives 7, anything else
		// gives 10.
		case 1: {
			if (length == 1) {
				total += 4;
			} else if (length == 2) {
				total += 7;
			} else {
				total += 10;
			}
			break;
		}
		case 2: {
			if (length == 1) {
				total += 6;
			} else {
				total += 11;
			}
			break;
		}
		case 4: {
			// Encoded byte length times eight; 5 bytes in the chosen charset add 40 bits. When
			// needEci is set, 12 more bits are added.
			total += ((text)
					.substring(begin, begin + length).getBytes(
							encoders.getCharset(charsetIndex)).length << 3);
			if (needEci) {
				total += 12;
			}
			break;
		}
		case 6: {
			total += 13;
			break;
		}
		default: {
			break;
		}
		}
		bitCount = total;
	}

	// fields
	public final SegmentSize previous;

	public final int bitCount;

	public final Mode mode;

	public final int start, charsetIndex, size;

}
