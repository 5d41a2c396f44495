/*
 * Converts single 2D points between geographic, UTM, Lambert and spherical Mercator reference
 * systems named by EPSG code strings. Ellipsoids, datums, projection definitions, Helmert shift
 * matrices and converters are all built once as static fields during class initialization, and
 * every call shares them. transform picks a conversion method from the origin and destination
 * codes. Most methods chain the same steps: unproject, geodetic to geocentric, one or two matrix
 * shifts, geocentric to geodetic, then project, each writing into a freshly allocated list. A
 * supported pair returns a new ArrayList of output coordinates; an unsupported pair prints a
 * console line and returns null.
 */
package app.projection;

import geo.crs.ClassicDatum;
import geo.crs.EllipsoidDatum;
import geo.ellipsoid.Ellipsoid;
import geo.ellipsoid.EllipsoidFactory;
import geo.ellipsoid.Wgs84Provider;
import geo.operation.ConicOperation;
import geo.operation.ProjectionDefinition;
import geo.operation.ProjectionOperation;
import geo.operation.TransverseMercatorOperation;
import geo.units.EllipsoidSettings;
import java.util.ArrayList;

/**
 * Every member is static, so the class works as a shared toolbox with no per-instance state. All
 * conversion objects exist as soon as the class is loaded.
 */
public class SrsTransformer {

    // Parámetros de la proyección Lambert
    public static double lonOrigin = 2.337229167;
    /**
     * The Lambert constants are read once, when lambertParis is built further down. Reassigning
     * these public fields afterwards does not change lambertParis or lambertOperation, which keep
     * the values copied during class initialization.
     */
    public static double latOrigin = 46.8;
    public static double falseNorthing = 2200000.0;
    public static double falseEasting = 600000.0;
    /**
     * Goes into the last slot of the lambertParis constructor, the same slot where every UTM
     * definition passes utmScaleFactor.
     */
    public static double scaleFactor = 0.99987742;

    // Parámetros entre el EDS de Paris y el WGS84
    public static HelmertParams helmertParams = new HelmertParams (168.0, -60.0, 320.0, 0.0, 0.0, 0.0, 0.0);

    // EDS de Paris
    public static EllipsoidDatum parisDatum = new EllipsoidDatum (
        "Nouvelle Triangulation Francaise Paris",
        new ClassicDatum (),
        EllipsoidFactory.create("Clarke 1880", 6378249.200, 293.4660212936269, new EllipsoidSettings()),
        helmertParams
    );
    /**
     * Taken from the datum rather than built again, so parisDatum, lambertParis and
     * lambertConverter all share the same Clarke 1880 ellipsoid object.
     */
    public static Ellipsoid parisEllipsoid = parisDatum.getEllipsoid();

    /**
     * Static initializers run in textual order, and Java rejects a simple-name forward reference
     * in a static initializer. For that reason parisEllipsoid and the Lambert constants must stay
     * declared above this field. The axes are read from the ellipsoid instead of being repeated as
     * literals.
     */
    public static ProjectionDefinition lambertParis = new ProjectionDefinition (
        "Lambert Conformal Conic",
        "Lambert",
        parisEllipsoid.getSemiMinorAxis(),
        parisEllipsoid.getSemiMajorAxis(),
        falseNorthing,
        falseEasting,
        lonOrigin,
        latOrigin,
        scaleFactor
    );

    /**
     * One instance serves every Lambert path: project for conversions into EPSG:27572 and
     * unproject for conversions out of it. Each call passes the label "LAMBERT".
     */
    public static ConicOperation lambertOperation = new ConicOperation (lambertParis);

    /**
     * Converts between geodetic and geocentric coordinates on the Clarke 1880 ellipsoid. Lambert
     * paths use it on the Paris side of the helmertAlt matrices, just before projecting or just
     * after unprojecting.
     */
    public static EllipsoidGeodeticConverter lambertConverter =
        new EllipsoidGeodeticConverter (parisEllipsoid);
    
    // Parámetros de las proyecciones UTM
    public static int    zone28 = 28;
    /**
     * These zone numbers only feed the meridian formulas below. zone28 is an int and the rest are
     * doubles, but every product 6.0 * zone is computed in double either way.
     */
    public static double zone29 = 29, zone30 = 30, zone31 = 31, zone32 = 32;
    public static double zone33 = 33, zone34 = 34, zone35 = 35, zone36 = 36, zone37 = 37, zone38 = 38;
    /**
     * The central meridian of zone n is -183 + 6n degrees. Zone 28 gives -183 + 168 = -15, zone 30
     * gives -3, zone 31 gives 3 and zone 38 gives 45, so neighbouring zones are 6 degrees apart.
     */
    public static double zone28Meridian = -183.0  + 6.0 * zone28;
    public static double zone29Meridian = -183.0  + 6.0 * zone29;
    public static double zone30Meridian = -183.0  + 6.0 * zone30;
    public static double zone31Meridian = -183.0  + 6.0 * zone31;
    public static double zone32Meridian = -183.0  + 6.0 * zone32;
    public static double zone33Meridian = -183.0  + 6.0 * zone33;
    public static double zone34Meridian = -183.0  + 6.0 * zone34;
    public static double zone35Meridian = -183.0  + 6.0 * zone35;
    public static double zone36Meridian = -183.0  + 6.0 * zone36;
    public static double zone37Meridian = -183.0  + 6.0 * zone37;
    public static double zone38Meridian = -183.0  + 6.0 * zone38;
    /**
     * All 22 UTM definitions share the zero offsets, the 500000 offset and the 0.9996 scale:
     * eleven zones for ETRS89 and eleven for ED50. Only the ellipsoid axes and the central
     * meridian vary between them.
     */
    public static double noFalseNorthing = 0;
    public static double noFalseEasting = 0;
    public static double utmFalseEasting = 500000;
    public static double utmScaleFactor = 0.9996;

    /// Parámetros del EDS ED50
    public static HelmertParams  ed50DatumShift  =
        new HelmertParams (-84.0, -107.0, -120.0);
    
    /**
     * ed50DatumShift, declared just above, goes into the datum here. The conversion methods shown
     * below shift ED50 points with the separate helmertForward and helmertInverse matrices, whose
     * translation column holds the same three numbers.
     */
    public static EllipsoidDatum ed50Datum       =
        new EllipsoidDatum (
            "European Datum 50",
            new ClassicDatum (),
            EllipsoidFactory.create(
                "International 1924",
                6378388.000,
                297.0000000000000,
                new EllipsoidSettings ()
            ),
            ed50DatumShift
        );

    /**
     * Supplies the axes for all eleven ED50 UTM definitions and for ed50Converter. It must stay
     * above them in declaration order.
     */
    public static Ellipsoid      ed50Ellipsoid   = ed50Datum.getEllipsoid();

    // Parámetros del EDS ETRS89
    public static EllipsoidDatum etrs89Datum     =
        new EllipsoidDatum (
            "European Terrestrial Reference System",
            new ClassicDatum (),
            EllipsoidFactory.create(
                "GRS 1980",
                6378137.000,
                298.257222,
                new EllipsoidSettings ()
            ),
            new HelmertParams ()
        );

    /**
     * The GRS 1980 axes taken here feed every ETRS89 UTM definition and etrs89Converter. The datum
     * itself is given a default-constructed HelmertParams.
     */
    public static Ellipsoid      etrs89Ellipsoid   = etrs89Datum.getEllipsoid();

    // Definiciones de las proyecciones UTM para ETRS89
    public static ProjectionDefinition         etrs89Utm28Projection = new ProjectionDefinition (
        "ETRS89 / UTM Norte",
        "Transverse_Mercator",
        etrs89Ellipsoid.getSemiMinorAxis(),
        etrs89Ellipsoid.getSemiMajorAxis(),
        noFalseEasting,
        utmFalseEasting,
        zone28Meridian,
        noFalseNorthing,
        utmScaleFactor
    );

    /**
     * Each ETRS89 zone definition matches its neighbours except for the central meridian field.
     * They all carry the same name string, so the name alone does not identify the zone; the field
     * a getter returns does.
     */
    public static ProjectionDefinition         etrs89Utm29Projection = new ProjectionDefinition (
        "ETRS89 / UTM Norte",
        "Transverse_Mercator",
        etrs89Ellipsoid.getSemiMinorAxis(),
        etrs89Ellipsoid.getSemiMajorAxis(),
        noFalseEasting,
        utmFalseEasting,
        zone29Meridian,
        noFalseNorthing,
        utmScaleFactor
    );

    public static ProjectionDefinition         etrs89Utm30Projection = new ProjectionDefinition (
        "ETRS89 / UTM Norte",
        "Transverse_Mercator",
        etrs89Ellipsoid.getSemiMinorAxis(),
        etrs89Ellipsoid.getSemiMajorAxis(),
        noFalseEasting,
        utmFalseEasting,
        zone30Meridian,
        noFalseNorthing,
        utmScaleFactor
    );
    
    public static ProjectionDefinition         etrs89Utm31Projection = new ProjectionDefinition (
        "ETRS89 / UTM Norte",
        "Transverse_Mercator",
        etrs89Ellipsoid.getSemiMinorAxis(),
        etrs89Ellipsoid.getSemiMajorAxis(),
        noFalseEasting,
        utmFalseEasting,
        zone31Meridian,
        noFalseNorthing,
        utmScaleFactor
    );

    public static ProjectionDefinition         etrs89Utm32Projection = new ProjectionDefinition (
        "ETRS89 / UTM Norte",
        "Transverse_Mercator",
        etrs89Ellipsoid.getSemiMinorAxis(),
        etrs89Ellipsoid.getSemiMajorAxis(),
        noFalseEasting,
        utmFalseEasting,
        zone32Meridian,
        noFalseNorthing,
        utmScaleFactor
    );

    public static ProjectionDefinition         etrs89Utm33Projection = new ProjectionDefinition (
        "ETRS89 / UTM Norte",
        "Transverse_Mercator",
        etrs89Ellipsoid.getSemiMinorAxis(),
        etrs89Ellipsoid.getSemiMajorAxis(),
        noFalseEasting,
        utmFalseEasting,
        zone33Meridian,
        noFalseNorthing,
        utmScaleFactor
    );

    public static ProjectionDefinition         etrs89Utm34Projection = new ProjectionDefinition (
        "ETRS89 / UTM Norte",
        "Transverse_Mercator",
        etrs89Ellipsoid.getSemiMinorAxis(),
        etrs89Ellipsoid.getSemiMajorAxis(),
        noFalseEasting,
        utmFalseEasting,
        zone34Meridian,
        noFalseNorthing,
        utmScaleFactor
    );

    public static ProjectionDefinition         etrs89Utm35Projection = new ProjectionDefinition (
        "ETRS89 / UTM Norte",
        "Transverse_Mercator",
        etrs89Ellipsoid.getSemiMinorAxis(),
        etrs89Ellipsoid.getSemiMajorAxis(),
        noFalseEasting,
        utmFalseEasting,
        zone35Meridian,
        noFalseNorthing,
        utmScaleFactor
    );

    public static ProjectionDefinition         etrs89Utm36Projection = new ProjectionDefinition (
        "ETRS89 / UTM Norte",
        "Transverse_Mercator",
        etrs89Ellipsoid.getSemiMinorAxis(),
        etrs89Ellipsoid.getSemiMajorAxis(),
        noFalseEasting,
        utmFalseEasting,
        zone36Meridian,
        noFalseNorthing,
        utmScaleFactor
    );

    public static ProjectionDefinition         etrs89Utm37Projection = new ProjectionDefinition (
        "ETRS89 / UTM Norte",
        "Transverse_Mercator",
        etrs89Ellipsoid.getSemiMinorAxis(),
        etrs89Ellipsoid.getSemiMajorAxis(),
        noFalseEasting,
        utmFalseEasting,
        zone37Meridian,
        noFalseNorthing,
        utmScaleFactor
    );

    public static ProjectionDefinition         etrs89Utm38Projection = new ProjectionDefinition (
        "ETRS89 / UTM Norte",
        "Transverse_Mercator",
        etrs89Ellipsoid.getSemiMinorAxis(),
        etrs89Ellipsoid.getSemiMajorAxis(),
        noFalseEasting,
        utmFalseEasting,
        zone38Meridian,
        noFalseNorthing,
        utmScaleFactor
    );

    // Definiciones de las proyecciones UTM para ED50
    public static ProjectionDefinition         ed50Utm28Projection = new ProjectionDefinition (
        "ED50 / UTM Norte",
        "Transverse_Mercator",
        ed50Ellipsoid.getSemiMinorAxis(),
        ed50Ellipsoid.getSemiMajorAxis(),
        noFalseEasting,
        utmFalseEasting,
        zone28Meridian,
        noFalseNorthing,
        utmScaleFactor
    );

    /**
     * Same layout as the ETRS89 definitions, but the axes come from ed50Ellipsoid. The same
     * latitude and longitude therefore projects to different metres than under ETRS89.
     */
    public static ProjectionDefinition         ed50Utm29Projection = new ProjectionDefinition (
        "ED50 / UTM Norte",
        "Transverse_Mercator",
        ed50Ellipsoid.getSemiMinorAxis(),
        ed50Ellipsoid.getSemiMajorAxis(),
        noFalseEasting,
        utmFalseEasting,
        zone29Meridian,
        noFalseNorthing,
        utmScaleFactor
    );

    public static ProjectionDefinition         ed50Utm30Projection = new ProjectionDefinition (
        "ED50 / UTM Norte",
        "Transverse_Mercator",
        ed50Ellipsoid.getSemiMinorAxis(),
        ed50Ellipsoid.getSemiMajorAxis(),
        noFalseEasting,
        utmFalseEasting,
        zone30Meridian,
        noFalseNorthing,
        utmScaleFactor
    );
    
    public static ProjectionDefinition         ed50Utm31Projection = new ProjectionDefinition (
        "ED50 / UTM Norte",
        "Transverse_Mercator",
        ed50Ellipsoid.getSemiMinorAxis(),
        ed50Ellipsoid.getSemiMajorAxis(),
        noFalseEasting,
        utmFalseEasting,
        zone31Meridian,
        noFalseNorthing,
        utmScaleFactor
    );

    public static ProjectionDefinition         ed50Utm32Projection = new ProjectionDefinition (
        "ED50 / UTM Norte",
        "Transverse_Mercator",
        ed50Ellipsoid.getSemiMinorAxis(),
        ed50Ellipsoid.getSemiMajorAxis(),
        noFalseEasting,
        utmFalseEasting,
        zone32Meridian,
        noFalseNorthing,
        utmScaleFactor
    );

    public static ProjectionDefinition         ed50Utm33Projection = new ProjectionDefinition (
        "ED50 / UTM Norte",
        "Transverse_Mercator",
        ed50Ellipsoid.getSemiMinorAxis(),
        ed50Ellipsoid.getSemiMajorAxis(),
        noFalseEasting,
        utmFalseEasting,
        zone33Meridian,
        noFalseNorthing,
        utmScaleFactor
    );

    public static ProjectionDefinition         ed50Utm34Projection = new ProjectionDefinition (
        "ED50 / UTM Norte",
        "Transverse_Mercator",
        ed50Ellipsoid.getSemiMinorAxis(),
        ed50Ellipsoid.getSemiMajorAxis(),
        noFalseEasting,
        utmFalseEasting,
        zone34Meridian,
        noFalseNorthing,
        utmScaleFactor
    );

    public static ProjectionDefinition         ed50Utm35Projection = new ProjectionDefinition (
        "ED50 / UTM Norte",
        "Transverse_Mercator",
        ed50Ellipsoid.getSemiMinorAxis(),
        ed50Ellipsoid.getSemiMajorAxis(),
        noFalseEasting,
        utmFalseEasting,
        zone35Meridian,
        noFalseNorthing,
        utmScaleFactor
    );

    public static ProjectionDefinition         ed50Utm36Projection = new ProjectionDefinition (
        "ED50 / UTM Norte",
        "Transverse_Mercator",
        ed50Ellipsoid.getSemiMinorAxis(),
        ed50Ellipsoid.getSemiMajorAxis(),
        noFalseEasting,
        utmFalseEasting,
        zone36Meridian,
        noFalseNorthing,
        utmScaleFactor
    );

    public static ProjectionDefinition         ed50Utm37Projection = new ProjectionDefinition (
        "ED50 / UTM Norte",
        "Transverse_Mercator",
        ed50Ellipsoid.getSemiMinorAxis(),
        ed50Ellipsoid.getSemiMajorAxis(),
        noFalseEasting,
        utmFalseEasting,
        zone37Meridian,
        noFalseNorthing,
        utmScaleFactor
    );

    public static ProjectionDefinition         ed50Utm38Projection = new ProjectionDefinition (
        "ED50 / UTM Norte",
        "Transverse_Mercator",
        ed50Ellipsoid.getSemiMinorAxis(),
        ed50Ellipsoid.getSemiMajorAxis(),
        noFalseEasting,
        utmFalseEasting,
        zone38Meridian,
        noFalseNorthing,
        utmScaleFactor
    );

    // Operaciones UTM para ETRS89
    public static TransverseMercatorOperation etrs89Utm28Operation =
        new TransverseMercatorOperation (etrs89Utm28Projection);
    
    /**
     * Each zone operation is created once at class load and reused by every call.
     * getEtrs89UtmOperation is the only place in the shown code that maps a zone number onto these
     * fields.
     */
    public static TransverseMercatorOperation etrs89Utm29Operation =
        new TransverseMercatorOperation (etrs89Utm29Projection);
    
    public static TransverseMercatorOperation etrs89Utm30Operation =
        new TransverseMercatorOperation (etrs89Utm30Projection);
    
    public static TransverseMercatorOperation etrs89Utm31Operation =
        new TransverseMercatorOperation (etrs89Utm31Projection);
    
    public static TransverseMercatorOperation etrs89Utm32Operation =
        new TransverseMercatorOperation (etrs89Utm32Projection);
    
    public static TransverseMercatorOperation etrs89Utm33Operation =
        new TransverseMercatorOperation (etrs89Utm33Projection);
    
    public static TransverseMercatorOperation etrs89Utm34Operation =
        new TransverseMercatorOperation (etrs89Utm34Projection);
    
    public static TransverseMercatorOperation etrs89Utm35Operation =
        new TransverseMercatorOperation (etrs89Utm35Projection);
    
    public static TransverseMercatorOperation etrs89Utm36Operation =
        new TransverseMercatorOperation (etrs89Utm36Projection);
    
    public static TransverseMercatorOperation etrs89Utm37Operation =
        new TransverseMercatorOperation (etrs89Utm37Projection);
    
    public static TransverseMercatorOperation etrs89Utm38Operation =
        new TransverseMercatorOperation (etrs89Utm38Projection);
    
    // Operaciones UTM para ED50
    public static TransverseMercatorOperation ed50Utm28Operation =
        new TransverseMercatorOperation (ed50Utm28Projection);
    
    /**
     * The ED50 counterparts of the ETRS89 operations, selected by getEd50UtmOperation. The
     * zone-to-field mapping is the same one, 28 through 38.
     */
    public static TransverseMercatorOperation ed50Utm29Operation =
        new TransverseMercatorOperation (ed50Utm29Projection);
    
    public static TransverseMercatorOperation ed50Utm30Operation =
        new TransverseMercatorOperation (ed50Utm30Projection);
    
    public static TransverseMercatorOperation ed50Utm31Operation =
        new TransverseMercatorOperation (ed50Utm31Projection);
    
    public static TransverseMercatorOperation ed50Utm32Operation =
        new TransverseMercatorOperation (ed50Utm32Projection);
    
    public static TransverseMercatorOperation ed50Utm33Operation =
        new TransverseMercatorOperation (ed50Utm33Projection);
    
    public static TransverseMercatorOperation ed50Utm34Operation =
        new TransverseMercatorOperation (ed50Utm34Projection);
    
    public static TransverseMercatorOperation ed50Utm35Operation =
        new TransverseMercatorOperation (ed50Utm35Projection);
    
    public static TransverseMercatorOperation ed50Utm36Operation =
        new TransverseMercatorOperation (ed50Utm36Projection);
    
    public static TransverseMercatorOperation ed50Utm37Operation =
        new TransverseMercatorOperation (ed50Utm37Projection);
    
    public static TransverseMercatorOperation ed50Utm38Operation =
        new TransverseMercatorOperation (ed50Utm38Projection);
    
    // Matrices de traslación de Helmert (ED50 y NTF Paris)
    protected static double []     datumShiftToWgs84       =
        new double [] {
            1.0,    0.0,    0.0,    -84.0,
            0.0,    1.0,    0.0,    -107.0,
            0.0,    0.0,    1.0,    -120.0,
            0.0,    0.0,    0.0,    1.0
        };
    /**
     * Each of these arrays is laid out as four rows of four: an identity 3x3 block, the
     * translation in the fourth column, and a bottom row of 0 0 0 1. This array negates the
     * translation of datumShiftToWgs84 over the same identity block, so the two matrices are exact
     * inverses. Applying one after the other returns the starting geocentric point.
     */
    protected static double []     datumShiftFromWgs84     =
        new double [] {
            1.0,    0.0,    0.0,    84.0,
            0.0,    1.0,    0.0,    107.0,
            0.0,    0.0,    1.0,    120.0,
            0.0,    0.0,    0.0,    1.0
        };
    /**
     * Same shape, for the Paris datum: -168, -60 and 320 in this matrix, and the negated 168, 60
     * and -320 in datumShiftAltFromWgs84. Together they form the second inverse pair.
     */
    protected static double []     datumShiftAltToWgs84    =
        new double [] {
            1.0,    0.0,    0.0,    -168.0,
            0.0,    1.0,    0.0,    -60.0,
            0.0,    0.0,    1.0,    320.0,
            0.0,    0.0,    0.0,    1.0
        };
    protected static double []     datumShiftAltFromWgs84  =
        new double [] {
            1.0,    0.0,    0.0,    168.0,
            0.0,    1.0,    0.0,    60.0,
            0.0,    0.0,    1.0,    -320.0,
            0.0,    0.0,    0.0,    1.0
        };

    // Matrices de datum de Helmert
    public static Matrix2         helmertForward =
        new Matrix2 (4, 4, datumShiftToWgs84);
    
    /**
     * Matrix2 is built from the arrays declared above, so the arrays must stay declared first.
     * helmertForward is used when leaving ED50 and helmertInverse when entering it. A path that
     * goes from ED50 back to ED50 through both would cancel the shift.
     */
    public static Matrix2         helmertInverse =
        new Matrix2 (4, 4, datumShiftFromWgs84);
    
    /**
     * helmertAltForward is used when leaving the Paris datum after a Lambert unproject, and
     * helmertAltInverse when entering it before a Lambert project. Paths between ED50 and Lambert
     * apply one ED50 matrix and one Alt matrix in sequence.
     */
    public static Matrix2         helmertAltForward =
        new Matrix2 (4, 4, datumShiftAltToWgs84);
    
    public static Matrix2         helmertAltInverse =
        new Matrix2 (4, 4, datumShiftAltFromWgs84);
    
    // Conversores entre las diferentes coordenadas geodésicas y geocéntricas
    public static EllipsoidGeodeticConverter ed50Converter =
        new EllipsoidGeodeticConverter (ed50Ellipsoid);
    
    /**
     * Converts on the GRS 1980 ellipsoid. ETRS89 and ETRS89 UTM paths use it, and it also reads
     * the point back after a shift out of ED50 or the Paris datum.
     */
    public static EllipsoidGeodeticConverter etrs89Converter =
        new EllipsoidGeodeticConverter (etrs89Ellipsoid);
    
    /**
     * Built from the shared Wgs84Provider instance instead of an EllipsoidFactory call with
     * literal axes, as the other three converters are.
     */
    public static EllipsoidGeodeticConverter wgs84Converter =
        new EllipsoidGeodeticConverter (
            Wgs84Provider.getInstance()
        );

    // Lista de SRSs soportados
    protected static String[] supportedSrsCodes =
        new String [] {
            "EPSG:4258",
            "EPSG:4326",
            "EPSG:4230",
            "EPSG:25828",
            "EPSG:25829",
            "EPSG:25830",
            "EPSG:25831",
            "EPSG:23028",
            "EPSG:23029",
            "EPSG:23030",
            "EPSG:23031",
            "EPSG:900913",
        };

    // Descripción de los SRS soportados
    protected static String[] supportedSrsDescriptions =
        new String [] {
            "lon-lat, ETRS89",
            "lon-lat, WGS84",
            "lon-lat, ED50",
            "UTM28N, ETRS89",
            "UTM29N, ETRS89",
            "UTM30N, ETRS89",
            "UTM31N, ETRS89",
            "UTM28N, ED50",
            "UTM29N, ED50",
            "UTM30N, ED50",
            "UTM31N, ED50",
            "Spherical Mercator, WGS84",
        };

    // Descripción larga de los SRS soportados
    protected static String[] supportedSrsLongDescriptions =
        new String [] {
            "EPSG:4258 (lon-lat, ETRS89)",
            "EPSG:4326 (lon-lat, WGS84)",
            "EPSG:4230 (lon-lat, ED50)",
            "EPSG:25828 (UTM28N, ETRS89)",
            "EPSG:25829 (UTM29N, ETRS89)",
            "EPSG:25830 (UTM30N, ETRS89)",
            "EPSG:25831 (UTM31N, ETRS89)",
            "EPSG:23028 (UTM28N, ED50)",
            "EPSG:23029 (UTM29N, ED50)",
            "EPSG:23030 (UTM30N, ED50)",
            "EPSG:23031 (UTM31N, ED50)",
            "EPSG:900913 (Spherical Mercator, WGS84)",
        };
    
    /**
     * The codes, short descriptions and long descriptions arrays above are parallel: index i in
     * each describes the same system, and each holds twelve entries. An entry must therefore be
     * added or removed at the same index in all three. This array keeps only the eight UTM codes,
     * in the same order, and leaves out the geographic and spherical Mercator codes.
     */
    protected static String[] projectedSrsCodes =
        new String [] {
            "EPSG:25828",
            "EPSG:25829",
            "EPSG:25830",
            "EPSG:25831",
            "EPSG:23028",
            "EPSG:23029",
            "EPSG:23030",
            "EPSG:23031",
        };
    
    /**
     * Holds the same eleven entries as supportedSrsCodes, in the same order, without the final
     * EPSG:900913.
     */
    protected static String[] prioritySrsCodes =
        new String [] {
            "EPSG:4258",
            "EPSG:4326",
            "EPSG:4230",
            "EPSG:25828",
            "EPSG:25829",
            "EPSG:25830",
            "EPSG:25831",
            "EPSG:23028",
            "EPSG:23029",
            "EPSG:23030",
            "EPSG:23031",
        };

    // Devuelve la zona UTM del código SRS pasado, o -1 si no es UTM
    public static int parseEpsgZone (String srsCode) {
        
        // Stays -1 for any code that starts with neither UTM prefix, such as EPSG:4326 or
        // EPSG:900913. The zone getters treat -1 like any other unknown zone.
        int zone = -1;

        // The test is textual only. EPSG:23030 yields suffix 30 and EPSG:25831 yields 31, while a
        // code such as EPSG:2303 also matches and yields 3, which the getters then handle as an
        // unknown zone.
        if (srsCode.startsWith("EPSG:230") == true) {

            // The suffix starts right after the eight-character prefix and runs to the end of the
            // code, so everything after EPSG:230 or EPSG:258 counts as the zone.
            String zoneString = srsCode.substring (
                new String("EPSG:230").length(),
                srsCode.length()
            );

            // The Integer is unboxed into zone. An empty or non-numeric suffix, as in EPSG:230
            // alone or EPSG:230AB, throws NumberFormatException, and nothing in this method
            // catches it, so the exception reaches transform's caller.
            zone = new Integer(zoneString);

        } else if (srsCode.startsWith("EPSG:258") == true) {

            String zoneString = srsCode.substring (
                new String("EPSG:258").length(),
                srsCode.length()
            );

            // Same parse for the ETRS89 prefix, with the same exception on an empty or non-numeric
            // suffix.
            zone = new Integer(zoneString);
        }
        
        return zone;
    }

    // Devuelve la operación UTM para el EDS ETRS89 de la zona pasada
    // como parámetro (entre 28 y 38)
    public static ProjectionOperation
    getEtrs89UtmOperation (int zone) {
        
        // Zones 28 through 38 map onto the prebuilt fields.
        switch (zone) {
            
        case 28: return etrs89Utm28Operation;
        case 29: return etrs89Utm29Operation;
        case 30: return etrs89Utm30Operation;
        case 31: return etrs89Utm31Operation;
        case 32: return etrs89Utm32Operation;
        case 33: return etrs89Utm33Operation;
        case 34: return etrs89Utm34Operation;
        case 35: return etrs89Utm35Operation;
        case 36: return etrs89Utm36Operation;
        case 37: return etrs89Utm37Operation;
        case 38: return etrs89Utm38Operation;
        // Any other value, including -1 from parseEpsgZone, only prints a notice and falls back to
        // zone 30, whose central meridian is -3 degrees. Callers therefore always receive a usable
        // operation and cannot detect the substitution from the return value.
        default:
            
            System.out.println (
                "Zona " + zone +
                " no disponible en UTM con ETRS89"
            );
            
            return etrs89Utm30Operation;
        }
    }

    // Devuelve la operación UTM para el EDS ED50 de la zona pasada
    // como parámetro (entre 28 y 38)
    public static ProjectionOperation
    getEd50UtmOperation (int zone) {
        
        // Same mapping and the same zone-30 fallback as getEtrs89UtmOperation, but over the ED50
        // operations. A bad zone prints a notice and does not throw.
        switch (zone) {
            
        case 28: return ed50Utm28Operation;
        case 29: return ed50Utm29Operation;
        case 30: return ed50Utm30Operation;
        case 31: return ed50Utm31Operation;
        case 32: return ed50Utm32Operation;
        case 33: return ed50Utm33Operation;
        case 34: return ed50Utm34Operation;
        case 35: return ed50Utm35Operation;
        case 36: return ed50Utm36Operation;
        case 37: return ed50Utm37Operation;
        case 38: return ed50Utm38Operation;
        default:
            
            System.out.println (
                "Zona " + zone +
                " no disponible en UTM con ED50"
            );
            
            return ed50Utm30Operation;
        }
    }

    /**
     * Dispatches first on the origin code and then on the destination code. Each branch returns
     * the list from one specific conversion method. Codes are matched by exact string comparison,
     * except the EPSG:230 and EPSG:258 families, which are matched by prefix.
     */
    public static ArrayList<Double>
    transform (String srsCodeOrigin, String srsCodeDest,
       double x, double y)
    {
        // Only the equal-codes shortcut assigns this variable. Every other path returns a
        // conversion method's list or null directly.
        ArrayList<Double> coord = null;

        // Un código null se trata como el texto "null"
        srsCodeOrigin = "" + srsCodeOrigin;
        // Because of the concatenation, the later compareTo and startsWith calls never see null.
        // Two null codes become "null" and "null", compare equal, and return the input unchanged.
        // A single null falls through to a not-available branch and returns null.
        srsCodeDest = "" + srsCodeDest;

        // Equal codes short-circuit with a new list holding x and y unchanged. This happens even
        // for a code that no branch below would accept, such as EPSG:9999 to EPSG:9999.
        if (srsCodeOrigin.compareTo(srsCodeDest) == 0) {

            coord = new ArrayList<Double>();
            coord.add (x);
            coord.add (y);
            
            return coord;
        }

        // Conversiones desde EPSG:4326 (WGS84)
        if (srsCodeOrigin.compareTo ("EPSG:4326") == 0) {
            // Exact codes are tested before the prefix families. A prefix match parses the zone
            // from the destination code, so EPSG:4326 to EPSG:23030 calls wgs84ToEd50Utm(x, y,
            // 30).
            if (srsCodeDest.compareTo("EPSG:4230") == 0) {
                return wgs84ToEd50 (x, y);
            } else if (srsCodeDest.compareTo("EPSG:4258") == 0) {
                return wgs84ToEtrs89 (x, y);
            } else if (srsCodeDest.startsWith("EPSG:230") == true) {
                return wgs84ToEd50Utm (x, y, parseEpsgZone (srsCodeDest));
            } else if (srsCodeDest.startsWith("EPSG:258") == true) {
                return wgs84ToEtrs89Utm (x, y, parseEpsgZone (srsCodeDest));
            } else if (srsCodeDest.compareTo("EPSG:27572") == 0) {
                return wgs84ToLambert (x, y);
            } else if (srsCodeDest.compareTo("EPSG:900913") == 0) {
                return wgs84ToSphericalMercator (x, y);
            } else {

                System.out.println (
                    "El srs " + srsCodeDest + " no est\ufffd disponible"
                );

                // Returning null, together with the console line, is how an unsupported
                // destination is reported. Callers must check for null before reading coordinates.
                return null;
            }

        // Conversiones desde EPSG:4230 (ED50)
        } else if (srsCodeOrigin.compareTo ("EPSG:4230") == 0) {
            
            // The ED50 origin offers the same destination set as the WGS84 origin, routed to the
            // ed50 methods.
            if (srsCodeDest.compareTo("EPSG:4326") == 0) {
                return ed50ToWgs84 (x, y);
            } else if (srsCodeDest.compareTo("EPSG:4258") == 0) {
                return ed50ToEtrs89 (x, y);
            } else if (srsCodeDest.startsWith("EPSG:230") == true) {
                return ed50ToEd50Utm (x, y, parseEpsgZone (srsCodeDest));
            } else if (srsCodeDest.startsWith("EPSG:258") == true) {
                return ed50ToEtrs89Utm (x, y, parseEpsgZone (srsCodeDest));
            } else if (srsCodeDest.compareTo("EPSG:27572") == 0) {
                return ed50ToLambert (x, y);
            } else if (srsCodeDest.compareTo("EPSG:900913") == 0) {
                return ed50ToSphericalMercator (x, y, parseEpsgZone (srsCodeDest));
            } else {

                System.out.println (
                    "El srs " + srsCodeDest + " no est\ufffd disponible"
                );

                return null;
            }

        // Conversiones desde EPSG:4258 (ETRS89)
        } else if (srsCodeOrigin.compareTo ("EPSG:4258") == 0) {
            
            // The ETRS89 origin offers the same destination set again, routed to the etrs89
            // methods.
            if (srsCodeDest.compareTo("EPSG:4230") == 0) {
                return etrs89ToEd50 (x, y);
            } else if (srsCodeDest.compareTo("EPSG:4326") == 0) {
                return etrs89ToWgs84 (x, y);
            } else if (srsCodeDest.startsWith("EPSG:230") == true) {
                return etrs89ToEd50Utm (x, y, parseEpsgZone (srsCodeDest));
            } else if (srsCodeDest.startsWith("EPSG:258") == true) {
                return etrs89ToEtrs89Utm (x, y, parseEpsgZone (srsCodeDest));
            } else if (srsCodeDest.compareTo("EPSG:27572") == 0) {
                return etrs89ToLambert (x, y);
            } else if (srsCodeDest.compareTo("EPSG:900913") == 0) {
                return etrs89ToSphericalMercator (x, y, parseEpsgZone (srsCodeDest));
            } else {

                System.out.println (
                    "El srs " + srsCodeDest + " no est\ufffd disponible"
                );

                return null;
            }

        // Conversiones desde UTM en ED50
        } else if (srsCodeOrigin.startsWith("EPSG:230") == true) {
            
            // For a UTM origin, the zone comes from the origin code. For UTM-to-UTM both codes are
            // parsed, so EPSG:23030 to EPSG:25831 calls ed50UtmToEtrs89Utm(x, y, 30, 31).
            if (srsCodeDest.compareTo("EPSG:4230") == 0) {
                return ed50UtmToEd50 (x, y, parseEpsgZone (srsCodeOrigin));
            } else if (srsCodeDest.compareTo("EPSG:4258") == 0) {
                return ed50UtmToEtrs89 (x, y, parseEpsgZone (srsCodeOrigin));
            } else if (srsCodeDest.compareTo("EPSG:4326") == 0) {
                return ed50UtmToWgs84 (x, y, parseEpsgZone (srsCodeOrigin));
            } else if (srsCodeDest.startsWith("EPSG:230") == true) {
                return ed50UtmToEd50Utm (x, y, parseEpsgZone (srsCodeOrigin), parseEpsgZone(srsCodeDest));
            } else if (srsCodeDest.startsWith("EPSG:258") == true) {
                return ed50UtmToEtrs89Utm (x, y, parseEpsgZone (srsCodeOrigin), parseEpsgZone(srsCodeDest));
            } else if (srsCodeDest.compareTo("EPSG:27572") == 0) {
                return ed50UtmToLambert (x, y, parseEpsgZone (srsCodeOrigin));
            } else if (srsCodeDest.compareTo("EPSG:900913") == 0) {
                return ed50UtmToSphericalMercator (x, y, parseEpsgZone (srsCodeOrigin));
            } else {

                System.out.println (
                    "El srs " + srsCodeDest + " no est\ufffd disponible"
                );

                return null;
            }
        
        // Conversiones desde UTM en ETRS89
        } else if (srsCodeOrigin.startsWith("EPSG:258") == true) {
            
            // Mirrors the ED50 UTM branch, with the origin zone parsed from an EPSG:258 code.
            if (srsCodeDest.compareTo("EPSG:4230") == 0) {
                return etrs89UtmToEd50 (x, y, parseEpsgZone(srsCodeOrigin));
            } else if (srsCodeDest.compareTo("EPSG:4258") == 0) {
                return etrs89UtmToEtrs89 (x, y, parseEpsgZone(srsCodeOrigin));
            } else if (srsCodeDest.compareTo("EPSG:4326") == 0) {
                return etrs89UtmToWgs84 (x, y, parseEpsgZone(srsCodeOrigin));
            } else if (srsCodeDest.startsWith("EPSG:230") == true) {
                return etrs89UtmToEd50Utm (x, y, parseEpsgZone(srsCodeOrigin), parseEpsgZone(srsCodeDest));
            } else if (srsCodeDest.startsWith("EPSG:258") == true) {
                return etrs89UtmToEtrs89Utm (x, y, parseEpsgZone(srsCodeOrigin), parseEpsgZone(srsCodeDest));
            } else if (srsCodeDest.compareTo("EPSG:27572") == 0) {
                return etrs89UtmToLambert (x, y, parseEpsgZone(srsCodeOrigin));
            } else if (srsCodeDest.compareTo("EPSG:900913") == 0) {
                return etrs89UtmToSphericalMercator (x, y, parseEpsgZone(srsCodeOrigin));
            } else {

                System.out.println (
                    "El srs " + srsCodeDest + " no est\ufffd disponible"
                );

                return null;
            }

        // Conversiones desde EPSG:27572 (Lambert)
        } else if (srsCodeOrigin.compareTo ("EPSG:27572") == 0) {
            
            // The Lambert origin handles five destinations. EPSG:900913 is not among them, so
            // Lambert to spherical Mercator reaches the else branch and returns null.
            if (srsCodeDest.compareTo("EPSG:4326") == 0) {
                return lambertToWgs84 (x, y);
            } else if (srsCodeDest.compareTo("EPSG:4258") == 0) {
                return lambertToEtrs89 (x, y);
            } else if (srsCodeDest.startsWith("EPSG:230") == true) {
                return lambertToEd50Utm (x, y, parseEpsgZone (srsCodeDest));
            } else if (srsCodeDest.startsWith("EPSG:258") == true) {
                return lambertToEtrs89Utm (x, y, parseEpsgZone (srsCodeDest));
            } else if (srsCodeDest.compareTo("EPSG:4230") == 0) {
                return lambertToEd50 (x, y);
            } else {

                System.out.println (
                    "El srs " + srsCodeDest + " no est\ufffd disponible"
                );

                return null;
            }

        // Conversiones desde EPSG:900913
        } else if (srsCodeOrigin.compareTo ("EPSG:900913") == 0) {
            
            // From EPSG:900913 the branch handles WGS84, the two UTM families, ETRS89 and ED50.
            // EPSG:27572 reaches the else branch and returns null.
            if (srsCodeDest.compareTo("EPSG:4326") == 0) {
                return sphericalMercatorToWgs84 (x, y);
            } else if (srsCodeDest.startsWith("EPSG:230") == true) {
                return sphericalMercatorToEd50Utm (x, y, parseEpsgZone(srsCodeOrigin), parseEpsgZone(srsCodeDest));
            } else if (srsCodeDest.startsWith("EPSG:258") == true) {
                return sphericalMercatorToEtrs89Utm (x, y, parseEpsgZone(srsCodeDest));
            } else if (srsCodeDest.compareTo("EPSG:4258") == 0) {
                return sphericalMercatorToEtrs89 (x, y, parseEpsgZone(srsCodeDest));
            } else if (srsCodeDest.compareTo("EPSG:4230") == 0) {
                return sphericalMercatorToEd50 (x, y, parseEpsgZone(srsCodeDest));
            } else {

                System.out.println (
                    "El srs " + srsCodeDest + " no est\ufffd disponible"
                );

                return null;
            }

        } else {

            // Reached when the origin matches none of the branches, including the text "null"
            // paired with a non-null destination.
            System.out.println (
                "El srs " + srsCodeDest + " no est\ufffd disponible"
            );
            
            return null;
        }
    }

    // Devuelve la versión en radianes del parámetro pasado como
    // variable en grados
    public static double degreesToRadians(double degrees){
        // 180 gives Math.PI and 90 gives Math.PI / 2. No range reduction is applied, so 540 gives
        // 3π.
        return (degrees*Math.PI/180);
    }

    // Devuelve la versión en grados del parámetro pasado como
    // variable en radianes
    public static double radiansToDegrees(double radians){
        // Math.PI gives 180. Like degreesToRadians it is a plain scale with no wrapping.
        return (radians*180/Math.PI);
    }
    
    // Conversiones propiamente dichas

    public static ArrayList<Double>
    ed50UtmToEd50 (double x, double y, int originZone) {
        
        ArrayList<Double> sourceCoord = new ArrayList<Double>();
        sourceCoord.add (x);
        sourceCoord.add (y);
        
        // destCoord starts as a copy of the input so it already has the two slots that unproject
        // writes into; those starting values are overwritten.
        ArrayList<Double> destCoord = new ArrayList<Double>();
        destCoord.add (x);
        destCoord.add (y);
        
        // The inverse UTM on the International 1924 ellipsoid yields ED50 longitude and latitude.
        // The arguments 0, 0, 1 give the start offset in each list and a count of one point, the
        // same pattern every conversion in this class uses.
        getEd50UtmOperation(originZone).unproject (
            sourceCoord, 0, destCoord, 0, 1, "UTM"
        );
        
        return destCoord;
    }

    /**
     * Path: UTM → ED50 geographic → geocentric on ed50Ellipsoid → helmertForward → geographic on
     * GRS 1980. Each intermediate list is pre-filled with zeros to the size its step writes: two
     * slots for geographic and three for geocentric.
     */
    public static ArrayList<Double>
    ed50UtmToEtrs89 (double x, double y, int originZone) {
        
        ArrayList<Double> sourceCoord = new ArrayList<Double>();
        sourceCoord.add (x);
        sourceCoord.add (y);
        
        ArrayList<Double> cCoord = new ArrayList<Double>();
        cCoord.add (0.0);
        cCoord.add (0.0);
        
        getEd50UtmOperation(originZone).unproject (
            sourceCoord, 0, cCoord, 0, 1, "UTM"
        );

        // Geocentric values need three slots, X, Y and Z, unlike the two-value geographic lists on
        // either side.
        ArrayList<Double> gCoord = new ArrayList<Double>();
        gCoord.add (0.0);
        gCoord.add (0.0);
        gCoord.add (0.0);

        // The input list holds only longitude and latitude, with no height entry.
        ed50Converter.geodeticToGeocentricWithZ(
            cCoord, 0, gCoord, 0, 1, false
        );

        ArrayList<Double> g2Coord = new ArrayList<Double>();
        g2Coord.add (0.0);
        g2Coord.add (0.0);
        g2Coord.add (0.0);

        // The shift has to act on geocentric X, Y and Z, not on degrees. That is why it sits
        // between the two converter calls and cannot be moved before or after them.
        helmertForward.convolve(
            gCoord, 0, g2Coord, 0, 1
        );

        ArrayList<Double> coord = new ArrayList<Double>();
        coord.add (0.0);
        coord.add (0.0);

        // The target list has two slots, so the result keeps longitude and latitude only.
        etrs89Converter.geocentricToGeodetic(
            g2Coord, 0, coord, 0, 1
        );
        
        return coord;
    }

    /**
     * Follows the same steps as ed50UtmToEtrs89 up to and including helmertForward. Only the final
     * read differs: it uses the WGS84 ellipsoid instead of GRS 1980.
     */
    public static ArrayList<Double>
    ed50UtmToWgs84 (double x, double y, int originZone) {
        
        ArrayList<Double> sourceCoord = new ArrayList<Double>();
        sourceCoord.add (x);
        sourceCoord.add (y);
        
        ArrayList<Double> cCoord = new ArrayList<Double>();
        cCoord.add (0.0);
        cCoord.add (0.0);
        
        getEd50UtmOperation(originZone).unproject (
            sourceCoord, 0, cCoord, 0, 1, "UTM"
        );

        ArrayList<Double> gCoord = new ArrayList<Double>();
        gCoord.add (0.0);
        gCoord.add (0.0);
        gCoord.add (0.0);

        ed50Converter.geodeticToGeocentricWithZ(
            cCoord, 0, gCoord, 0, 1, false
        );

        ArrayList<Double> g2Coord = new ArrayList<Double>();
        g2Coord.add (0.0);
        g2Coord.add (0.0);
        g2Coord.add (0.0);

        helmertForward.convolve(
            gCoord, 0, g2Coord, 0, 1
        );

        ArrayList<Double> coord = new ArrayList<Double>();
        coord.add (0.0);
        coord.add (0.0);

        wgs84Converter.geocentricToGeodetic(
            g2Coord, 0, coord, 0, 1
        );
        
        return coord;
    }

    /**
     * Reverse of ed50ToWgs84: WGS84 geographic → geocentric → helmertInverse → geographic on
     * International 1924. The matrix is the exact inverse of the one ed50ToWgs84 applies, so
     * chaining the two differs from the input only by the converters' own error.
     */
    public static ArrayList<Double>
    wgs84ToEd50 (double x, double y) {
        
        ArrayList<Double> sourceCoord = new ArrayList<Double>();
        sourceCoord.add (x);
        sourceCoord.add (y);
        
        ArrayList<Double> g3Coord = new ArrayList<Double>();
        g3Coord.add (0.0);
        g3Coord.add (0.0);
        g3Coord.add (0.0);

        wgs84Converter.geodeticToGeocentricWithZ(
            sourceCoord, 0, g3Coord, 0, 1, false
        );

        ArrayList<Double> g2Coord = new ArrayList<Double>();
        g2Coord.add (0.0);
        g2Coord.add (0.0);
        g2Coord.add (0.0);

        // helmertInverse adds back the translation that helmertForward removes, taking the point
        // from the WGS84 side into the ED50 frame.
        helmertInverse.convolve(
            g3Coord, 0, g2Coord, 0, 1
        );
        
        ArrayList<Double> cCoord = new ArrayList<Double>();
        cCoord.add (0.0);
        cCoord.add (0.0);

        ed50Converter.geocentricToGeodetic(
            g2Coord, 0, cCoord, 0, 1
        );
        
        return cCoord;
    }

    /**
     * Path: ED50 geographic → geocentric on ed50Ellipsoid → helmertForward → geographic on WGS84.
     * ed50ToSphericalMercator reuses this method as its first stage.
     */
    public static ArrayList<Double>
    ed50ToWgs84 (double x, double y) {
        
        ArrayList<Double> sourceCoord = new ArrayList<Double>();
        sourceCoord.add (x);
        sourceCoord.add (y);
        
        ArrayList<Double> g3Coord = new ArrayList<Double>();
        g3Coord.add (0.0);
        g3Coord.add (0.0);
        g3Coord.add (0.0);

        ed50Converter.geodeticToGeocentricWithZ(
            sourceCoord, 0, g3Coord, 0, 1, false
        );

        ArrayList<Double> g2Coord = new ArrayList<Double>();
        g2Coord.add (0.0);
        g2Coord.add (0.0);
        g2Coord.add (0.0);

        helmertForward.convolve(
            g3Coord, 0, g2Coord, 0, 1
        );
        
        ArrayList<Double> coord = new ArrayList<Double>();
        coord.add (0.0);
        coord.add (0.0);

        wgs84Converter.geocentricToGeodetic(
            g2Coord, 0, coord, 0, 1
        );
        
        return coord;
    }

    /**
     * Runs in two stages: ED50 to WGS84 geographic through ed50ToWgs84, then the spherical
     * formulas of wgs84ToSphericalMercator.
     */
    public static ArrayList<Double>
    ed50ToSphericalMercator (double x, double y, int destZone) {
        
        ArrayList<Double> coord = ed50ToWgs84 (x, y);

        return wgs84ToSphericalMercator (
            coord.get(0),
            coord.get(1)
        );
    }

    /**
     * Takes longitude first and latitude second, in degrees, and returns easting then northing in
     * metres. The math is done here directly, with no ellipsoid or library operation.
     */
    public static ArrayList<Double>
    wgs84ToSphericalMercator (double longitud, double latitud) {
        
        // Obtenemos la latitud propia de la proyección esférica Mercator
        double latMercator = Math.log(Math.tan((90 + latitud) * Math.PI/360)) /degreesToRadians(1);
        // The same 20037508.34 per 180 degrees scale as longitude turns the degree value into
        // metres. For latitude 45, 50.50 degrees becomes about 5.62 million metres.
        latMercator = ((latMercator * 20037508.34)) / 180;
        
        // Obtenemos la longitud de la proyección esférica Mercator
        double lonMercator = 20037508.34 * longitud;
        // Longitude 180 gives 20037508.34 and longitude 90 gives 10018754.17. Input is not
        // wrapped, so 190 gives more than the 180 value.
        lonMercator /= 180.0;

        // Easting is added first and northing second, matching the lon-lat order of the inputs.
        ArrayList<Double> coord = new ArrayList<Double>();
        coord.add( lonMercator );
        coord.add( latMercator );
        
        return coord;
    }

    /**
     * Path: ETRS89 geographic → geocentric on GRS 1980 → helmertInverse → geographic on
     * International 1924 → ED50 UTM projection.
     */
    public static ArrayList<Double>
    etrs89ToEd50Utm (double x, double y, int destZone) {
        
        ArrayList<Double> sourceCoord = new ArrayList<Double>();
        sourceCoord.add (x);
        sourceCoord.add (y);
        
        ArrayList<Double> g3Coord = new ArrayList<Double>();
        g3Coord.add (0.0);
        g3Coord.add (0.0);
        g3Coord.add (0.0);

        etrs89Converter.geodeticToGeocentricWithZ(
            sourceCoord, 0, g3Coord, 0, 1, false
        );

        ArrayList<Double> g2Coord = new ArrayList<Double>();
        g2Coord.add (0.0);
        g2Coord.add (0.0);
        g2Coord.add (0.0);

        helmertInverse.convolve(
            g3Coord, 0, g2Coord, 0, 1
        );
        
        ArrayList<Double> cCoord = new ArrayList<Double>();
        cCoord.add (0.0);
        cCoord.add (0.0);

        ed50Converter.geocentricToGeodetic(
            g2Coord, 0, cCoord, 0, 1
        );
        
        ArrayList<Double> coord = new ArrayList<Double>();
        coord.add (0.0);
        coord.add (0.0);

        // A zone outside 28 through 38 projects with zone 30 after the getter prints its notice.
        getEd50UtmOperation(destZone).project (
            cCoord, 0, coord, 0, 1, "UTM"
        );

        return coord;
    }

    /**
     * No datum step is needed, because the ETRS89 UTM operations are defined on the same GRS 1980
     * axes. Projection alone does the conversion.
     */
    public static ArrayList<Double>
    etrs89ToEtrs89Utm (double x, double y, int destZone) {
        
        ArrayList<Double> sourceCoord = new ArrayList<Double>();
        sourceCoord.add (x);
        sourceCoord.add (y);
        
        ArrayList<Double> destCoord = new ArrayList<Double>();
        destCoord.add (0.0);
        destCoord.add (0.0);

        getEtrs89UtmOperation(destZone).project (
            sourceCoord, 0, destCoord, 0, 1, "UTM"
        );
        
        return destCoord;
    }

    /**
     * Path: ETRS89 geographic → geocentric on GRS 1980 → helmertAltInverse → geographic on Clarke
     * 1880 → Lambert projection.
     */
    public static ArrayList<Double>
    etrs89ToLambert (double x, double y) {
        
        ArrayList<Double> sourceCoord = new ArrayList<Double>();
        sourceCoord.add (x);
        sourceCoord.add (y);
        
        ArrayList<Double> g3Coord = new ArrayList<Double>();
        g3Coord.add (0.0);
        g3Coord.add (0.0);
        g3Coord.add (0.0);

        // This path calls geodeticToGeocentric, while the other paths call the WithZ variant. The
        // input again has only two entries.
        etrs89Converter.geodeticToGeocentric(
            sourceCoord, 0, g3Coord, 0, 1
        );

        ArrayList<Double> g2Coord = new ArrayList<Double>();
        g2Coord.add (0.0);
        g2Coord.add (0.0);
        g2Coord.add (0.0);

        // helmertAltInverse moves the point from the ETRS89/WGS84 geocentric frame into the Paris
        // datum frame. Only then can it be read back on Clarke 1880.
        helmertAltInverse.convolve(
            g3Coord, 0, g2Coord, 0, 1
        );
        
        ArrayList<Double> cCoord = new ArrayList<Double>();
        cCoord.add (0.0);
        cCoord.add (0.0);

        lambertConverter.geocentricToGeodetic(
            g2Coord, 0, cCoord, 0, 1
        );
        
        ArrayList<Double> coord = new ArrayList<Double>();
        coord.add (0.0);
        coord.add (0.0);

        // The "LAMBERT" label is passed to the operation as given, just as the UTM calls pass
        // "UTM".
        lambertOperation.project(
            cCoord, 0, coord, 0, 1, "LAMBERT"
        );

        return coord;
    }

    /**
     * Takes the same steps as etrs89ToEd50Utm, but stops at ED50 geographic without projecting.
     */
    public static ArrayList<Double>
    etrs89ToEd50 (double x, double y) {
        
        ArrayList<Double> sourceCoord = new ArrayList<Double>();
        sourceCoord.add (x);
        sourceCoord.add (y);
        
        ArrayList<Double> g3Coord = new ArrayList<Double>();
        g3Coord.add (0.0);
        g3Coord.add (0.0);
        g3Coord.add (0.0);

        etrs89Converter.geodeticToGeocentricWithZ(
            sourceCoord, 0, g3Coord, 0, 1, false
        );

        ArrayList<Double> g2Coord = new ArrayList<Double>();
        g2Coord.add (0.0);
        g2Coord.add (0.0);
        g2Coord.add (0.0);

        helmertInverse.convolve(
            g3Coord, 0, g2Coord, 0, 1
        );
        
        ArrayList<Double> coord = new ArrayList<Double>();
        coord.add (0.0);
        coord.add (0.0);

        ed50Converter.geocentricToGeodetic(
            g2Coord, 0, coord, 0, 1
        );

        return coord;
    }

    /**
     * No matrix step is applied here. The point is made geocentric on GRS 1980 and read back on
     * WGS84, so the two systems are handled as sharing one geocentric frame and only the ellipsoid
     * changes.
     */
    public static ArrayList<Double>
    etrs89ToWgs84 (double x, double y) {
        
        ArrayList<Double> sourceCoord = new ArrayList<Double>();
        sourceCoord.add (x);
        sourceCoord.add (y);
        
        ArrayList<Double> g2Coord = new ArrayList<Double>();
        g2Coord.add (0.0);
        g2Coord.add (0.0);
        g2Coord.add (0.0);

        etrs89Converter.geodeticToGeocentricWithZ(
            sourceCoord, 0, g2Coord, 0, 1, false
        );

        ArrayList<Double> cCoord = new ArrayList<Double>();
        cCoord.add (0.0);
        cCoord.add (0.0);

        wgs84Converter.geocentricToGeodetic(
            g2Coord, 0, cCoord, 0, 1
        );
        
        return cCoord;
    }

    /**
     * Runs in two stages: ETRS89 to WGS84 geographic, then the spherical formulas.
     */
    public static ArrayList<Double>
    etrs89ToSphericalMercator (double x, double y, int destZone) {
        
        ArrayList<Double> coord = etrs89ToWgs84 (x, y);

        return wgs84ToSphericalMercator (
            coord.get(0),
            coord.get(1)
        );
    }

    /**
     * Path: WGS84 geographic → geocentric → helmertInverse → ED50 geographic → ED50 UTM in
     * destZone. It mirrors etrs89ToEd50Utm with wgs84Converter as the first converter.
     */
    public static ArrayList<Double>
    wgs84ToEd50Utm (double x, double y, int destZone) {
        
        ArrayList<Double> sourceCoord = new ArrayList<Double>();
        sourceCoord.add (x);
        sourceCoord.add (y);
        
        ArrayList<Double> g3Coord = new ArrayList<Double>();
        g3Coord.add (0.0);
        g3Coord.add (0.0);
        g3Coord.add (0.0);

        wgs84Converter.geodeticToGeocentricWithZ(
            sourceCoord, 0, g3Coord, 0, 1, false
        );

        ArrayList<Double> g2Coord = new ArrayList<Double>();
        g2Coord.add (0.0);
        g2Coord.add (0.0);
        g2Coord.add (0.0);

        helmertInverse.convolve(
            g3Coord, 0, g2Coord, 0, 1
        );
        
        ArrayList<Double> cCoord = new ArrayList<Double>();
        cCoord.add (0.0);
        cCoord.add (0.0);

        ed50Converter.geocentricToGeodetic(
            g2Coord, 0, cCoord, 0, 1
        );
        
        ArrayList<Double> coord = new ArrayList<Double>();
        coord.add (0.0);
        coord.add (0.0);

        getEd50UtmOperation(destZone).project (
            cCoord, 0, coord, 0, 1, "UTM"
        );

        return coord;
    }

    /**
     * No matrix step is applied. The point goes geocentric on WGS84, is read back on GRS 1980, and
     * is projected into ETRS89 UTM destZone.
     */
    public static ArrayList<Double>
    wgs84ToEtrs89Utm (double x, double y, int destZone) {
        
        ArrayList<Double> sourceCoord = new ArrayList<Double>();
        sourceCoord.add (x);
        sourceCoord.add (y);
        
        ArrayList<Double> g2Coord = new ArrayList<Double>();
        g2Coord.add (0.0);
        g2Coord.add (0.0);
        g2Coord.add (0.0);

        wgs84Converter.geodeticToGeocentricWithZ(
            sourceCoord, 0, g2Coord, 0, 1, false
        );
        
        ArrayList<Double> cCoord = new ArrayList<Double>();
        cCoord.add (0.0);
        cCoord.add (0.0);

        etrs89Converter.geocentricToGeodetic(
            g2Coord, 0, cCoord, 0, 1
        );

        ArrayList<Double> coord = new ArrayList<Double>();
        coord.add (0.0);
        coord.add (0.0);
        coord.add (0.0);

        getEtrs89UtmOperation(destZone).project (
            cCoord, 0, coord, 0, 1, "UTM"
        );

        return coord;
    }

    /**
     * Takes the same path as etrs89ToLambert, but begins with wgs84Converter and its WithZ
     * variant.
     */
    public static ArrayList<Double>
    wgs84ToLambert (double x, double y) {
        
        ArrayList<Double> sourceCoord = new ArrayList<Double>();
        sourceCoord.add (x);
        sourceCoord.add (y);
        
        ArrayList<Double> g3Coord = new ArrayList<Double>();
        g3Coord.add (0.0);
        g3Coord.add (0.0);
        g3Coord.add (0.0);

        wgs84Converter.geodeticToGeocentricWithZ(
            sourceCoord, 0, g3Coord, 0, 1, false
        );

        ArrayList<Double> g2Coord = new ArrayList<Double>();
        g2Coord.add (0.0);
        g2Coord.add (0.0);
        g2Coord.add (0.0);

        helmertAltInverse.convolve(
            g3Coord, 0, g2Coord, 0, 1
        );
        
        ArrayList<Double> cCoord = new ArrayList<Double>();
        cCoord.add (0.0);
        cCoord.add (0.0);

        lambertConverter.geocentricToGeodetic(
            g2Coord, 0, cCoord, 0, 1
        );
        
        ArrayList<Double> coord = new ArrayList<Double>();
        coord.add (0.0);
        coord.add (0.0);

        lambertOperation.project(
            cCoord, 0, coord, 0, 1, "LAMBERT"
        );

        return coord;
    }

    /**
     * Chains two shifts through the shared geocentric frame. helmertForward takes the point out of
     * ED50, then helmertAltInverse takes it into the Paris datum, both acting on X, Y and Z before
     * Clarke 1880 and the Lambert projection.
     */
    public static ArrayList<Double>
    ed50ToLambert (double x, double y) {
        
        ArrayList<Double> sourceCoord = new ArrayList<Double>();
        sourceCoord.add (x);
        sourceCoord.add (y);
        
        ArrayList<Double> g3Coord = new ArrayList<Double>();
        g3Coord.add (0.0);
        g3Coord.add (0.0);
        g3Coord.add (0.0);

        ed50Converter.geodeticToGeocentricWithZ(
            sourceCoord, 0, g3Coord, 0, 1, false
        );

        ArrayList<Double> g2Coord = new ArrayList<Double>();
        g2Coord.add (0.0);
        g2Coord.add (0.0);
        g2Coord.add (0.0);

        helmertForward.convolve(
            g3Coord, 0, g2Coord, 0, 1
        );

        ArrayList<Double> g4Coord = new ArrayList<Double>();
        g4Coord.add (0.0);
        g4Coord.add (0.0);
        g4Coord.add (0.0);

        // The second shift reads g2Coord, the output of the first, so the order is fixed. Swapping
        // the two matrix calls would still compose the same pure translations here, but each
        // matrix must receive a three-slot geocentric list.
        helmertAltInverse.convolve(
            g2Coord, 0, g4Coord, 0, 1
        );

        ArrayList<Double> cCoord = new ArrayList<Double>();
        cCoord.add (0.0);
        cCoord.add (0.0);

        lambertConverter.geocentricToGeodetic(
            g4Coord, 0, cCoord, 0, 1
        );
        
        ArrayList<Double> coord = new ArrayList<Double>();
        coord.add (0.0);
        coord.add (0.0);

        lambertOperation.project(
            cCoord, 0, coord, 0, 1, "LAMBERT"
        );

        return coord;
    }

    /**
     * Path: ED50 geographic → geocentric → helmertForward → geographic on GRS 1980.
     */
    public static ArrayList<Double>
    ed50ToEtrs89 (double x, double y) {
        
        ArrayList<Double> coord = new ArrayList<Double>();

        ArrayList<Double> sourceCoord = new ArrayList<Double>();
        sourceCoord.add (x);
        sourceCoord.add (y);
        
        ArrayList<Double> g3Coord = new ArrayList<Double>();
        g3Coord.add (0.0);
        g3Coord.add (0.0);
        g3Coord.add (0.0);

        ed50Converter.geodeticToGeocentricWithZ(
            sourceCoord, 0, g3Coord, 0, 1, false
        );

        ArrayList<Double> g2Coord = new ArrayList<Double>();
        g2Coord.add (0.0);
        g2Coord.add (0.0);
        g2Coord.add (0.0);

        helmertForward.convolve(
            g3Coord, 0, g2Coord, 0, 1
        );

        // coord was created empty at the top of the method. It gets its two slots only here, just
        // before the final conversion writes into them.
        coord.add (0.0);
        coord.add (0.0);

        etrs89Converter.geocentricToGeodetic(
            g2Coord, 0, coord, 0, 1
        );
        
        return coord;
    }

    /**
     * No matrix step is applied: the point goes geocentric on WGS84 and is read back on GRS 1980.
     * This mirrors etrs89ToWgs84.
     */
    public static ArrayList<Double>
    wgs84ToEtrs89 (double x, double y) {
        
        ArrayList<Double> coord = new ArrayList<Double>();

        ArrayList<Double> sourceCoord = new ArrayList<Double>();
        sourceCoord.add (x);
        sourceCoord.add (y);
        
        ArrayList<Double> gCoord = new ArrayList<Double>();
        gCoord.add (0.0);
        gCoord.add (0.0);
        gCoord.add (0.0);

        wgs84Converter.geodeticToGeocentricWithZ(
            sourceCoord, 0, gCoord, 0, 1, false
        );

        coord.add (0.0);
        coord.add (0.0);

        etrs89Converter.geocentricToGeodetic(
            gCoord, 0, coord, 0, 1
        );
        
        return coord;
    }

    /**
     * Path: ETRS89 UTM → geographic on GRS 1980 → geocentric → helmertInverse → ED50 geographic.
     */
    public static ArrayList<Double>
    etrs89UtmToEd50 (double x, double y, int originZone) {
        
        ArrayList<Double> sourceCoord = new ArrayList<Double>();
        sourceCoord.add (x);
        sourceCoord.add (y);
        
        ArrayList<Double> cCoord = new ArrayList<Double>();
        cCoord.add (0.0);
        cCoord.add (0.0);
        
        getEtrs89UtmOperation(originZone).unproject (
            sourceCoord, 0, cCoord, 0, 1, "UTM"
        );

        ArrayList<Double> gCoord = new ArrayList<Double>();
        gCoord.add (0.0);
        gCoord.add (0.0);
        gCoord.add (0.0);

        etrs89Converter.geodeticToGeocentricWithZ(
            cCoord, 0, gCoord, 0, 1, false
        );

        ArrayList<Double> g2Coord = new ArrayList<Double>();
        g2Coord.add (0.0);
        g2Coord.add (0.0);
        g2Coord.add (0.0);

        helmertInverse.convolve(
            gCoord, 0, g2Coord, 0, 1
        );

        ArrayList<Double> coord = new ArrayList<Double>();
        coord.add (0.0);
        coord.add (0.0);

        ed50Converter.geocentricToGeodetic(
            g2Coord, 0, coord, 0, 1
        );
        
        return coord;
    }

    /**
     * A single unproject on the GRS 1980 zone operation gives ETRS89 longitude and latitude
     * directly.
     */
    public static ArrayList<Double>
    etrs89UtmToEtrs89 (double x, double y, int originZone) {
        
        ArrayList<Double> sourceCoord = new ArrayList<Double>();
        sourceCoord.add (x);
        sourceCoord.add (y);
        
        ArrayList<Double> coord = new ArrayList<Double>();
        coord.add (0.0);
        coord.add (0.0);
        
        getEtrs89UtmOperation(originZone).unproject (
            sourceCoord, 0, coord, 0, 1, "UTM"
        );
        
        return coord;
    }

    /**
     * The point is unprojected from ETRS89 UTM, made geocentric on GRS 1980 and read back on
     * WGS84, with no matrix step in between.
     */
    public static ArrayList<Double>
    etrs89UtmToWgs84 (double x, double y, int originZone) {
        
        ArrayList<Double> sourceCoord = new ArrayList<Double>();
        sourceCoord.add (x);
        sourceCoord.add (y);
        
        ArrayList<Double> cCoord = new ArrayList<Double>();
        cCoord.add (0.0);
        cCoord.add (0.0);
        
        getEtrs89UtmOperation(originZone).unproject (
            sourceCoord, 0, cCoord, 0, 1, "UTM"
        );

        ArrayList<Double> gCoord = new ArrayList<Double>();
        gCoord.add (0.0);
        gCoord.add (0.0);
        gCoord.add (0.0);

        etrs89Converter.geodeticToGeocentricWithZ(
            cCoord, 0, gCoord, 0, 1, false
        );

        ArrayList<Double> coord = new ArrayList<Double>();
        coord.add (0.0);
        coord.add (0.0);

        wgs84Converter.geocentricToGeodetic(
            gCoord, 0, coord, 0, 1
        );
        
        return coord;
    }

    /**
     * Runs in two stages: ETRS89 UTM to WGS84 through etrs89UtmToWgs84, then the spherical
     * formulas.
     */
    public static ArrayList<Double>
    etrs89UtmToSphericalMercator (double x, double y, int originZone) {
        
        ArrayList<Double> cCoord = etrs89UtmToWgs84(x, y, originZone);

        return wgs84ToSphericalMercator (cCoord.get(0), cCoord.get(1));
    }

    /**
     * Lambert unproject gives Paris-datum geographic coordinates on Clarke 1880. helmertAltForward
     * brings the geocentric point into the common frame, helmertInverse carries it on to ED50, and
     * the ED50 zone operation projects it.
     */
    public static ArrayList<Double>
    lambertToEd50Utm (double x, double y, int destZone) {
        
        ArrayList<Double> sourceCoord = new ArrayList<Double>();
        sourceCoord.add (x);
        sourceCoord.add (y);
        
        ArrayList<Double> cCoord = new ArrayList<Double>();
        cCoord.add (0.0);
        cCoord.add (0.0);
        
        lambertOperation.unproject (
            sourceCoord, 0, cCoord, 0, 1, "LAMBERT"
        );

        ArrayList<Double> gCoord = new ArrayList<Double>();
        gCoord.add (0.0);
        gCoord.add (0.0);
        gCoord.add (0.0);

        lambertConverter.geodeticToGeocentricWithZ(
            cCoord, 0, gCoord, 0, 1, false
        );

        ArrayList<Double> g2Coord = new ArrayList<Double>();
        g2Coord.add (0.0);
        g2Coord.add (0.0);
        g2Coord.add (0.0);

        // helmertAltForward is the inverse of the helmertAltInverse used on the way into Lambert,
        // so this undoes that shift.
        helmertAltForward.convolve(
            gCoord, 0, g2Coord, 0, 1
        );

        ArrayList<Double> g3Coord = new ArrayList<Double>();
        g3Coord.add (0.0);
        g3Coord.add (0.0);
        g3Coord.add (0.0);

        helmertInverse.convolve(
            g2Coord, 0, g3Coord, 0, 1
        );

        ArrayList<Double> coord = new ArrayList<Double>();
        coord.add (0.0);
        coord.add (0.0);

        ed50Converter.geocentricToGeodetic(
            g3Coord, 0, coord, 0, 1
        );

        // retCoord is separate from coord because coord is the input of project here. Writing into
        // the list being read is avoided.
        ArrayList<Double> retCoord = new ArrayList<Double>();
        retCoord.add (0.0);
        retCoord.add (0.0);
        
        getEd50UtmOperation(destZone).project (
            coord, 0, retCoord, 0, 1, "UTM"
        );

        return retCoord;
    }

    /**
     * Path: Lambert → Clarke 1880 geographic → geocentric → helmertAltForward → GRS 1980
     * geographic → ETRS89 UTM in destZone.
     */
    public static ArrayList<Double>
    lambertToEtrs89Utm (double x, double y, int destZone) {
        
        ArrayList<Double> sourceCoord = new ArrayList<Double>();
        sourceCoord.add (x);
        sourceCoord.add (y);
        
        ArrayList<Double> cCoord = new ArrayList<Double>();
        cCoord.add (0.0);
        cCoord.add (0.0);
        
        lambertOperation.unproject (
            sourceCoord, 0, cCoord, 0, 1, "LAMBERT"
        );

        ArrayList<Double> gCoord = new ArrayList<Double>();
        gCoord.add (0.0);
        gCoord.add (0.0);
        gCoord.add (0.0);

        lambertConverter.geodeticToGeocentricWithZ(
            cCoord, 0, gCoord, 0, 1, false
        );

        ArrayList<Double> g2Coord = new ArrayList<Double>();
        g2Coord.add (0.0);
        g2Coord.add (0.0);
        g2Coord.add (0.0);

        helmertAltForward.convolve(
            gCoord, 0, g2Coord, 0, 1
        );

        // Two slots are enough because this list receives geographic output, not geocentric.
        ArrayList<Double> g3Coord = new ArrayList<Double>();
        g3Coord.add (0.0);
        g3Coord.add (0.0);

        etrs89Converter.geocentricToGeodetic(
            g2Coord, 0, g3Coord, 0, 1
        );

        ArrayList<Double> coord = new ArrayList<Double>();
        coord.add (0.0);
        coord.add (0.0);

        getEtrs89UtmOperation(destZone).project (
            g3Coord, 0, coord, 0, 1, "UTM"
        );

        return coord;
    }

    /**
     * Takes the same steps as lambertToEd50Utm but stops at ED50 geographic, skipping the UTM
     * projection.
     */
    public static ArrayList<Double>
    lambertToEd50 (double x, double y) {
        
        ArrayList<Double> sourceCoord = new ArrayList<Double>();
        sourceCoord.add (x);
        sourceCoord.add (y);
        
        ArrayList<Double> cCoord = new ArrayList<Double>();
        cCoord.add (0.0);
        cCoord.add (0.0);
        
        lambertOperation.unproject (
            sourceCoord, 0, cCoord, 0, 1, "LAMBERT"
        );

        ArrayList<Double> gCoord = new ArrayList<Double>();
        gCoord.add (0.0);
        gCoord.add (0.0);
        gCoord.add (0.0);

        lambertConverter.geodeticToGeocentricWithZ(
            cCoord, 0, gCoord, 0, 1, false
        );

        ArrayList<Double> g2Coord = new ArrayList<Double>();
        g2Coord.add (0.0);
        g2Coord.add (0.0);
        g2Coord.add (0.0);

        helmertAltForward.convolve(
            gCoord, 0, g2Coord, 0, 1
        );

        ArrayList<Double> g3Coord = new ArrayList<Double>();
        g3Coord.add (0.0);
        g3Coord.add (0.0);
        g3Coord.add (0.0);

        helmertInverse.convolve(
            g2Coord, 0, g3Coord, 0, 1
        );

        ArrayList<Double> coord = new ArrayList<Double>();
        coord.add (0.0);
        coord.add (0.0);

        ed50Converter.geocentricToGeodetic(
            g3Coord, 0, coord, 0, 1
        );

        return coord;
    }

    /**
     * Lambert → Clarke 1880 geographic → geocentric → helmertAltForward → GRS 1980 geographic.
     * There is no second matrix, because the Alt pair already targets the ETRS89/WGS84 frame.
     */
    public static ArrayList<Double>
    lambertToEtrs89 (double x, double y) {
        
        ArrayList<Double> sourceCoord = new ArrayList<Double>();
        sourceCoord.add (x);
        sourceCoord.add (y);
        
        ArrayList<Double> cCoord = new ArrayList<Double>();
        cCoord.add (0.0);
        cCoord.add (0.0);
        
        lambertOperation.unproject (
            sourceCoord, 0, cCoord, 0, 1, "LAMBERT"
        );

        ArrayList<Double> gCoord = new ArrayList<Double>();
        gCoord.add (0.0);
        gCoord.add (0.0);
        gCoord.add (0.0);

        lambertConverter.geodeticToGeocentricWithZ(
            cCoord, 0, gCoord, 0, 1, false
        );

        ArrayList<Double> g2Coord = new ArrayList<Double>();
        g2Coord.add (0.0);
        g2Coord.add (0.0);
        g2Coord.add (0.0);

        helmertAltForward.convolve(
            gCoord, 0, g2Coord, 0, 1
        );

        ArrayList<Double> g3Coord = new ArrayList<Double>();
        g3Coord.add (0.0);
        g3Coord.add (0.0);

        etrs89Converter.geocentricToGeodetic(
            g2Coord, 0, g3Coord, 0, 1
        );

        return g3Coord;
    }

    /**
     * Takes the same steps as lambertToEtrs89, but the last read uses the WGS84 ellipsoid.
     */
    public static ArrayList<Double>
    lambertToWgs84 (double x, double y) {
        
        ArrayList<Double> sourceCoord = new ArrayList<Double>();
        sourceCoord.add (x);
        sourceCoord.add (y);
        
        ArrayList<Double> cCoord = new ArrayList<Double>();
        cCoord.add (0.0);
        cCoord.add (0.0);
        
        lambertOperation.unproject (
            sourceCoord, 0, cCoord, 0, 1, "LAMBERT"
        );

        ArrayList<Double> gCoord = new ArrayList<Double>();
        gCoord.add (0.0);
        gCoord.add (0.0);
        gCoord.add (0.0);

        lambertConverter.geodeticToGeocentricWithZ(
            cCoord, 0, gCoord, 0, 1, false
        );

        ArrayList<Double> g2Coord = new ArrayList<Double>();
        g2Coord.add (0.0);
        g2Coord.add (0.0);
        g2Coord.add (0.0);

        helmertAltForward.convolve(
            gCoord, 0, g2Coord, 0, 1
        );

        ArrayList<Double> g3Coord = new ArrayList<Double>();
        g3Coord.add (0.0);
        g3Coord.add (0.0);

        wgs84Converter.geocentricToGeodetic(
            g2Coord, 0, g3Coord, 0, 1
        );

        return g3Coord;
    }

    /**
     * Despite its name, originZone selects the ED50 zone to project into. transform fills it from
     * the destination code.
     */
    public static ArrayList<Double>
    ed50ToEd50Utm (double x, double y, int originZone) {
        
        ArrayList<Double> sourceCoord = new ArrayList<Double>();
        sourceCoord.add (x);
        sourceCoord.add (y);
        
        ArrayList<Double> coord = new ArrayList<Double>();
        coord.add (0.0);
        coord.add (0.0);
        
        getEd50UtmOperation(originZone).project (
            sourceCoord, 0, coord, 0, 1, "UTM"
        );

        return coord;
    }

    /**
     * Changes zone within one datum: unproject from originZone, then project into destZone. Going
     * from zone 30 to zone 31 moves the central meridian from -3 to 3 degrees, so eastings change
     * while the ground point does not.
     */
    public static ArrayList<Double>
    ed50UtmToEd50Utm (double x, double y, int originZone, int destZone) {
        
        ArrayList<Double> sourceCoord = new ArrayList<Double>();
        sourceCoord.add (x);
        sourceCoord.add (y);
        
        ArrayList<Double> coord = new ArrayList<Double>();
        coord.add (0.0);
        coord.add (0.0);
        
        getEd50UtmOperation(originZone).unproject (
            sourceCoord, 0, coord, 0, 1, "UTM"
        );

        ArrayList<Double> retCoord = new ArrayList<Double>();
        retCoord.add (0.0);
        retCoord.add (0.0);

        getEd50UtmOperation(destZone).project (
            coord, 0, retCoord, 0, 1, "UTM"
        );
        
        return retCoord;
    }

    /**
     * Path: ED50 UTM → ED50 geographic → geocentric → helmertForward → GRS 1980 geographic →
     * ETRS89 UTM in destZone.
     */
    public static ArrayList<Double>
    ed50UtmToEtrs89Utm (double x, double y, int originZone, int destZone) {
        
        ArrayList<Double> sourceCoord = new ArrayList<Double>();
        sourceCoord.add (x);
        sourceCoord.add (y);
        
        ArrayList<Double> coord = new ArrayList<Double>();
        coord.add (0.0);
        coord.add (0.0);
        
        getEd50UtmOperation(originZone).unproject (
            sourceCoord, 0, coord, 0, 1, "UTM"
        );

        ArrayList<Double> gCoord = new ArrayList<Double>();
        gCoord.add (0.0);
        gCoord.add (0.0);
        gCoord.add (0.0);

        ed50Converter.geodeticToGeocentricWithZ(
            coord, 0, gCoord, 0, 1, false
        );

        ArrayList<Double> g2Coord = new ArrayList<Double>();
        g2Coord.add (0.0);
        g2Coord.add (0.0);
        g2Coord.add (0.0);

        helmertForward.convolve(
            gCoord, 0, g2Coord, 0, 1
        );

        // Two slots hold the GRS 1980 longitude and latitude before the final projection.
        ArrayList<Double> g3Coord = new ArrayList<Double>();
        g3Coord.add (0.0);
        g3Coord.add (0.0);

        etrs89Converter.geocentricToGeodetic(
            g2Coord, 0, g3Coord, 0, 1
        );

        ArrayList<Double> retCoord = new ArrayList<Double>();
        retCoord.add (0.0);
        retCoord.add (0.0);

        getEtrs89UtmOperation(destZone).project (
            g3Coord, 0, retCoord, 0, 1, "UTM"
        );

        return retCoord;
    }

    /**
     * Path: ED50 UTM → ED50 geographic → geocentric → helmertForward → helmertAltInverse → Clarke
     * 1880 geographic → Lambert. This is ed50ToLambert preceded by an unproject.
     */
    public static ArrayList<Double>
    ed50UtmToLambert (double x, double y, int originZone) {
        
        ArrayList<Double> sourceCoord = new ArrayList<Double>();
        sourceCoord.add (x);
        sourceCoord.add (y);
        
        ArrayList<Double> coord = new ArrayList<Double>();
        coord.add (0.0);
        coord.add (0.0);
        
        getEd50UtmOperation(originZone).unproject (
            sourceCoord, 0, coord, 0, 1, "UTM"
        );

        ArrayList<Double> gCoord = new ArrayList<Double>();
        gCoord.add (0.0);
        gCoord.add (0.0);
        gCoord.add (0.0);

        ed50Converter.geodeticToGeocentricWithZ(
            coord, 0, gCoord, 0, 1, false
        );

        ArrayList<Double> g2Coord = new ArrayList<Double>();
        g2Coord.add (0.0);
        g2Coord.add (0.0);
        g2Coord.add (0.0);

        helmertForward.convolve(
            gCoord, 0, g2Coord, 0, 1
        );

        ArrayList<Double> g3Coord = new ArrayList<Double>();
        g3Coord.add (0.0);
        g3Coord.add (0.0);
        g3Coord.add (0.0);

        helmertAltInverse.convolve(
            g2Coord, 0, g3Coord, 0, 1
        );

        ArrayList<Double> cCoord = new ArrayList<Double>();
        cCoord.add (0.0);
        cCoord.add (0.0);

        lambertConverter.geocentricToGeodetic(
            g3Coord, 0, cCoord, 0, 1
        );

        ArrayList<Double> retCoord = new ArrayList<Double>();
        retCoord.add (0.0);
        retCoord.add (0.0);

        lambertOperation.project(
            cCoord, 0, retCoord, 0, 1, "LAMBERT"
        );

        return retCoord;
    }

    /**
     * Runs in two stages: ED50 UTM to WGS84 geographic through ed50UtmToWgs84, then the spherical
     * formulas.
     */
    public static ArrayList<Double>
    ed50UtmToSphericalMercator (double x, double y, int originZone) {
        
        ArrayList<Double> coord = ed50UtmToWgs84 (x, y, originZone);

        return wgs84ToSphericalMercator (coord.get(0), coord.get(1));
    }

    /**
     * Path: ETRS89 UTM → GRS 1980 geographic → geocentric → helmertInverse → ED50 geographic →
     * ED50 UTM in destZone.
     */
    public static ArrayList<Double>
    etrs89UtmToEd50Utm (double x, double y, int originZone, int destZone) {
        
        ArrayList<Double> sourceCoord = new ArrayList<Double>();
        sourceCoord.add (x);
        sourceCoord.add (y);

        ArrayList<Double> coord = new ArrayList<Double>();
        coord.add (0.0);
        coord.add (0.0);
        
        getEtrs89UtmOperation(originZone).unproject (
            sourceCoord, 0, coord, 0, 1, "UTM"
        );

        ArrayList<Double> gCoord = new ArrayList<Double>();
        gCoord.add (0.0);
        gCoord.add (0.0);
        gCoord.add (0.0);

        etrs89Converter.geodeticToGeocentricWithZ(
            coord, 0, gCoord, 0, 1, false
        );

        ArrayList<Double> g2Coord = new ArrayList<Double>();
        g2Coord.add (0.0);
        g2Coord.add (0.0);
        g2Coord.add (0.0);

        helmertInverse.convolve(
            gCoord, 0, g2Coord, 0, 1
        );

        ArrayList<Double> g3Coord = new ArrayList<Double>();
        g3Coord.add (0.0);
        g3Coord.add (0.0);

        ed50Converter.geocentricToGeodetic(
            g2Coord, 0, g3Coord, 0, 1
        );

        ArrayList<Double> retCoord = new ArrayList<Double>();
        retCoord.add (0.0);
        retCoord.add (0.0);

        getEd50UtmOperation(destZone).project (
            g3Coord, 0, retCoord, 0, 1, "UTM"
        );

        return retCoord;
    }

    /**
     * Changes zone within ETRS89: unproject with the origin zone operation, then project with the
     * destination one. No datum step is needed.
     */
    public static ArrayList<Double>
    etrs89UtmToEtrs89Utm (double x, double y, int originZone, int destZone) {
        
        ArrayList<Double> sourceCoord = new ArrayList<Double>();
        sourceCoord.add (x);
        sourceCoord.add (y);

        ArrayList<Double> coord = new ArrayList<Double>();
        coord.add (0.0);
        coord.add (0.0);
        
        getEtrs89UtmOperation(originZone).unproject (
            sourceCoord, 0, coord, 0, 1, "UTM"
        );

        ArrayList<Double> retCoord = new ArrayList<Double>();
        retCoord.add (0.0);
        retCoord.add (0.0);

        getEtrs89UtmOperation(destZone).project (
            coord, 0, retCoord, 0, 1, "UTM"
        );

        return retCoord;
    }

    /**
     * Path: ETRS89 UTM → GRS 1980 geographic → geocentric → helmertAltInverse → Clarke 1880
     * geographic → Lambert.
     */
    public static ArrayList<Double>
    etrs89UtmToLambert (double x, double y, int originZone) {
        
        ArrayList<Double> sourceCoord = new ArrayList<Double>();
        sourceCoord.add (x);
        sourceCoord.add (y);

        ArrayList<Double> coord = new ArrayList<Double>();
        coord.add (0.0);
        coord.add (0.0);
        
        getEtrs89UtmOperation(originZone).unproject (
            sourceCoord, 0, coord, 0, 1, "UTM"
        );

        ArrayList<Double> gCoord = new ArrayList<Double>();
        gCoord.add (0.0);
        gCoord.add (0.0);
        gCoord.add (0.0);

        etrs89Converter.geodeticToGeocentricWithZ(
            coord, 0, gCoord, 0, 1, false
        );

        ArrayList<Double> g2Coord = new ArrayList<Double>();
        g2Coord.add (0.0);
        g2Coord.add (0.0);
        g2Coord.add (0.0);

        helmertAltInverse.convolve(
            gCoord, 0, g2Coord, 0, 1
        );

        ArrayList<Double> g3Coord = new ArrayList<Double>();
        g3Coord.add (0.0);
        g3Coord.add (0.0);

        lambertConverter.geocentricToGeodetic(
            g2Coord, 0, g3Coord, 0, 1
        );

        ArrayList<Double> retCoord = new ArrayList<Double>();
        retCoord.add (0.0);
        retCoord.add (0.0);

        lambertOperation.project(
            g3Coord, 0, retCoord, 0, 1, "LAMBERT"
        );

        return retCoord;
    }

    /**
     * coord is allocated first but filled last, by the final project call. The lists in between
     * carry the geocentric and shifted values.
     */
    public static ArrayList<Double>
    ed50ToEtrs89Utm (double x, double y, int destZone) {
        
        ArrayList<Double> sourceCoord = new ArrayList<Double>();
        sourceCoord.add (x);
        sourceCoord.add (y);
        
        ArrayList<Double> coord = new ArrayList<Double>();
        coord.add (0.0);
        coord.add (0.0);
        
        ArrayList<Double> gCoord = new ArrayList<Double>();
        gCoord.add (0.0);
        gCoord.add (0.0);

        ed50Converter.geodeticToGeocentricWithZ(
            sourceCoord, 0, gCoord, 0, 1, false
        );

        ArrayList<Double> g2Coord = new ArrayList<Double>();
        g2Coord.add (0.0);
        g2Coord.add (0.0);

        helmertForward.convolve(
            gCoord, 0, g2Coord, 0, 1
        );

        ArrayList<Double> g3Coord = new ArrayList<Double>();
        g3Coord.add (0.0);
        g3Coord.add (0.0);

        etrs89Converter.geocentricToGeodetic(
            g2Coord, 0, g3Coord, 0, 1
        );

        getEtrs89UtmOperation(destZone).project (
            g3Coord, 0, coord, 0, 1, "UTM"
        );
        
        return coord;
    }

    /**
     * Runs in two stages: spherical Mercator to WGS84 geographic, then wgs84ToEtrs89Utm into
     * destZone.
     */
    public static ArrayList<Double>
    sphericalMercatorToEtrs89Utm (double x, double y, int destZone) {
        
        ArrayList<Double> coord = sphericalMercatorToWgs84 (x, y);

        return wgs84ToEtrs89Utm (
            coord.get(0), coord.get(1),
            destZone
        );
    }

    /**
     * Runs in two stages: spherical Mercator to WGS84 geographic, then wgs84ToEd50.
     */
    public static ArrayList<Double>
    sphericalMercatorToEd50 (double x, double y, int destZone) {
        
        ArrayList<Double> coord = sphericalMercatorToWgs84 (x, y);

        return wgs84ToEd50 (
            coord.get(0), coord.get(1)
        );
    }

    /**
     * Runs in two stages: spherical Mercator to WGS84 geographic, then wgs84ToEtrs89.
     */
    public static ArrayList<Double>
    sphericalMercatorToEtrs89 (double x, double y, int destZone) {
        
        ArrayList<Double> coord = sphericalMercatorToWgs84 (x, y);

        return wgs84ToEtrs89 (
            coord.get(0), coord.get(1)
        );
    }

    /**
     * Applies the inverse of wgs84ToSphericalMercator's formulas directly. No ellipsoid or library
     * operation is involved.
     */
    public static ArrayList<Double>
    sphericalMercatorToWgs84 (double x, double y) {

        ArrayList<Double> coord = new ArrayList<Double>();

        // This undoes the longitude scaling: x = 10018754.17 gives 90 and x = 20037508.34 gives
        // 180.
        double lon = x / 20037508.34 * 180.0;
        // y / 20037508.34 * 180 * π / 180 reduces to y / 20037508.34 * π, the Mercator ordinate in
        // radians. Then 2·atan(e^t) − π/2 recovers latitude in radians, so y = 0 gives 2·atan(1) −
        // π/2 = 0. The final factor converts the result to degrees.
        double lat = (Math.atan(Math.exp(y / 20037508.34 * 180.0 * Math.PI / 180.0)) * 2.0 - Math.PI / 2)
            * (180.0 / Math.PI);
        
        coord.add(lon);
        coord.add(lat);
        
        return coord;
    }

    /**
     * Builds the ED50 UTM result in two hops. The first hop goes to ETRS89 UTM in destZone. The
     * second calls etrs89UtmToEd50Utm with destZone as both zones, so that hop changes only the
     * datum, not the zone.
     */
    public static ArrayList<Double>
    sphericalMercatorToEd50Utm (double x, double y, int originZone, int destZone) {
        
        ArrayList<Double> coord = sphericalMercatorToEtrs89Utm (x, y, destZone);
        
        return etrs89UtmToEd50Utm (
            coord.get(0), coord.get(1),
            destZone, destZone
        );
    }
    
    // Get's
 
    public static String[] getSupportedSrsList(){
        // Returns the shared static array itself, not a copy. Writing into it changes what every
        // later call of this getter returns.
        return supportedSrsCodes;
    }

    public static String[] getSupportedSrsDescriptionList(){
        // This array is also shared, and it stays index-aligned with supportedSrsCodes only while
        // both are left unmodified.
        return supportedSrsDescriptions;
    }

    public static String[] getSupportedSrsDescriptionLongList(){
        // This is the shared long-description array, aligned by index with the codes list.
        return supportedSrsLongDescriptions;
    }

    public static String[] getProjectedSrsList(){
        // Returns the shared array of the eight UTM codes; changes to it are seen by later calls.
        return projectedSrsCodes;
    }

    public static String[] getPrioritySrsList(){
        // Returns the shared priority array, which holds the supported codes without EPSG:900913.
        return prioritySrsCodes;
    };
}
