/*
 * Wraps a grid of byte cells stored row-major in data as byte[][], so get and set index it as
 * [y][x]. Only the width-and-height constructor with a kind other than 2 builds that grid, and
 * toString prints it as text only for kind 0.
 */
package app.qrcode;

public final class ByteMatrix {

	// 构造器
	public ByteMatrix(int kind) {
		this.kind = kind;
		if (kind != 2) {
			data = new Object[16];
			return;
		}
		data = new ByteMatrix[256];
		this.width = 0;
		this.height = 0;
	}

	// 构造器
	public ByteMatrix(int width, int height, int kind) {
		this.kind = kind;
		if (kind != 2) {
			data = new byte[height][width];
			this.width = width;
			this.height = height;
			return;
		}
		data = null;
		this.width = width;
		int v = (height & 0x07);
		// Kind 2 keeps only the low three bits of height and maps 0 to 8, so a height of 13 gives
		// 5 and a height of 16 gives 8.
		this.height = (v == 0 ? 8 : v);
	}

	// 获取值
	public final byte get(int x, int y) {
		return ((byte[][]) data)[y][x];
	}

	// 修改值
	public final void set(int x, int y, int value) {
		((byte[][]) data)[y][x] = (byte) value;
	}

	// 重写
	@Override
	public final String toString() {
		switch (kind) {
		case 0: {
			StringBuilder s = new StringBuilder(2 * width * height + 2);
			for (int i = 0; i < height; ++i) {
				byte[] raw = ((byte[][]) data)[i];
				for (int j = 0; j < width; ++j) {
					switch (raw[j]) {
					case 0:
						s.append(" 0");
						break;
					case 1:
						s.append(" 1");
						break;
					default:
						s.append("  ");
						break;
					}
				}
				s.append('\n');
			}
			return s.toString();
		}
		default: {
			return super.toString();
		}
		}
	}

	// fields
	public final int kind;

	public Object[] data;

	public int width, height;

}
