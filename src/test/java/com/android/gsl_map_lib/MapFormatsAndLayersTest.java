/*
 * Exercises the library's GML and XML readers and its XYZ, Mapsforge, WMS-C and Image layers
 * through the calls a caller makes. GML is parsed into a Vector layer on the EPSG:25830 map from
 * MapLibraryTest.buildMap. The tiled layers run on a Web Mercator map built by mercatorMap, and
 * their tests poll with MapLibraryTest.waitFor until every tile on the world grid has been fetched
 * or rendered. Tile requests go to the ReplacementServer started for the class.
 */
package com.android.gsl_map_lib;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.android.gsl_map_lib.format.*;
import com.android.gsl_map_lib.geometry.LineString;
import com.android.gsl_map_lib.geometry.Point;
import com.android.gsl_map_lib.layer.*;
import com.android.gsl_map_lib.tile.WMSTile;
import com.android.gsl_map_lib.tile.XYZTile;
import com.android.gsl_map_lib.xyz.osm.OSMTileSource;
import com.android.gsl_map_lib.xyz.osm.OSM_Utils;

import es.valnerix.apparca.server.ReplacementServer;
import es.valnerix.apparca.server.XyzHandler;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.w3c.dom.Document;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/** The library's formats (GML/XML) and layers (XYZ/OSM, Mapsforge, Image) the app does not use, as a caller would use them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MapFormatsAndLayersTest {

	private static ReplacementServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new ReplacementServer().start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/**
	 * Three feature members. The first two are a point and a line in gml:coordinates form (comma
	 * between x and y, space between tuples), each with a nombre. The third is a line given as a
	 * 2-D gml:posList of three positions, with no nombre.
	 */
	private static final String GML_DOC = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<wfs:FeatureCollection xmlns:wfs=\"http://www.opengis.net/wfs\" xmlns:gml=\"http://www.opengis.net/gml\""
			+ " xmlns:feature=\"http://mapserver.gis.umn.edu/mapserver\">\n"
			+ "  <gml:featureMember>\n"
			+ "    <feature:plazas fid=\"p1\">\n"
			+ "      <feature:geometry><gml:Point><gml:coordinates>-0.8773,41.6561</gml:coordinates></gml:Point></feature:geometry>\n"
			+ "      <feature:nombre>Plaza del Pilar</feature:nombre>\n"
			+ "    </feature:plazas>\n"
			+ "  </gml:featureMember>\n"
			+ "  <gml:featureMember>\n"
			+ "    <feature:calles fid=\"c1\">\n"
			+ "      <feature:geometry><gml:LineString><gml:coordinates>-0.88,41.65 -0.87,41.66</gml:coordinates></gml:LineString></feature:geometry>\n"
			+ "      <feature:nombre>Calle Alfonso I</feature:nombre>\n"
			+ "    </feature:calles>\n"
			+ "  </gml:featureMember>\n"
			+ "  <gml:featureMember>\n"
			+ "    <feature:calles fid=\"c2\">\n"
			+ "      <feature:geometry><gml:LineString><gml:posList dimension=\"2\">-0.89 41.64 -0.885 41.645 -0.88 41.647</gml:posList></gml:LineString></feature:geometry>\n"
			+ "    </feature:calles>\n"
			+ "  </gml:featureMember>\n"
			+ "</wfs:FeatureCollection>\n";

	@Test
	public void gmlFeaturesAreReadIntoAVectorLayer() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Map map = MapLibraryTest.buildMap(activity);
		Vector layer = new Vector("gml");
		map.addLayer(layer);
		GML gml = new GML();
		// Coordinates in the document are read as EPSG:4326 and stored in the map's projection.
		// The test therefore clones and reprojects them back before comparing.
		gml.setExternalProjection("EPSG:4326");
		layer.setFormat(gml);
		assertTrue(layer.loadData(GML_DOC));
		assertEquals(3, layer.getNumFeatures());
		Feature plaza = layer.getFeature(0), calle = layer.getFeature(1);
		assertEquals("Plaza del Pilar", plaza.getAttributeValue("nombre"));
		// The fid attribute of the feature element is read as an attribute too.
		assertEquals("p1", plaza.getAttributeValue("fid"));
		Point p = (Point) plaza.getGeometry().clone();
		p.changeProjection("EPSG:4326");
		assertEquals(-0.8773, p.getX(), 1e-6);
		assertEquals(41.6561, p.getY(), 1e-6);
		assertEquals("Calle Alfonso I", calle.getAttributeValue("nombre"));
		assertEquals(2, ((LineString) calle.getGeometry()).getNumComponents());
		// GML 3: a 2-D gml:posList
		LineString posList = (LineString) layer.getFeature(2).getGeometry().clone();
		posList.changeProjection("EPSG:4326");
		assertEquals(3, posList.getNumComponents());
		Point last = (Point) posList.getComponents().get(2);
		assertEquals(-0.88, last.getX(), 1e-6);
		assertEquals(41.647, last.getY(), 1e-6);
		// a posList laid out on its own lines and without its dimension is read the same
		LineString indented = (LineString) gml.read(GML_DOC.replace("dimension=\"2\">", ">\n          ")).get(2).getGeometry();
		assertEquals(3, indented.getNumComponents());

		XML xml = new XML();
		// The plain XML reader returns a DOM Document, and the namespace-aware lookup counts its
		// three featureMember elements.
		Document doc = (Document) xml.read(GML_DOC);
		assertEquals(3, xml.getElementsByTagNameNS(doc.getDocumentElement(), "http://www.opengis.net/gml", "featureMember").size());
	}

	/** A map in EPSG:900913 on the OSM resolution ladder (what XYZ layers need), centred on Zaragoza at zoom 12. */
	private static Map mercatorMap(Layer layer) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RelativeLayout container = new RelativeLayout(activity);
		activity.setContentView(container);
		ArrayList<Double> res = new ArrayList<Double>();
		// OSM resolutions: 156543.0339 halved at each level, so level 12 is 156543.0339 / 4096 ≈
		// 38.22 m per pixel.
		for (int i = 0; i < 18; i++) res.add(156543.0339 / (1 << i));
		// This constructor takes the resolution list itself instead of a level count.
		Map map = new Map(activity, 0, 0, res);
		map.addGoogleView();
		map.getGoogleView().setVisibility(View.INVISIBLE);
		map.setCandidateSize(800, 480);
		map.addProjection("EPSG:900913");
		map.setProjectionFromList("EPSG:900913");
		map.addLayer(layer);
		map.setMaxExtent(OSM_Utils.getOSMMaxExtentEPSG900913());
		// An extent around x -97500, y 5107500, set before zooming to level 12.
		map.setExtent(new Extent(-105000, 5100000, -90000, 5115000, "EPSG:900913"));
		map.zoomTo(12);
		container.addView(map.getMainView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		map.resize(480, 800);
		map.setMapLoading(false);
		return map;
	}

	/** The z/x/y of the layer's tiles that lie on the world's tile grid (only those with their bitmap, if asked). */
	private static Set<String> gridTiles(XYZ layer, boolean withBitmap) {
		Set<String> tiles = new HashSet<String>();
		for (int i = 0; i < layer.getNumTileMatrixColumns(); i++)
			for (int j = 0; j < layer.getNumTileMatrixRows(); j++) {
				XYZTile tile = (XYZTile) layer.getTile(i, j);
				int[] xyz = tile.getXYZForTile();
				// Keeps only tiles whose x and y lie in 0 to 2^z - 1, e.g. 0 to 4095 at z 12, so
				// matrix tiles beyond the world's edge are skipped. With withBitmap, a tile also
				// needs its graphic object.
				if (xyz[0] >= 0 && xyz[1] >= 0 && xyz[0] < 1 << xyz[2] && xyz[1] < 1 << xyz[2] && (!withBitmap || tile.getGraphicObject() != null))
					tiles.add(xyz[2] + "/" + xyz[0] + "/" + xyz[1]);
			}
		return tiles;
	}

	private static boolean loaded(XYZ layer) {
		// True once every grid tile has a bitmap, found by comparing the set with bitmaps to the
		// full set.
		return gridTiles(layer, true).equals(gridTiles(layer, false));
	}

	@Test
	public void osmLayerFetchesItsTilesFromTheTileServer() throws Exception {
		// The requested set is static and shared, so it is emptied before this layer makes its
		// requests.
		XyzHandler.REQUESTED.clear();
		final OSM osm = new OSM("OSM", "EPSG:900913", OSM_Utils.getOSMMaxExtentEPSG900913(),
				new OSMTileSource(new String[] { "http://127.0.0.1:" + ReplacementServer.PORT + "/xyz/" }, ".png"));
		Map map = mercatorMap(osm);
		// Polls until every grid tile has been requested from the server and has its bitmap.
		MapLibraryTest.waitFor(() -> XyzHandler.REQUESTED.containsAll(gridTiles(osm, false)) && loaded(osm));
		Set<String> tiles = gridTiles(osm, false);
		assertTrue(XyzHandler.REQUESTED.containsAll(tiles));
		assertTrue(loaded(osm));
		// the tile under the centre of the view, by the OSM tiling formula
		double size = 2 * 20037508.34 / (1 << 12);
		Coordinates c = map.getExtent().getCenter();
		assertTrue(tiles.contains("12/" + (int) ((c.getX() + 20037508.34) / size) + "/" + (int) ((20037508.34 - c.getY()) / size)));
		osm.onStop();
	}

	@Test
	public void mapsforgeLayerRendersItsTilesFromTheMapFile() throws Exception {
		// An empty temporary file is given as the map file and is removed when the JVM exits.
		File mapFile = File.createTempFile("zaragoza", ".map");
		mapFile.deleteOnExit();
		final Mapsforge mapsforge = new Mapsforge("Mapsforge", mapFile.getPath());
		mercatorMap(mapsforge);
		MapLibraryTest.waitFor(() -> loaded(mapsforge));
		assertTrue(loaded(mapsforge));
		// Each rendered tile is 256 px wide.
		assertEquals(256, ((XYZTile) mapsforge.getTile(1, 1)).getGraphicObject().getGraphic().getWidth());
		mapsforge.onStop();
	}

	@Test
	public void wmscLayerFetchesItsTilesThroughTheOnlineTileProvider() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The buildMap map, with its IDEZar WMS-C layer using the online tile provider requester.
		final WMSC base = (WMSC) MapLibraryTest.buildMap(activity, WMSC.TILE_PROVIDER_REQUESTER_ONLINE).getLayerByName("IDEZar");
		Callable<Boolean> served = () -> {
			GraphicObject tile = ((WMSTile) base.getTile(0, 0)).getGraphicObject();
			// Served once tile 0,0 has a bitmap whose pixel 5,5 has the colour the test expects.
			return tile != null && tile.getGraphic().getPixel(5, 5) == 0xFFF2EFE9;
		};
		MapLibraryTest.waitFor(served);
		// waitFor does not fail on timeout, so the condition is asserted again after it.
		assertTrue(served.call());
		assertEquals(WMSC.TILE_PROVIDER_REQUESTER_ONLINE, base.getRequesterType());
	}

	@Test
	public void imageLayerIsDrawnOverItsExtent() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Map map = MapLibraryTest.buildMap(activity);
		final Bitmap plan = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		// A 4x4 bitmap stretched over an extent of 3000 x 5000 m.
		map.addLayer(new Image("plano", plan, new Extent(676000, 4610000, 679000, 4615000, "EPSG:25830"), 4, 4));
		final List<RectF> drawn = new ArrayList<RectF>();
		map.getMainView().draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint) {
				RectF r = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
				matrix.mapRect(r);
				if (bitmap == plan) drawn.add(r);
			}
		});
		assertEquals(1, drawn.size());
		// Screen corners of the extent: its top-left is min x with max y, and its bottom-right is
		// max x with min y. Each side must match within 1 px.
		int[] topLeft = map.getPixelFromCoordArray(676000, 4615000, "EPSG:25830");
		int[] bottomRight = map.getPixelFromCoordArray(679000, 4610000, "EPSG:25830");
		assertEquals(topLeft[0], drawn.get(0).left, 1);
		assertEquals(topLeft[1], drawn.get(0).top, 1);
		assertEquals(bottomRight[0], drawn.get(0).right, 1);
		assertEquals(bottomRight[1], drawn.get(0).bottom, 1);
	}
}
