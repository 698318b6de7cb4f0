package geo.projection;

/**
 * Shift of a datum to ETRS89/WGS84: translations in metres, three rotations and a scale.
 */
public class HelmertShift {
	public double dx, dy, dz, rx, ry, rz, scale;

	public HelmertShift() {
	}

	public HelmertShift(double dx, double dy, double dz) {
		// Translation only: zero rotations and zero scale.
		this(dx, dy, dz, 0, 0, 0, 0);
	}

	public HelmertShift(double dx, double dy, double dz, double rx, double ry, double rz, double scale) {
		this.dx = dx;
		this.dy = dy;
		this.dz = dz;
		this.rx = rx;
		this.ry = ry;
		this.rz = rz;
		this.scale = scale;
	}
}
