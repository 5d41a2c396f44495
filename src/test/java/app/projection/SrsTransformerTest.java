package app.projection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.junit.Test;

/**
 * SrsTransformer.transform, as Coordinates and geometry.Point call it. Expected values from proj4j's own
 * datum shift (+towgs84) and projection, with EPSG parameters.
 */
public class SrsTransformerTest {

    private static void assertXY(double x, double y, List<Double> actual, double tolerance) {
        assertEquals(x, actual.get(0), tolerance);
        assertEquals(y, actual.get(1), tolerance);
    }

    @Test
    public void appConversions() {
        // WGS84 <-> ETRS89 / UTM 30N <-> Spherical Mercator (the map's own conversions)
        assertXY(676536.952, 4613088.369, SrsTransformer.transform("EPSG:4326", "EPSG:25830", -0.88, 41.65), 0.01);
        assertXY(-0.88, 41.65, SrsTransformer.transform("EPSG:25830", "EPSG:4326", 676536.952, 4613088.369), 1e-7);
        assertXY(-97961.152, 5108694.476, SrsTransformer.transform("EPSG:25830", "EPSG:900913", 676536.952, 4613088.369), 0.01);
    }

    @Test
    public void datumShifts() {
        // ED50 (Helmert -84, -107, -120)
        assertXY(676650.160, 4613297.962, SrsTransformer.transform("EPSG:4326", "EPSG:23030", -0.88, 41.65), 0.01);
        // Spherical Mercator -> ED50 / UTM 31N (Barcelona): the destination zone, not zone 30
        assertXY(430710.212, 4582586.358, SrsTransformer.transform("EPSG:900913", "EPSG:23031", 241563.295, 5070037.885), 0.02);
        // NTF (Clarke 1880 IGN) / Lambert II etendu, Paris
        assertXY(600990.892, 2427961.512, SrsTransformer.transform("EPSG:4326", "EPSG:27572", 2.35, 48.85), 0.01);
    }

    @Test
    public void unsupportedCodeGivesNull() {
        assertNull(SrsTransformer.transform("EPSG:4326", "EPSG:3857", -0.88, 41.65));
        assertNull(SrsTransformer.transform("EPSG:3857", "EPSG:4326", -97961.152, 5108694.476));
    }
}
