package app.projection;

/**
 * Parámetros de Helmert (Bursa-Wolf) de un datum respecto a WGS84:
 * traslaciones en metros, rotaciones en segundos de arco y escala en ppm.
 */
public class HelmertParams {

    public double dx, dy, dz;
    public double ex, ey, ez;
    public double ppm;

    public HelmertParams() {
    }

    public HelmertParams(double dx, double dy, double dz) {
        this(dx, dy, dz, 0.0, 0.0, 0.0, 0.0);
    }

    public HelmertParams(double dx, double dy, double dz,
                         double ex, double ey, double ez, double ppm) {
        this.dx = dx;
        this.dy = dy;
        this.dz = dz;
        this.ex = ex;
        this.ey = ey;
        this.ez = ez;
        this.ppm = ppm;
    }
}
