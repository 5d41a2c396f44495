/*
 * Converts points between geodetic longitude/latitude in degrees and Earth-centred cartesian X, Y,
 * Z on the ellipsoid passed to the constructor, which precomputes the squared axes and both
 * eccentricities. Each conversion reads count packed points from one ArrayList at an offset and
 * writes into another, or into the same list, replacing existing elements and appending past the
 * end. getDimSource fixes the geodetic side at two values per point, so height is read or written
 * only when it returns 3 or more. hasHeight is shared state that geodeticToGeocentric and
 * geocentricToGeodetic reset on each call.
 */
package app.projection;

import java.util.ArrayList;

import geo.ellipsoid.Ellipsoid;

public class EllipsoidGeodeticConverter {

    protected double semiMajorAxis;
    protected double semiMinorAxis;
    protected double semiMajorAxisSquared;
    protected double semiMinorAxisSquared;
    /**
     * First eccentricity squared, (a² − b²) / a²; it is 0 for a sphere.
     */
    protected double eccentricitySquared;
    /**
     * Second eccentricity squared, (a² − b²) / b², used in the latitude numerator of
     * geocentricToGeodetic.
     */
    protected double secondEccentricitySquared;
    protected double tolerance = 0.01;
    /**
     * Equals cos(67.5°); geocentricToGeodetic compares cosLat against it to choose a height
     * formula.
     */
    protected double sinPiOverEight = 0.3826834323650898;
    /**
     * Multiplied into Z to form the auxiliary angle beta in geocentricToGeodetic.
     */
    protected double polarFactor = 1.0026;
    protected boolean hasHeight = false;

    /**
     * For example, a = 6378137 and b = 6356752.3142 give e² ≈ 0.0066944 and e'² ≈ 0.0067395.
     */
    public EllipsoidGeodeticConverter(Ellipsoid ellipsoid) {
        double a = ellipsoid.getSemiMajorAxis();
        double b = ellipsoid.getSemiMinorAxis();
        this.semiMajorAxis = a;
        this.semiMinorAxis = b;
        this.semiMajorAxisSquared = a * a;
        this.semiMinorAxisSquared = b * b;
        this.eccentricitySquared = (semiMajorAxisSquared - semiMinorAxisSquared) / semiMajorAxisSquared;
        this.secondEccentricitySquared = (semiMajorAxisSquared - semiMinorAxisSquared) / semiMinorAxisSquared;
    }

    /**
     * Two values per geodetic point, so the height branches below stay off unless this returns 3
     * or more.
     */
    public int getDimSource() {
        return 2;
    }

    // Assumes "points" follow 2-d geographic (lon, lat) degrees specification
    public void geodeticToGeocentric(ArrayList<Double> points, int srcOffset,
                                     ArrayList<Double> destination, int dstOffset, int count) {
        // Reads lon and lat in degrees, plus a height when hasHeight is set, and writes 3 values
        // per point; dstOffset must not exceed destination.size(), or add throws.
        int points_indx = srcOffset;
        int dimSource = getDimSource();
        hasHeight = (dimSource >= 3);
        // Extra stride between points, used when source and destination overlap
        int width = 0;
        int dstWidth = 0;
        // In the same list, a source that starts before the destination and reaches into it is
        // walked from the last point back. For example, srcOffset 0, dstOffset 2, count 2: 4 > 2,
        // so the last point is read at 2–3 and written at 5–7 before the first is read at 0–1 and
        // written at 2–4, and no unread input is overwritten.
        if (points == destination && points_indx < dstOffset) {
            if (count * dimSource + points_indx > dstOffset) {
                width = -2 * dimSource;
                dstWidth = -2 * 3;
                points_indx += dimSource * (count - 1);
                dstOffset += 3 * (count - 1);
            }
        }
        while (--count >= 0) {
            double lon = SrsTransformer.degreesToRadians(points.get(points_indx++));
            double lat = SrsTransformer.degreesToRadians(points.get(points_indx++));
            double h = 0;
            if (hasHeight) h = points.get(points_indx++);
            double cos_lat = Math.cos(lat);
            double sin_lat = Math.sin(lat);
            // N is the prime-vertical radius, a / √(1 − e² sin²φ): a at the equator and a²/b at a
            // pole, so (lon 0, lat 0, h 0) maps to (a, 0, 0).
            double N = this.semiMajorAxis / Math.sqrt(1 - eccentricitySquared * (sin_lat * sin_lat));
            // Removing and then adding at the same index replaces the element; when the index
            // equals the size only the add runs, appending.
            if (dstOffset < destination.size()) {
                destination.remove(dstOffset);
            }
            destination.add(dstOffset++, (N + h) * cos_lat * Math.cos(lon));
            if (dstOffset < destination.size()) {
                destination.remove(dstOffset);
            }
            destination.add(dstOffset++, (N + h) * cos_lat * Math.sin(lon));
            if (dstOffset < destination.size()) {
                destination.remove(dstOffset);
            }
            // N(1 − e²) makes a pole with h 0 land at Z = b, since (a²/b)(b²/a²) = b.
            destination.add(dstOffset++, (N * (1 - eccentricitySquared) + h) * sin_lat);
            // Both strides are 0 unless the overlap case above applies; there they step back over
            // the point just done to the previous one.
            points_indx += width;
            dstOffset += dstWidth;
        }
    }

    // Assumes "points" follow 2-d geographic (lon, lat) degrees specification
    public void geodeticToGeocentricWithZ(ArrayList<Double> points, int srcOffset,
                                          ArrayList<Double> destination, int dstOffset, int count, boolean useZ) {
        // Same conversion as geodeticToGeocentric, but height is read only when useZ is true and
        // getDimSource is at least 3; the result is kept in a local flag, so hasHeight is not
        // changed.
        int points_indx = srcOffset;
        int dimSource = getDimSource();
        boolean withHeight = false;
        if (dimSource >= 3 && useZ) {
            withHeight = true;
        }
        // Extra stride between points, used when source and destination overlap
        int width = 0;
        int dstWidth = 0;
        // Same backward walk for overlapping ranges in one list as in geodeticToGeocentric.
        if (points == destination && points_indx < dstOffset) {
            if (count * dimSource + points_indx > dstOffset) {
                width = -2 * dimSource;
                dstWidth = -2 * 3;
                points_indx += dimSource * (count - 1);
                dstOffset += 3 * (count - 1);
            }
        }
        while (--count >= 0) {
            double lon = SrsTransformer.degreesToRadians(points.get(points_indx++));
            double lat = SrsTransformer.degreesToRadians(points.get(points_indx++));
            double h = 0;
            if (withHeight) h = points.get(points_indx++);
            double cos_lat = Math.cos(lat);
            double sin_lat = Math.sin(lat);
            double N = this.semiMajorAxis / Math.sqrt(1 - eccentricitySquared * (sin_lat * sin_lat));
            if (dstOffset < destination.size()) {
                destination.remove(dstOffset);
            }
            destination.add(dstOffset++, (N + h) * cos_lat * Math.cos(lon));
            if (dstOffset < destination.size()) {
                destination.remove(dstOffset);
            }
            destination.add(dstOffset++, (N + h) * cos_lat * Math.sin(lon));
            if (dstOffset < destination.size()) {
                destination.remove(dstOffset);
            }
            destination.add(dstOffset++, (N * (1 - eccentricitySquared) + h) * sin_lat);
            points_indx += width;
            dstOffset += dstWidth;
        }
    }

    // Assumes "points" follow 3-d cartesian (x, y, z) specification
    public void geocentricToGeodetic(ArrayList<Double> points, int srcOffset,
                                     ArrayList<Double> destination, int dstOffset, int count) {
        // Reads X, Y, Z and writes lon and lat in degrees, plus height when hasHeight is set; here
        // the reversed walk steps back 6 reads and 2·dimSource writes per point.
        int points_indx = srcOffset;
        int dimSource = getDimSource();
        hasHeight = (dimSource >= 3);
        // Extra stride between points, used when source and destination overlap
        int width = 0;
        int dstWidth = 0;
        if (points == destination && points_indx < dstOffset) {
            if (count * dimSource + points_indx > dstOffset) {
                width = -2 * 3;
                dstWidth = -2 * dimSource;
                points_indx += 3 * (count - 1);
                dstOffset += dimSource * (count - 1);
            }
        }
        while (--count >= 0) {
            double X = points.get(points_indx++);
            double Y = points.get(points_indx++);
            double Z = points.get(points_indx++);
            // Latitude comes from one closed-form step through beta, not from iteration. For (a,
            // 0, 0): beta is 0, numLat is 0 and denLat is a(1 − e²), so sinLat is 0, cosLat is 1
            // and the result is lon 0, lat 0.
            double pSquared = X * X + Y * Y;
            double p = Math.sqrt(pSquared);
            double scaledZ = polarFactor * Z;
            double radius = Math.sqrt(scaledZ * scaledZ + pSquared);
            double sinBeta = scaledZ / radius;
            double cosBeta = p / radius;
            double numLat = semiMinorAxis * secondEccentricitySquared * (sinBeta * sinBeta * sinBeta) + Z;
            double denLat = p - semiMajorAxis * eccentricitySquared * (cosBeta * cosBeta * cosBeta);
            // Normalising gives sinLat and cosLat directly, and the height step below reuses them.
            double latNorm = Math.sqrt(numLat * numLat + denLat * denLat);
            double sinLat = numLat / latNorm;
            double cosLat = denLat / latNorm;

            double lon = SrsTransformer.radiansToDegrees(Math.atan2(Y, X));
            // atan keeps lat within ±90. On the polar axis, with p = 0 and Z ≠ 0, cosLat is 0, the
            // ratio is ±Infinity and atan returns ±90.
            double lat = SrsTransformer.radiansToDegrees(Math.atan(sinLat / cosLat));

            if (dstOffset < destination.size()) {
                destination.remove(dstOffset);
            }
            destination.add(dstOffset++, lon);
            if (dstOffset < destination.size()) {
                destination.remove(dstOffset);
            }
            destination.add(dstOffset++, lat);
            double h = 0;
            // When |lat| is at most about 67.5°, h = p/|cosLat| − N; nearer the poles, h =
            // Z/sinLat − N(1 − e²), which avoids dividing by a small cosLat. At (0, 0, b) this
            // gives b − b = 0.
            if (hasHeight) {
                double N = this.semiMajorAxis / Math.sqrt(1 - eccentricitySquared * (sinLat * sinLat));
                if (cosLat >= sinPiOverEight) {
                    h = (p / cosLat - N);
                } else if (cosLat <= -sinPiOverEight) {
                    h = (p / -cosLat - N);
                } else {
                    h = (Z / sinLat + N * (eccentricitySquared - 1.0));
                }
                if (dstOffset < destination.size()) {
                    destination.remove(dstOffset);
                }
                destination.add(dstOffset++, h);
            }
            // Applies the backward strides set above; they are 0 when the ranges do not overlap.
            points_indx += width;
            dstOffset += dstWidth;
        }
    }
}
