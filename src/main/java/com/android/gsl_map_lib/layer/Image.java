package com.android.gsl_map_lib.layer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.Log;

import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.Layer;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.Pixel;
import com.android.gsl_map_lib.Tile;
import com.android.gsl_map_lib.tile.ImageTile;

import java.util.ArrayList;

/**
 * Class representing a Layer which has only one image to display as well as its extent.
 */
public class Image extends Layer {

	// ************************************
	// VARIABLES
	// ************************************

	/**
	 * Image of the layer
	 */
	protected Bitmap image = null;

	/**
	 * Image extent
	 */
	protected Extent extent = null;

	/**
	 * height
	 */
	protected Integer sizeH = null;

	/**
	 * width
	 */
	protected Integer sizeW = null;

	/**
	 * {@link ImageTile} which allows to display the layer on screen
	 */
	protected ImageTile tile = null;

	/**
	 * Image extent extension relationship between X and Y
	 */
	protected Double aspectRatio = null;

	/**
	 * Zoom level at the last refresh. A matching level with an existing tile only repositions the
	 * tile, and changeProjection sets -1 to force a full rebuild.
	 */
	protected int currentZoomLevel = 0;

	/**
	 * id of the ressource from which the image will be loaded
	 */
	private Integer imageResourceId = null;

	/**
	 * Resolutions ordered from largest to smallest, each half of the previous one. Null when no
	 * zoom levels are set, or after removal.
	 */
	private ArrayList<Double> _resolutionList = null;
	/**
	 * Number of entries to generate in _resolutionList. Null or 0 means the layer has no
	 * resolution list.
	 */
	private Integer maxZoomLevels = null;
	private Integer relativeZoomLvelForMaxResolution = null;

	// ************************************
	// CONSTRUCTORS
	// ************************************

	public Image() {
		super();
		init(null, null, null);
	}

	/**
	 * Constructor of the class
	 * 
	 * @param layerName
	 *            Name of the layer
	 */
	public Image(String layerName) {
		super(layerName);
		init(null, null, null);
	}

	/**
	 * Constructor of the class
	 * 
	 * @param layerName
	 *            Name of the layer
	 * @param imageResourceId
	 *            Image as its resource id of the layer
	 * @param extent
	 *            Corresponding image extent
	 * @param sizeW
	 *            Corresponding image width
	 * @param sizeH
	 *            Corresponding image height
	 */
	public Image(String layerName, int imageResourceId, Extent extent, int sizeW, int sizeH) {
		super(layerName);
		init(extent, sizeW, sizeH);

		this.imageResourceId = imageResourceId;
	}

	/**
	 * Constructor of the class
	 * 
	 * @param layerName
	 *            Name of the layer
	 * @param image
	 *            Image as a {@link Bitmap} of the layer
	 * @param extent
	 *            Corresponding image extent
	 * @param sizeW
	 *            Corresponding image width
	 * @param sizeH
	 *            Corresponding image height
	 */
	public Image(String layerName, Bitmap image, Extent extent, int sizeW, int sizeH) {
		super(layerName);
		init(extent, sizeW, sizeH);

		setImageBitmap(image);
	}

	// ************************************
	// METHODS
	// ************************************

	private void _generateResList(double baseResolution, int relativeZoomLevel) {
		// maxZoomLevels must be non-null here, because the loop unboxes it. Example: base 10,
		// relative level 2 and three levels give 40, 20, 10.
		if (_resolutionList == null)
			_resolutionList = new ArrayList<Double>();
		else
			_resolutionList.clear();

		// El primer elemento se calcula respecto al objetivo
		double tmpRes = baseResolution * Math.pow(2.0, relativeZoomLevel);
		for (int i = 0; i < maxZoomLevels; ++i) {
			_resolutionList.add(tmpRes);
			tmpRes /= 2;
		}
	}

	/**
	 * This method calculates the relationship between the height and width of the image in comparison to its extent and sets it in
	 * the variable aspectRatio and sets the MaxResolution from it.
	 */
	private void calculateAspectRatio() {
		// Skips the calculation when any input is missing or a size is 0, which avoids unboxing
		// null and dividing by zero. Example: a 200x100 extent at 100x100 px gives
		// (100/100)/(200/100) = 0.5.
		if (extent != null && sizeH != null && sizeH != 0 && sizeW != null && sizeW != 0) {
			aspectRatio = (extent.getHeight() / sizeH) / (extent.getWidth() / sizeW);
			// This equals extent height / sizeH, the vertical map units per pixel: 0.5 * 200 / 100
			// = 1 in the example.
			maxResolution = (aspectRatio * extent.getWidth() / sizeW);
		}
	}

	/**
	 * Method calling the ancestor's method and changing the extent's projection of the image without modifying the image
	 * 
	 * @param newProjection
	 *            New projection
	 * @see com.android.gsl_map_lib.Layer#changeProjection(java.lang.String)
	 */
	@Override
	public void changeProjection(String newProjection) {
		// The extent is reprojected in place and keeps the same reference, so setImageExtent needs
		// forceUpdate to get past its identity check.
		if (this.extent != null) {
			this.extent.changeProjection(newProjection);
			setImageExtent(this.extent, true);
		}
		super.changeProjection(newProjection);
		// Fuercmos la actualizacion
		currentZoomLevel = -1;
	}

	/**
	 * @see com.android.gsl_map_lib.Layer#clone()
	 */
	@Override
	public Image clone() {
		// Bitmap.getConfig() can return null, so ARGB_8888 is used for the copy in that case.
		// Requires image, extent and _maxExtent to be non-null.
		Bitmap imageCopy = image.copy(image.getConfig() != null ? image.getConfig() : Bitmap.Config.ARGB_8888, image.isMutable());
		Image newClone = new Image(new String(_name), imageCopy, extent.clone(), sizeH, sizeW);
		newClone._maxExtent = _maxExtent.clone();
		return newClone;
	}

	/**
	 * Method which draws the layer on the specified {@link Canvas} with a translation
	 * 
	 * @param c
	 *            {@link Canvas} on which we are going to draw the layer
	 * @param dx
	 *            translation on X
	 * @param dy
	 *            translation on Y
	 * @see com.android.gsl_map_lib.Layer#draw(android.graphics.Canvas, int, int)
	 */
	@Override
	public void draw(Canvas c, int dx, int dy) {

		super.draw(c, dx, dy);

		// The tile is null until refresh runs with a map attached, so nothing is drawn before
		// then.
		if (_visibility == true && inRange == true) {
			if (tile != null) {
				tile.draw(c, dx, dy);
			}
		}
	}	
	
	/**
	 * Method which draws the layer on the specified {@link Canvas} with a translation and a {@link Matrix}
	 * 
	 * @param c
	 *            {@link Canvas} on which we are going to draw the layer
	 * @param imgWidth
	 *            translation on X
	 * @param imgHeight
	 *            translation on Y
	 * @param matrix
	 *            {@link Matrix} passed to the tile
	 * @see com.android.gsl_map_lib.Layer#draw(android.graphics.Canvas, int, int)
	 */
	@Override
	public void draw(Canvas c, int imgWidth, int imgHeight, Matrix matrix) {

		super.draw(c, imgWidth, imgHeight);

		if (_visibility == true && inRange == true) {
			if (tile != null) {
				// The matrix is passed only to the tile, not to the superclass draw.
				tile.draw(c, imgWidth, imgHeight, matrix);
			}
		}
	}		

	/**
	 * Method to get the image.
	 * 
	 * @return Image of the layer
	 */
	public Bitmap getImage() {
		return image;
	}

	/**
	 * Retrun the max relative zoom level
	 * 
	 * @return relative zoom level for the max resolution
	 */
	public Integer getRelativeZoomLevelForMaxResolution() {
		return this.relativeZoomLvelForMaxResolution;
	}

	/**
	 * Returns the internal list itself, not a copy. It may be null.
	 */
	public ArrayList<Double> getResolutionList() {
		return _resolutionList;
	}

	/**
	 * This method initialize the layer, setting it as a base layer
	 * 
	 * @param extent
	 *            Corresponding image extent
	 * @param sizeW
	 *            Corresponding image width
	 * @param sizeH
	 *            Corresponding image height
	 */
	public void init(Extent extent, Integer sizeW, Integer sizeH) {
		// Every constructor calls this. Null arguments keep the current values, and the aspect
		// ratio is only computed once extent and both sizes are present.
		this.setType("Image");
		setIsBaseLayer(true);

		if (extent != null) {
			this.extent = extent;
		}

		if (sizeH != null) {
			this.sizeH = sizeH;
		}

		if (sizeW != null) {
			this.sizeW = sizeW;
		}

		calculateAspectRatio();
	}

	@Override
	public void onBeforeRemove() {
		super.onBeforeRemove();
		extent = null;

		if (tile != null) {
			// The tile is destroyed before the bitmap it displays is recycled. With extent set to
			// null, later refresh calls do nothing.
			tile.destroyTile();
			tile = null;
		}
		if (image != null) {
			image.recycle();
		}
		image = null;
		imageResourceId = null;

		aspectRatio = null;
		sizeH = null;
		sizeW = null;

		if (_resolutionList != null) {
			_resolutionList.clear();
			_resolutionList = null;
		}

		maxZoomLevels = null;
	}

	/**
	 * This method refreshes the current layer if it has a {@link Map} associated, creating the {@link ImageTile} if it does
	 * not exist yet and updating its position and size.
	 */
	@Override
	public void refresh() {
		// Does nothing until extent, both sizes and a map are present. On an unchanged zoom with
		// an existing tile, only the position is updated. Otherwise sizes are recomputed from the
		// map resolution and the tile is created or resized.
		Tile newTile = null;
		boolean createTile = true;
		Coordinates coords = null;
		Pixel _pixelTopLeft = null;

		if (extent != null && sizeH != null && sizeW != null && this._map != null) {
			if (tile == null) {
				createTile = true;
			} else {
				createTile = false;
			}
			// Get the current zoom level
			int currentZoomLevel = getMap().getZoomLvl();
			if (this.currentZoomLevel == currentZoomLevel && createTile == false) {
				if (image != null && tile.getGraphicObject() == null) {
					tile.setGraphicObject(image);
				}
				// The image's top-left corner is at (minX, maxY) of its extent.
				coords = new Coordinates(extent.getMinX(), extent.getMaxY(), extent.getProjection());
				_pixelTopLeft = _map.getPixelFromCoord(coords);
				// Each update gives the tile its own copy of the pixel.
				tile.setPixel(_pixelTopLeft.clone());
			} else {
				// Setting image size if necessary
				setTileSize();
				coords = new Coordinates(extent.getMinX(), extent.getMaxY(), extent.getProjection());
				_pixelTopLeft = _map.getPixelFromCoord(coords);
				if (createTile) {
					newTile = new ImageTile((int) sizeW, (int) sizeH, _pixelTopLeft, this);
					tile = (ImageTile) newTile;
					if (image != null && tile.getGraphicObject() == null) {
						tile.setGraphicObject(image);
						tile.setPixel(_pixelTopLeft.clone());
					}
				} else {
					if (image != null && tile.getGraphicObject() == null) {
						tile.setGraphicObject(image);
					}
					tile.setPixel(_pixelTopLeft.clone());
					tile.setSize(sizeW, sizeH);
				}
			}
			// Stored so the next refresh at this zoom takes the position-only path.
			this.currentZoomLevel = currentZoomLevel;
		}
	}

	/**
	 * Select a Bitmap for the image
	 * 
	 * @param image
	 *            {@link Bitmap} to display
	 */
	public void setImageBitmap(Bitmap image) {
		// image must be non-null, since its dimensions are read below. The old tile is discarded
		// so that refresh builds a new one around this bitmap.
		this.image = image;
		if (tile != null) {
			tile.destroyTile();
			tile = null;
		}
		setImageSize(image.getWidth(), image.getHeight());
		refresh();
	}

	/**
	 * This method assigns a new extent for the image and if anything changes, it recalculates the aspect ratio.
	 * 
	 * @param extent
	 *            New image extent
	 */
	public void setImageExtent(Extent extent) {
		setImageExtent(extent, false);
	}

	/**
	 * This method assigns a new extent for the image and if anything changes, it recalculates the aspect ratio.
	 * 
	 * @param extent
	 *            New image extent
	 * @param forceUpdate
	 *            If true, change current extent without verifying if it's different.
	 */
	public void setImageExtent(Extent extent, boolean forceUpdate) {
		// Compares references, not contents. An extent changed in place is only picked up with
		// forceUpdate.
		if (this.extent != extent || forceUpdate == true) {
			this.extent = extent;
			calculateAspectRatio();

			// Ajustamos los niveles de zoom
			if (maxZoomLevels != null && maxZoomLevels != 0) {
				// Regenerated because maxResolution depends on the extent.
				setZoomLevels(maxZoomLevels);
			}
		}
	}

	/**
	 * This method sets the resourceId of the image in order to load the image.
	 * 
	 * @param imageResourceId
	 *            Id of the image resource to use
	 */
	public void setImageResource(int imageResourceId) {
		setImageResource(imageResourceId, null);
	}

	/**
	 * This method sets the resourceId of the image in order to load the image.
	 * 
	 * @param imageResourceId
	 *            Id of the image resource to use
	 * @param opts
	 *            Decoding options, may be null
	 */
	public void setImageResource(int imageResourceId, BitmapFactory.Options opts) {
		// Decoding needs the map's context. Without a map or context, this call only logs and does
		// not store the id. An id given to the constructor is loaded later in setMap.
		Bitmap tempImage;
		if (opts == null) {
			if (getMap() != null && getMap().getContext() != null) {
				if (this.imageResourceId == null || this.imageResourceId != imageResourceId) {
					this.imageResourceId = imageResourceId;
				}
				tempImage = BitmapFactory.decodeResource(getMap().getContext().getResources(), imageResourceId);
				setImageBitmap(tempImage);
			} else {
				Log.e("[Layer.Image]", "No existe el mapa o el contexto no est\ufffd definido");
			}
		} else {
			if (getMap() != null && getMap().getContext() != null) {
				if (this.imageResourceId == null || this.imageResourceId != imageResourceId) {
					this.imageResourceId = imageResourceId;
				}
				tempImage = BitmapFactory.decodeResource(getMap().getContext().getResources(), imageResourceId, opts);
				setImageBitmap(tempImage);
			} else {
				Log.e("[Layer.Image]", "No existe el mapa o el contexto no est\ufffd definido");
			}
		}
	}

	/**
	 * Method for setting the height and the width of the image.
	 * 
	 * @param w
	 *            Width
	 * @param h
	 *            Height
	 */
	public void setImageSize(int w, int h) {
		boolean makeUpdate = false;
		if (sizeH == null || (sizeH != null && sizeH != h)) {
			sizeH = h;
			makeUpdate = true;
		}
		if (sizeW == null || (sizeW != null && sizeW != w)) {
			sizeW = w;
			makeUpdate = true;
		}

		// The aspect ratio and zoom levels are only recomputed when a dimension actually changed.
		// The tile is resized either way.
		if (makeUpdate) {
			calculateAspectRatio();

			// Ajustamos los niveles de zoom
			if (maxZoomLevels != null && maxZoomLevels != 0) {
				setZoomLevels(maxZoomLevels);
			}
		}

		if (tile != null) {
			tile.setSize(sizeW, sizeH);
		}
	}

	/**
	 * This method sets the map for this layer and if the maxResolution is null, it calculates it according to the extent and the
	 * size.
	 * 
	 * @param currentMap
	 *            {@link Map} to which we are going to set on this layer
	 * @see com.android.gsl_map_lib.Layer#setMap(com.android.gsl_map_lib.Map)
	 */
	@Override
	public void setMap(Map currentMap) {
		// Only fills maxResolution if it is still unset. This runs before super.setMap.
		if (maxResolution == null && aspectRatio != null && extent != null && sizeW != null) {
			this.maxResolution = (aspectRatio * extent.getWidth() / sizeW);

			// Ajustamos los niveles de zoom
			if (maxZoomLevels != null && maxZoomLevels != 0) {
				setZoomLevels(maxZoomLevels);
			}
		}
		super.setMap(currentMap);

		currentZoomLevel = getMap().getZoomLvl();

		// Deferred resource loading: this is the first point at which a map context is available
		// to decode the image.
		if (imageResourceId != null) {
			setImageResource(imageResourceId);
		}

	}

	public void setRelativeZoomLevelForMaxResolution(Integer relativeZoomLevelForMaxResolution) {
		this.relativeZoomLvelForMaxResolution = relativeZoomLevelForMaxResolution;
	}

	/**
	 * This method sets the current size of the {@link ImageTile} according to the current resolution
	 */
	public void setTileSize() {
		if (extent != null)
			if (_map != null) {
				// Rounded up. For example, an extent 1000 units wide at resolution 3 gives
				// ceil(333.3) = 334 px. calculateAspectRatio then also overwrites maxResolution
				// from these sizes.
				sizeW = (int) Math.ceil(extent.getWidth() / _map.getResolution());
				sizeH = (int) Math.ceil(extent.getHeight() / _map.getResolution());
				calculateAspectRatio();
			}
	}

	/**
	 * Método que calcula las resoluciones disponibles en relación al relativeZoomLevelForMaxResolution
	 * 
	 * @param zoomLvls
	 *            Número de niveles de zoom a generar
	 */
	public void setZoomLevels(int zoomLvls) {
		// The count is stored even when maxResolution is null, so later extent, size or map
		// changes can regenerate the list.
		maxZoomLevels = zoomLvls;
		if (zoomLvls != 0) {
			// Calculamos las resoluciones realizando divisiones entre 2
			if (maxResolution != null) {
				// The smallest, and last, resolution becomes the minimum. For example, max 8 with
				// relative level 0 and three levels gives 8, 4, 2, with minimum 2. The map only
				// receives the list when its base layer has this layer's name.
				_generateResList(maxResolution, ((relativeZoomLvelForMaxResolution != null) ? relativeZoomLvelForMaxResolution : 0));
				setMinResolution(_resolutionList.get(_resolutionList.size() - 1));
				alwaysInRange = true;
				// Evitar colisiones si se modifica un mapa no activo
				if (getMap() != null && getMap().getBaseLayer().getName().compareTo(getName()) == 0)
					getMap().changeResolutions(_resolutionList);
			}
		} else {
			// Zero levels removes both the minimum resolution and the resolution list.
			alwaysInRange = true;
			setMinResolution(null);
			if (_resolutionList != null) {
				_resolutionList.clear();
				_resolutionList = null;
			}

		}
	}
}// end of Image
