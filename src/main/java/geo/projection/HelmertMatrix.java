package geo.projection;

import java.util.ArrayList;

/**
 * Affine transform of geocentric X, Y, Z given as a matrix in row order (4x4: homogeneous).
 */
public class HelmertMatrix {
	private int rows;
	private int cols;
	private double[] values;

	public HelmertMatrix(int rows, int cols, double[] values) {
		this.rows = rows;
		this.cols = cols;
		this.values = values;
	}

	/**
	 * Transforms count points of three values each, from src at srcOff into dst at dstOff.
	 */
	public void transform(ArrayList<Double> src, int srcOff, ArrayList<Double> dst, int dstOff, int count) {
		for (int p = 0; p < count; p++) {
			// The fourth value is 1, so the last column adds the translation.
			double[] in = { src.get(srcOff++), src.get(srcOff++), src.get(srcOff++), 1.0 };
			// The last row is the homogeneous one
			for (int r = 0; r < rows - 1; r++) {
				double v = 0;
				for (int c = 0; c < cols; c++) {
					// Row-major: row r, column c sits at r * cols + c.
					v += values[r * cols + c] * in[c];
				}
				DatumConverter.put(dst, dstOff++, v);
			}
		}
	}
}
