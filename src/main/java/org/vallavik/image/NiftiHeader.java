/*
 * NiftiHeader: the 348-byte NIfTI-1 header, with its voxel-to-mm geometry.
 */
package org.vallavik.image;

import java.io.PrintStream;

import org.vallavik.util.ByteConverter;
import org.vallavik.util.Foci;

/**
 * The NIfTI-1 header, every field at its standard offset, written and read in big-endian order.
 * A new header is a single-file (n+1) header with its data at byte 352.
 */
public class NiftiHeader extends ImageHeader {
	/**
	 * getBytes always builds a 348-byte array and writes this value first, at bytes 0 to 3,
	 * whatever it holds.
	 */
	private int sizeof_hdr = 348;
	private byte[] data_type = new byte[10];
	private byte[] db_name = new byte[18];
	private int extents;
	private short session_error;
	private byte regular = 'r';
	private byte dim_info;
	/**
	 * dim[0] counts the dimensions and dim[1] to dim[7] give the size along each one. getIndex,
	 * getXYZ and cornerXYZ use only dim[1] to dim[3].
	 */
	private short[] dim = new short[8];
	private float intent_p1, intent_p2, intent_p3;
	private short intent_code, datatype, bitpix, slice_start;
	/**
	 * pixdim[0] is qfac, and qform reads its sign to flip the z column. The other entries are
	 * voxel sizes. All start at 1, so the fallback affine gives unit voxels.
	 */
	private float[] pixdim = { 1, 1, 1, 1, 1, 1, 1, 1 };
	/**
	 * 352 is the 348 header bytes plus the four extension bytes that follow the header in a
	 * single-file image.
	 */
	private float vox_offset = 352;
	private float scl_slope, scl_inter;
	private short slice_end;
	private byte slice_code, xyzt_units;
	private float cal_max, cal_min, slice_duration, toffset;
	private int glmax, glmin;
	private byte[] descrip = new byte[80];
	private byte[] aux_file = new byte[24];
	private short qform_code, sform_code;
	private float[] quatern = new float[3];
	private float[] qoffset = new float[3];
	private float[] srow_x = new float[4], srow_y = new float[4], srow_z = new float[4];
	private byte[] intent_name = new byte[16];
	/**
	 * The zero byte ends the magic string. setBytes overwrites this array with the bytes as read.
	 */
	private byte[] magic = { 'n', '+', '1', 0 };

	/**
	 * Each add helper writes one field at offset o and returns the next offset, so the call order
	 * fixes the layout. For example, sizeof_hdr fills bytes 0 to 3, data_type 4 to 13, db_name 14
	 * to 31 and extents 32 to 35, the same offsets that setBytes reads.
	 */
	public byte[] getBytes() {
		byte[] b = new byte[348];
		int o = addInt(b, 0, sizeof_hdr);
		o = addByteArr(b, o, data_type);
		o = addByteArr(b, o, db_name);
		o = addInt(b, o, extents);
		o = addShort(b, o, session_error);
		// Single bytes are stored directly and the offset is advanced by hand, at bytes 38 and 39.
		b[o++] = regular;
		b[o++] = dim_info;
		o = addShortArr(b, o, dim);
		// Scalars that sit side by side in the layout are packed into temporary arrays so that one
		// call writes the whole run. Here that run is bytes 56 to 67, right after dim at 40 to 55.
		o = addFloatArr(b, o, new float[] { intent_p1, intent_p2, intent_p3 });
		o = addShortArr(b, o, new short[] { intent_code, datatype, bitpix, slice_start });
		// pixdim starts at byte 76, after intent_code, datatype, bitpix and slice_start at bytes
		// 68 to 75.
		o = addFloatArr(b, o, pixdim);
		o = addFloatArr(b, o, new float[] { vox_offset, scl_slope, scl_inter });
		o = addShort(b, o, slice_end);
		b[o++] = slice_code;
		b[o++] = xyzt_units;
		o = addFloatArr(b, o, new float[] { cal_max, cal_min, slice_duration, toffset });
		o = addInt(b, o, glmax);
		o = addInt(b, o, glmin);
		o = addByteArr(b, o, descrip);
		o = addByteArr(b, o, aux_file);
		o = addShortArr(b, o, new short[] { qform_code, sform_code });
		o = addFloatArr(b, o, quatern);
		o = addFloatArr(b, o, qoffset);
		o = addFloatArr(b, o, srow_x);
		o = addFloatArr(b, o, srow_y);
		o = addFloatArr(b, o, srow_z);
		o = addByteArr(b, o, intent_name);
		// magic fills bytes 344 to 347, the last four, so the returned offset is not needed.
		addByteArr(b, o, magic);
		return b;
	}

	/** Reads all fields from the first 348 bytes; false for a null or short array. */
	public boolean setBytes(byte[] b) {
		// This guard keeps every fixed offset below inside the array. Any bytes past 348 are
		// ignored.
		if (b == null || b.length < 348) {
			return false;
		}
		sizeof_hdr = ByteConverter.getInt(b, 0);
		System.arraycopy(b, 4, data_type, 0, 10);
		System.arraycopy(b, 14, db_name, 0, 18);
		extents = ByteConverter.getInt(b, 32);
		session_error = ByteConverter.getShort(b, 36);
		regular = b[38];
		dim_info = b[39];
		// One loop reads both arrays: dim at 40 + 2i and pixdim at 76 + 4i. For example, i = 3
		// reads dim[3] from byte 46 and pixdim[3] from byte 88.
		for (int i = 0; i < 8; i++) {
			dim[i] = ByteConverter.getShort(b, 40 + 2 * i);
			pixdim[i] = ByteConverter.getFloat(b, 76 + 4 * i);
		}
		intent_p1 = ByteConverter.getFloat(b, 56);
		intent_p2 = ByteConverter.getFloat(b, 60);
		intent_p3 = ByteConverter.getFloat(b, 64);
		intent_code = ByteConverter.getShort(b, 68);
		datatype = ByteConverter.getShort(b, 70);
		bitpix = ByteConverter.getShort(b, 72);
		slice_start = ByteConverter.getShort(b, 74);
		vox_offset = ByteConverter.getFloat(b, 108);
		scl_slope = ByteConverter.getFloat(b, 112);
		scl_inter = ByteConverter.getFloat(b, 116);
		slice_end = ByteConverter.getShort(b, 120);
		slice_code = b[122];
		xyzt_units = b[123];
		cal_max = ByteConverter.getFloat(b, 124);
		cal_min = ByteConverter.getFloat(b, 128);
		slice_duration = ByteConverter.getFloat(b, 132);
		toffset = ByteConverter.getFloat(b, 136);
		glmax = ByteConverter.getInt(b, 140);
		glmin = ByteConverter.getInt(b, 144);
		System.arraycopy(b, 148, descrip, 0, 80);
		System.arraycopy(b, 228, aux_file, 0, 24);
		qform_code = ByteConverter.getShort(b, 252);
		sform_code = ByteConverter.getShort(b, 254);
		// One loop of four covers two kinds of field. The three-entry quatern and qoffset are read
		// only while i < 3. The four-entry sform rows sit 16 bytes apart, at 280, 296 and 312.
		for (int i = 0; i < 4; i++) {
			if (i < 3) {
				quatern[i] = ByteConverter.getFloat(b, 256 + 4 * i);
				qoffset[i] = ByteConverter.getFloat(b, 268 + 4 * i);
			}
			srow_x[i] = ByteConverter.getFloat(b, 280 + 4 * i);
			srow_y[i] = ByteConverter.getFloat(b, 296 + 4 * i);
			srow_z[i] = ByteConverter.getFloat(b, 312 + 4 * i);
		}
		System.arraycopy(b, 328, intent_name, 0, 16);
		// magic is copied from the input, so a header that was read keeps its own magic when
		// getBytes writes it back.
		System.arraycopy(b, 344, magic, 0, 4);
		return true;
	}

	/**
	 * Prints one labelled line per field, in layout order. Byte and numeric arrays go through the
	 * inherited toString helpers.
	 */
	public void out(PrintStream out) {
		out.println("sizeof_hdr: " + sizeof_hdr);
		out.println("data_type: " + toString(data_type));
		out.println("db_name: " + toString(db_name));
		out.println("extents: " + extents);
		out.println("session_error: " + session_error);
		out.println("regular: " + regular);
		out.println("dim_info: " + dim_info);
		out.println("dim: " + toString(dim));
		out.println("intent_p1..3: " + intent_p1 + " " + intent_p2 + " " + intent_p3);
		out.println("intent_code: " + intent_code);
		out.println("datatype: " + datatype);
		out.println("bitpix: " + bitpix);
		out.println("slice_start: " + slice_start);
		out.println("pixdim: " + toString(pixdim));
		out.println("vox_offset: " + vox_offset);
		out.println("scl_slope: " + scl_slope);
		out.println("scl_inter: " + scl_inter);
		out.println("slice_end: " + slice_end);
		out.println("slice_code: " + slice_code);
		out.println("xyzt_units: " + xyzt_units);
		out.println("cal_max: " + cal_max);
		out.println("cal_min: " + cal_min);
		out.println("slice_duration: " + slice_duration);
		out.println("toffset: " + toffset);
		out.println("glmax: " + glmax);
		out.println("glmin: " + glmin);
		out.println("descrip: " + toString(descrip));
		out.println("aux_file: " + toString(aux_file));
		out.println("qform_code: " + qform_code);
		out.println("sform_code: " + sform_code);
		out.println("quatern_b,c,d: " + toString(quatern));
		out.println("qoffset_x,y,z: " + toString(qoffset));
		out.println("srow_x: " + toString(srow_x));
		out.println("srow_y: " + toString(srow_y));
		out.println("srow_z: " + toString(srow_z));
		out.println("intent_name: " + toString(intent_name));
		out.println("magic: " + toString(magic));
	}

	public short getDataType() {
		return datatype;
	}

	/** Sets the data type and the matching bitpix. */
	public void setDataType(short type) {
		datatype = type;
		// Any code outside the six listed leaves bitpix at its previous value.
		switch (type) {
		case DT_BINARY: case DT_BYTE: bitpix = 8; break;
		case DT_SHORT: bitpix = 16; break;
		case DT_INT: case DT_FLOAT: bitpix = 32; break;
		case DT_DOUBLE: bitpix = 64; break;
		}
	}

	public short getType() {
		return getDataType();
	}

	public void setType(short type) {
		setDataType(type);
	}

	public short getBits() {
		return bitpix;
	}

	public boolean isBinaryImage() {
		return datatype == DT_BINARY;
	}

	public boolean isByteImage() {
		return datatype == DT_BYTE;
	}

	public boolean isShortImage() {
		return datatype == DT_SHORT;
	}

	public boolean isIntegerImage() {
		return datatype == DT_INT;
	}

	public boolean isFloatImage() {
		return datatype == DT_FLOAT;
	}

	public boolean isDoubleImage() {
		return datatype == DT_DOUBLE;
	}

	public short[] getDimensions() {
		return dim.clone();
	}

	/** Copies up to eight entries; the others keep their values. */
	public void setDimensions(short[] d) {
		// A shorter array updates only the leading entries. For example, {3, 64} sets dim[0] and
		// dim[1] and leaves dim[2] to dim[7] as they were.
		System.arraycopy(d, 0, dim, 0, Math.min(d.length, 8));
	}

	/** A 3-D volume of nx by ny by nz cubic voxels of size vox. */
	public void setDimensions(short nx, short ny, short nz, float vox) {
		// dim[0] = 3 marks three dimensions and the unused sizes are set to 1. pixdim[0] and
		// pixdim[4] to pixdim[7] are left as they were.
		dim = new short[] { 3, nx, ny, nz, 1, 1, 1, 1 };
		pixdim[1] = pixdim[2] = pixdim[3] = vox;
	}

	/** pixdim[8]; pixdim[0] is qfac. */
	public float[] getVoxelSizes() {
		return pixdim.clone();
	}

	public void setVoxelSizes(float[] p) {
		System.arraycopy(p, 0, pixdim, 0, Math.min(p.length, 8));
	}

	public float getVoxelSize() {
		return pixdim[1];
	}

	public float getMax() {
		return cal_max;
	}

	public float getMin() {
		return cal_min;
	}

	public void setMax(float max) {
		cal_max = max;
	}

	public void setMin(float min) {
		cal_min = min;
	}

	public void setMinMax(float min, float max) {
		cal_min = min;
		cal_max = max;
	}

	public int getOffset() {
		// vox_offset is stored as a float and is truncated here; 352.0 gives 352.
		return (int) vox_offset;
	}

	public void setOffset(int offset) {
		vox_offset = offset;
	}

	public short getQCode() {
		return qform_code;
	}

	public void setQCode(short code) {
		qform_code = code;
	}

	/** {quatern_b, quatern_c, quatern_d} */
	public float[] getQuaterns() {
		return quatern.clone();
	}

	/** {qoffset_x, qoffset_y, qoffset_z} */
	public float[] getQOffsets() {
		return qoffset.clone();
	}

	public void setRotationalOrientation(short code, float qfac, float[] quat, float[] offset) {
		qform_code = code;
		// qfac goes into pixdim[0], where qform reads its sign to choose the z direction.
		pixdim[0] = qfac;
		// Only the first three entries of quat and offset are copied.
		System.arraycopy(quat, 0, quatern, 0, 3);
		System.arraycopy(offset, 0, qoffset, 0, 3);
	}

	public void setRotationalOffset(float x, float y, float z) {
		qoffset[0] = x;
		qoffset[1] = y;
		qoffset[2] = z;
	}

	public short getSCode() {
		return sform_code;
	}

	public float[] getSFormX() {
		return srow_x.clone();
	}

	public float[] getSFormY() {
		return srow_y.clone();
	}

	public float[] getSFormZ() {
		return srow_z.clone();
	}

	public void setAffineOrientation(short code, float[] x, float[] y, float[] z) {
		sform_code = code;
		System.arraycopy(x, 0, srow_x, 0, 4);
		System.arraycopy(y, 0, srow_y, 0, 4);
		System.arraycopy(z, 0, srow_z, 0, 4);
	}

	public void setAffineOffset(float x, float y, float z) {
		// Only the translation column changes; the linear part of the sform is kept.
		srow_x[3] = x;
		srow_y[3] = y;
		srow_z[3] = z;
	}

	/** Sets the sform to the qform's affine, with the qform's code. */
	public void setAffineOrientation() {
		float[][] m = qform();
		setAffineOrientation(qform_code, m[0], m[1], m[2]);
	}

	/** The qform's rows: rotation from the quaternion, times pixdim and qfac, then qoffset. */
	private float[][] qform() {
		// Only b, c and d are stored. a is rebuilt from the unit-length rule a² + b² + c² + d² =
		// 1.
		float b = quatern[0], c = quatern[1], d = quatern[2];
		float a = 1 - (b * b + c * c + d * d);
		// When b, c and d already have a length near 1, a would be the square root of a tiny or
		// negative number. So the vector is normalised and a is set to 0, which is a half-turn
		// rotation.
		if (a < 1e-7f) {
			float n = (float) Math.sqrt(b * b + c * c + d * d);
			b /= n;
			c /= n;
			d /= n;
			a = 0;
		} else {
			a = (float) Math.sqrt(a);
		}
		// A negative qfac negates the z column. Worked case: quatern (0, 0, 0) gives a = 1 and no
		// rotation, so the rows are diag(dx, dy, dz) with qoffset as the last column.
		float dx = pixdim[1], dy = pixdim[2], dz = pixdim[0] < 0 ? -pixdim[3] : pixdim[3];
		return new float[][] {
				{ (a * a + b * b - c * c - d * d) * dx, 2 * (b * c - a * d) * dy, 2 * (b * d + a * c) * dz, qoffset[0] },
				{ 2 * (b * c + a * d) * dx, (a * a + c * c - b * b - d * d) * dy, 2 * (c * d - a * b) * dz, qoffset[1] },
				{ 2 * (b * d - a * c) * dx, 2 * (c * d + a * b) * dy, (a * a + d * d - c * c - b * b) * dz, qoffset[2] } };
	}

	/** The voxel-to-mm rows by the NIfTI-1 rules: sform, else qform, else index times pixdim. */
	private float[][] affine() {
		// Checks the sform, then the qform, then falls back. A positive code is what selects each
		// one.
		if (sform_code > 0) {
			// These are the field arrays themselves, not copies; every caller only reads them.
			return new float[][] { srow_x, srow_y, srow_z };
		}
		if (qform_code > 0) {
			return qform();
		}
		// The fallback has no offset. With pixdim 2, 2, 2, voxel (2, 3, 4) maps to (4, 6, 8).
		return new float[][] { { pixdim[1], 0, 0, 0 }, { 0, pixdim[2], 0, 0 }, { 0, 0, pixdim[3], 0 } };
	}

	private float[] toXYZ(float i, float j, float k) {
		float[][] m = affine();
		float[] p = new float[3];
		for (int r = 0; r < 3; r++) {
			// Applies the 3×4 matrix to (i, j, k, 1).
			p[r] = m[r][0] * i + m[r][1] * j + m[r][2] * k + m[r][3];
		}
		return p;
	}

	/** The mm coordinate of a voxel, its index running x fastest, then y, then z. */
	public float[] getXYZ(int index) {
		// Sizes below 1 are raised to 1 so the divisions cannot hit zero. Example: nx = 10, ny =
		// 20, index 215 gives i = 215 % 10 = 5, j = 21 % 20 = 1, k = 215 / 200 = 1.
		int nx = Math.max(dim[1], 1), ny = Math.max(dim[2], 1);
		return toXYZ(index % nx, index / nx % ny, index / (nx * ny));
	}

	/** The index of the voxel nearest to (x, y, z) mm; -1 outside the volume. */
	public int getIndex(float x, float y, float z) {
		// Inverts the 3×3 linear part by cofactors. ca, cb and cc are the cofactors of the first
		// row and give the determinant. Each voxel coordinate is one adjugate row dotted with the
		// shifted point, then divided by the determinant.
		float[][] m = affine();
		float a = m[0][0], b = m[0][1], c = m[0][2], d = m[1][0], e = m[1][1], f = m[1][2];
		float g = m[2][0], h = m[2][1], k = m[2][2];
		// The translation column is taken off first, so only the linear part has to be inverted.
		float px = x - m[0][3], py = y - m[1][3], pz = z - m[2][3];
		float ca = e * k - f * h, cb = f * g - d * k, cc = d * h - e * g;
		float det = a * ca + b * cb + c * cc;
		// A singular matrix has no inverse, so no voxel can match. An example is the fallback with
		// a zero voxel size.
		if (det == 0) {
			return -1;
		}
		// Rounding picks the nearest voxel centre. For example, with the fallback and 2 mm voxels,
		// x = 5 gives 2.5, which rounds to 3.
		int i = Math.round((ca * px + (c * h - b * k) * py + (b * f - c * e) * pz) / det);
		int j = Math.round((cb * px + (a * k - c * g) * py + (c * d - a * f) * pz) / det);
		int l = Math.round((cc * px + (b * g - a * h) * py + (a * e - b * d) * pz) / det);
		// The bounds come straight from dim[1] to dim[3], so a size of 0 in any of them rejects
		// every point.
		if (i < 0 || j < 0 || l < 0 || i >= dim[1] || j >= dim[2] || l >= dim[3]) {
			return -1;
		}
		// Uses the same x-fastest order as getXYZ, so the two methods invert each other inside the
		// volume.
		return i + dim[1] * (j + dim[2] * l);
	}

	public int getIndex(float[] xyz) {
		return getIndex(xyz[0], xyz[1], xyz[2]);
	}

	/** The smallest x, y and z over the volume's eight corners. */
	public float[] getMinXYZ() {
		return cornerXYZ(false);
	}

	/** The largest x, y and z over the volume's eight corners. */
	public float[] getMaxXYZ() {
		return cornerXYZ(true);
	}

	private float[] cornerXYZ(boolean max) {
		float[] ext = null;
		for (int n = 0; n < 8; n++) {
			// Bits 0, 1 and 2 of n pick the low or high index along i, j and k, so n from 0 to 7
			// visits every corner. For example, n = 5 (binary 101) is (dim[1] - 1, 0, dim[3] - 1).
			// Because the map is affine, the extremes of the whole box lie at its corners.
			float[] p = toXYZ((n & 1) * (dim[1] - 1), (n >> 1 & 1) * (dim[2] - 1), (n >> 2) * (dim[3] - 1));
			// The first corner seeds the result; comparing it with itself in the loop below leaves
			// it unchanged.
			if (ext == null) {
				ext = p;
			}
			for (int r = 0; r < 3; r++) {
				ext[r] = max ? Math.max(ext[r], p[r]) : Math.min(ext[r], p[r]);
			}
		}
		return ext;
	}

	/** A new Foci at the voxel's mm coordinate. */
	public Foci getVoxel(int index) {
		float[] p = getXYZ(index);
		return new Foci(p[0], p[1], p[2]);
	}

	public void setUnits(byte units) {
		xyzt_units = units;
	}

	public String getDescription() {
		return toString(descrip);
	}

	public void setDescription(String description) {
		// Fills the fixed 80-byte descrip array, which getBytes writes to bytes 148 to 227.
		fromString(descrip, description);
	}

	public void setIntent(short code, String name) {
		intent_code = code;
		// intent_name is a fixed 16-byte array, written to bytes 328 to 343.
		fromString(intent_name, name);
	}

	public void setAuxiliaryFile(String name) {
		fromString(aux_file, name);
	}
}
