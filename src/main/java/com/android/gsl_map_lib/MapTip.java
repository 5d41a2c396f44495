/*
 * Shows a popup bubble tied to a map coordinate and keeps it in place as the map pans, zooms and
 * changes view. setMap attaches the tip: it registers a listener for map events, wraps the content
 * view in a FrameLayout bubble, adds this layout to the map's main view and counts it as a visible
 * overlay. Content, feature, click and placement options must be set before setMap to affect that
 * first setup. Each draw pass calls processDraw, which measures the bubble over several passes,
 * calls redraw to turn the anchor into pixel margins, and handles view changes and map recentering
 * through shared flags. hide, show and destroy post their view work to the UI queue and keep the
 * map's overlay count and the layer's showing count in step.
 */
package com.android.gsl_map_lib;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.android.gsl_map_lib.graphicobject.Marker;

/**
 * The layout is sized to the whole map in setMap and holds one child, the bubble. With drawOnTop
 * its own margins place the bubble; otherwise the bubble's margins are set inside it.
 */
public class MapTip extends RelativeLayout {
    /**
     * Layout of this view inside the map's main view. redraw shifts it by its margins in on-top
     * mode, and setMap and resize events set its width and height to the map's.
     */
    private RelativeLayout.LayoutParams _layoutParams = null;
    private Coordinates _coords = null;
    private Map _map = null;
    private boolean _drawContent = true;
    /**
     * Last measured bubble size, null until processDraw first reads it. redraw uses it to lift the
     * bubble above the anchor and to centre it horizontally.
     */
    private Integer _contentWidth = null;
    private Integer _contentHeight = null;
    /**
     * Optional pixel offsets used by redraw; null means no offset. The bottom offset applies only
     * when the bubble flips below the anchor, and the right offset only in RIGHT placement.
     */
    private Integer _offsetTopPosition = null;
    private Integer _offsetBottomPosition = null;
    private Integer _offsetLeftPosition = null;
    private Integer _offsetRightPosition = null;
    /**
     * Margins chosen by the latest redraw. processDraw compares them with the current margins to
     * tell when placement has settled.
     */
    private Integer _topPosition = null;
    private Integer _leftPosition = null;
    /**
     * Set by redraw, in the not-on-top mode only, when the anchor lies outside the map's view
     * extent. While set, processDraw skips measuring and placing.
     */
    private boolean _outOfBounds = false;
    /**
     * True moves this whole map-sized layer by its margins. False keeps the layer still, places
     * the bubble inside it and picks a bubble background by side.
     */
    private boolean _drawOnTop = true;
    private boolean _closeOnClick = false;
    private boolean _closeOnMapClick = true;
    /**
     * Both flags drive the measuring cycle in processDraw: the first lasts until the bubble size
     * is stable, the second until redraw stops changing the margins.
     */
    private boolean _calculatingDimension = false;
    private boolean _calculatingPosition = false;

    /**
     * Optional feature whose layer counts shown tips and whose ignored state defers showing the
     * bubble to a draw pass.
     */
    private Feature _feature = null;
    private View viewBubble = null;
    private View _contentView = null;
    private boolean _hidden = false;
    /**
     * Used in two ways. After a gesture it asks processDraw to reveal the bubble. While _centerTo
     * is set it records that the map has already been moved.
     */
    private boolean _forceVisibility = false;
    private boolean _changingView = false;
    /**
     * Name of the pending view from a delayedchangeview event, passed back in continueviewchange
     * events until viewchanged arrives.
     */
    private String _viewToChange = null;
    /**
     * Set by delayedchangeview so the next processDraw releases this tip's overlay slot before the
     * map changes view.
     */
    private boolean _removeFromMapOverlayedList = false;
    private ActionListener _actionListener = null;
    private boolean _exclusive = true;
    private boolean _adjustToGeometry = false;
    /**
     * One-shot request, set on show or remeasure in on-top mode, to check in redraw whether the
     * bubble fits and to recentre the map if not.
     */
    private boolean _evaluatePosition = false;
    /**
     * Map centre that processDraw will move to so the bubble fits; while set the bubble stays
     * hidden.
     */
    private Coordinates _centerTo = null;
    private Context _context;

    /**
     * Current and previous gesture states, updated by the map event listener and reported only as
     * names by getStatus and getLastStatus.
     */
    private int status = NONE;
    private int lastStatus = NONE;

    /**
     * Extent carried by the latest drag or zoom start event, null once the gesture ends. While
     * set, redraw does not move the bubble and the bubble is not revealed.
     */
    private Extent moveExtent = null;

    /**
     * Set by a double-tap zoom so the bubble is not revealed by processDraw. hide and show clear
     * it.
     */
    private boolean keepInvisible = false;

    /**
     * Gesture states stored in status and lastStatus.
     */
    static final int NONE = 0;
    static final int BEGINGESTURE = 1;
    static final int MOVINGGESTURE = 2;
    static final int ENDGESTURE = 3;
    static final int CHANGINGVIEW = 4;
    static final int CHANGEDVIEW = 5;

    /**
     * The -2 values are WRAP_CONTENT, with margins 0,0. With no anchor, redraw does nothing until
     * setCoordinates is called.
     */
    public MapTip(Context context) {
        super(context);
        _context = context;
        setLayoutParams(-2, -2, 0, 0);
    }

    /**
     * Offsets are given in the order top, left, bottom, right, and are stored for redraw.
     */
    public MapTip(Context context, int top, int left, int bottom, int right) {
        super(context);
        _context = context;
        _offsetTopPosition = top;
        _offsetBottomPosition = bottom;
        _offsetLeftPosition = left;
        _offsetRightPosition = right;
        setLayoutParams(-2, -2, 0, 0);
    }

    /**
     * Keeps the given Coordinates object itself as the anchor, so later setCoordinates calls
     * change that object in place.
     */
    public MapTip(Context context, Coordinates coordinates) {
        super(context);
        _context = context;
        _coords = coordinates;
        setLayoutParams(-2, -2, 0, 0);
    }

    public MapTip(Context context, Coordinates coordinates, int top, int left, int bottom, int right) {
        super(context);
        _context = context;
        _coords = coordinates;
        _offsetTopPosition = top;
        _offsetBottomPosition = bottom;
        _offsetLeftPosition = left;
        _offsetRightPosition = right;
        setLayoutParams(-2, -2, 0, 0);
    }

    /**
     * Schedules invalidate on the UI thread, which causes another draw pass and with it another
     * processDraw. The context must be an Activity, since it is cast to one.
     */
    private void refreshView() {
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                invalidate();
            }
        });
    }

    /**
     * Restarts the measure-and-place cycle in processDraw. On-top tips also recheck the fit once
     * it ends.
     */
    private void resetDimensions() {
        _calculatingDimension = true;
        _calculatingPosition = true;
        if (_drawOnTop) {
            _evaluatePosition = true;
        }
    }

    /**
     * All teardown is posted, so it runs on the UI thread after work already queued, such as a
     * pending hide or show.
     */
    public void destroy() {
        post(new Runnable() {
            @Override
            public void run() {
                try {
                    // While the map itself is being destroyed, only the fields below are cleared;
                    // no view or counter is touched.
                    if (!_map.isDestroyingMap()) {

                        if (_actionListener != null && _map.getEvents() != null) {
                            _map.getEvents().unregister(_actionListener);
                        }

                        // Only a shown tip is still counted in the map's overlay count, its
                        // layer's showing count and the visible list. hide has already removed a
                        // hidden one from them.
                        if (!_hidden) {
                            _map.removeOverlayedElement();
                            if (_feature != null && _feature.getLayer() != null) {
                                _feature.getLayer().removeShowingMapTip();
                            }
                            _map.removeMapTipVisible(MapTip.this);
                        }

                        // The content view is detached from the bubble first, so it can be placed
                        // in another parent later.
                        if (viewBubble != null && _contentView != null) {
                            ((FrameLayout) viewBubble).removeView(_contentView);
                            _contentView = null;
                        }

                        if (_map != null && viewBubble != null) {
                            _map.getMainView().removeView(viewBubble);
                            viewBubble = null;
                        }

                        // Removes this layer, which was added to the main view in setMap.
                        _map.getMainView().removeView(MapTip.this);
                    }


                    // These fields are cleared in every case, so later calls on this tip find no
                    // map, bubble or anchor.
                    _context = null;
                    _layoutParams = null;
                    _coords = null;
                    _map = null;
                    _contentWidth = null;
                    _contentHeight = null;
                    _offsetTopPosition = null;
                    _offsetBottomPosition = null;
                    _offsetLeftPosition = null;
                    _offsetRightPosition = null;
                    _topPosition = null;
                    _leftPosition = null;
                    _feature = null;
                    viewBubble = null;
                    _contentView = null;
                    _viewToChange = null;
                    _centerTo = null;
                    moveExtent = null;

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Every draw of this layout runs processDraw first, so invalidate calls are what move the tip
     * through its measure, place and recentre steps.
     */
    @Override
    protected void dispatchDraw(android.graphics.Canvas canvas) {
        processDraw(true);
        super.dispatchDraw(canvas);
    }

    public Coordinates getAnchor() {
        return _coords;
    }

    public boolean getCloseOnMapClick() {
        return _closeOnMapClick;
    }

    public View getContent() {
        return _contentView;
    }

    public boolean getDrawContent() {
        return _drawContent;
    }

    public Feature getFeature() {
        return _feature;
    }

    /**
     * Name of the state before the latest gesture or view event; any unknown value is reported as
     * NONE.
     */
    public String getLastStatus() {
        switch (lastStatus) {
            case BEGINGESTURE:
                return "BEGINGESTURE";
            case MOVINGGESTURE:
                return "MOVINGGESTURE";
            case ENDGESTURE:
                return "ENDGESTURE";
            case CHANGINGVIEW:
                return "CHANGINGVIEW";
            case CHANGEDVIEW:
                return "CHANGEDVIEW";
        }

        return "NONE";
    }

    public RelativeLayout.LayoutParams getMapTipLayoutParams() {
        return _layoutParams;
    }

    public String getStatus() {
        switch (status) {
            case BEGINGESTURE:
                return "BEGINGESTURE";
            case MOVINGGESTURE:
                return "MOVINGGESTURE";
            case ENDGESTURE:
                return "ENDGESTURE";
            case CHANGINGVIEW:
                return "CHANGINGVIEW";
            case CHANGEDVIEW:
                return "CHANGEDVIEW";
        }

        return "NONE";
    }

    /**
     * Needs the bubble built by setMap; it is null before that and after destroy.
     */
    public boolean getViewVisibility() {
        return viewBubble.getVisibility() == View.VISIBLE;
    }

    /**
     * Does nothing before setMap builds the bubble.
     */
    public void hide() {

        if (viewBubble != null) {
            // _hidden is set at once, not in the posted task, so a second hide before the task
            // runs sees alreadyHidden and the counters are lowered only once.
            final boolean alreadyHidden;
            if (_hidden) {
                alreadyHidden = true;
            } else {
                _hidden = true;
                alreadyHidden = false;
            }

            post(new Runnable() {
                public void run() {
                    if (!alreadyHidden) {

                        if (viewBubble != null) {
                            viewBubble.setVisibility(View.INVISIBLE);
                        }

                        _map.removeOverlayedElement();
                        if (_feature != null && _feature.getLayer() != null) {
                            _feature.getLayer().removeShowingMapTip();
                        }
                        _map.removeMapTipVisible(MapTip.this);
                    }
                    // Cleared even when already hidden, so a later show can reveal the bubble
                    // after a double-tap zoom.
                    keepInvisible = false;
                }
            });
        }
    }

    public boolean isExclusive() {
        return _exclusive;
    }

    /**
     * True when the top or the bottom edge of this view lies within the map's height and the left
     * or right edge within its width. Example: on a 480x800 map, top -50, bottom 150, left 10
     * fails the first test but passes the second, so the result is true.
     */
    public boolean isInViewRange () {
        int top = getTop();
        int bottom = getBottom();
        int left = getLeft();
        int right = getRight();

        int height = _map.getActualHeight();
        int width = _map.getActualWidth();

        boolean firstControl = top >= 0 && top < height &&
                ((left >= 0 && left < width) ||
                        (right >= 0 && right < width));
        boolean secondControl = bottom > 0 && bottom <= height &&
                ((left >= 0 && left < width) ||
                        (right >= 0 && right < width));

        return firstControl || secondControl;
    }

    public boolean isVisible() {
        return !_hidden;
    }

    /**
     * The stored width is compared with the size from heightMeasureSpec and the stored height with
     * the size from widthMeasureSpec. When the stored value is larger, the matching spec becomes
     * EXACTLY at the stored size, so a map-sized layer is not shrunk by its parent.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.MeasureSpec.getSize(heightMeasureSpec);
        int height = View.MeasureSpec.getSize(widthMeasureSpec);

        if (_layoutParams != null) {
            if (_layoutParams.width > height) {
                widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(_layoutParams.width,View.MeasureSpec.EXACTLY);
            }

            if (_layoutParams.height > width) {
                heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(_layoutParams.height,View.MeasureSpec.EXACTLY);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * onDitacthDraw is true when called from dispatchDraw, and false when the event listener calls
     * it directly for a tip outside the map.
     */
    protected void processDraw(boolean onDitacthDraw) {

        if (getDrawContent() && !_outOfBounds) {

            // View change hand-off: each tip gives up its overlay slot, and once none are left the
            // map is told to continue the change it delayed.
            if (_removeFromMapOverlayedList) {

                // The count is already at or below zero, so nothing is left to release and the
                // change can go on.
                if (_map.getOverlayedElements() <= 0) {

                    if (_viewToChange != null && _map.getEvents() != null) {
                        _map.getEvents().trigger(
                                new Event("continueviewchange", _viewToChange));
                    }
                    return;

                } else {

                    // Releases this tip's slot, which setMap or show added.
                    _map.removeOverlayedElement();

                    // Other overlays still hold slots, so the map must keep waiting.
                    if (_map.getOverlayedElements() != 0) {
                        return;

                    } else {

                        // This was the last slot. Outside a draw pass the map is told directly;
                        // inside one, control falls through to refreshView, and the next pass
                        // reaches the branch above.
                        if (!onDitacthDraw) {
                            if (_viewToChange != null && _map.getEvents() != null) {
                                _map.getEvents().trigger(
                                        new Event("continueviewchange", _viewToChange));
                            }
                            return;
                        }
                    }
                }

            } else {
                // Before setMap there is no bubble to measure or place.
                if (viewBubble == null) {
                    return;
                }

                // Measuring cycle: each pass reads the bubble size, places it with redraw and
                // schedules another pass until size and position are stable.
                if (_calculatingDimension) {

                    Integer lastWidth = _contentWidth;
                    Integer lastHeight = _contentHeight;

                    _contentWidth = viewBubble.getWidth();
                    _contentHeight = viewBubble.getHeight();

                    RelativeLayout.LayoutParams tmplp;

                    // Margins are read from whichever view redraw moves: the bubble itself, or
                    // this layer in on-top mode.
                    if (!_drawOnTop) {
                        tmplp = (RelativeLayout.LayoutParams) viewBubble.getLayoutParams();
                    } else {
                        tmplp = (RelativeLayout.LayoutParams) getLayoutParams();
                    }


                    int tt = tmplp.topMargin;
                    int tl = tmplp.leftMargin;

                    // Another round is needed when the bubble has no size yet, on the first
                    // reading, when both width and height changed, or while the position is
                    // unsettled. Example: the first pass finds lastWidth null and loops; a later
                    // pass with the same 120x80 size and settled margins falls through.
                    if (_contentWidth == 0 && _contentHeight  == 0 ||
                            lastWidth == null || lastHeight == null ||
                            (_contentWidth.intValue() != lastWidth.intValue()
                                    && _contentHeight.intValue() != lastHeight.intValue()) ||
                            _calculatingPosition) {
                        redraw();
                        refreshView();

                        // tt and tl were read before this redraw, so the position counts as
                        // settled once redraw leaves the margins where they already were.
                        _calculatingPosition = (_topPosition == null || _leftPosition == null ||
                                tt != _topPosition || tl != _leftPosition);
                        return;
                    }

                    if (_calculatingDimension) {
                        // Final pass: measuring ends and redraw places the bubble with its
                        // measured size, which also lets redraw show it.
                        _calculatingDimension = false;
                        redraw();
                    }
                    return;

                } else if (getFeature() == null || getFeature().getLayer() == null || !getFeature().getLayer().isIgnored()) {
                    if (getFeature() != null && getFeature().getLayer() != null && !getFeature().getLayer().isIgnored() && _forceVisibility) {
                        // The bubble stays hidden while the tip is hidden, a gesture is moving the
                        // map, or a double-tap zoom is in progress.
                        if (!_hidden && moveExtent == null && !keepInvisible) {
                            viewBubble.setVisibility(View.VISIBLE);
                        }
                        _forceVisibility = false;
                    }
                    // When the feature's layer is ignored this return is skipped and control
                    // reaches refreshView, which schedules another pass.
                    return;
                }
            }

        } else {
            // Drawing is on but the anchor is out of bounds, so there is nothing to place.
            if (getDrawContent()) {
                return;
            }

            // Recentring runs over two passes: the first moves the map, the second places the
            // bubble again and turns drawing back on.
            if (_centerTo != null) {
                if (!_forceVisibility) {
                    // _forceVisibility marks that the move is done, so the next pass takes the
                    // else branch.
                    _map.moveTo(_centerTo);
                    _forceVisibility = true;
                    refreshView();
                    if (_map.getEvents() != null) {
                        _map.getEvents().trigger(new Event("movedfrommaptip"));
                    }
                    return;

                } else {
                    // Placed while _drawContent is still false. Drawing is then enabled and
                    // _forceVisibility is left set for the reveal step on a later pass.
                    redraw();
                    _centerTo = null;
                    setDrawContent(true);
                    _changingView = false;
                    _forceVisibility = true;
                }

            } else {
                return;
            }
        }

        // Reached after a recentre's second pass, the last overlay release inside a draw pass, or
        // an ignored layer's reveal step; each needs one more draw.
        refreshView();
    }

    /**
     * Works only with an anchor, a map and a bubble, and only while shown; otherwise the bubble is
     * made invisible. Margins come from the anchor's pixel, the map panel's margins and the
     * measured size.
     */
    public void redraw() {

        if (_coords != null && _map != null && !_hidden && viewBubble != null) {

            Pixel p;

            // While measuring, if both sizes are unknown, or one is known to be zero, the bubble
            // is laid out at pixel 0,0 instead of at the anchor.
            if ( _calculatingDimension ) {
                if ( (_contentHeight == null && _contentWidth == null ||
                        _contentHeight != null && _contentWidth != null &&
                        (_contentHeight == 0 || _contentWidth == 0)) ) {

                    p = new Pixel (0, 0);

                } else {
                    p = _map.getPixelFromCoord(_coords);
                }

            } else {
                p = _map.getPixelFromCoord(_coords);
            }

            // The map panel's own margins inside the main view shift every pixel the map reports.
            int topMargin = ((RelativeLayout.LayoutParams) _map
                    .getPanel().getLayoutParams()).topMargin;
            int leftMargin = ((RelativeLayout.LayoutParams) _map
                    .getPanel().getLayoutParams()).leftMargin;

            int baseWidth = _map.getWidth();
            int baseHeight = _map.getHeight();

            // On-top placement: the bottom edge of the bubble sits at the anchor and the bubble is
            // centred on it. Example: anchor pixel (200,300), panel margins (0,10), top offset -5,
            // size 120x80 gives topMargin 300+10-5-80=225 and leftMargin 200-60=140.
            if (_drawOnTop) {
                _layoutParams.topMargin = p.getY() + topMargin;

                if (_offsetTopPosition != null) {
                    _layoutParams.topMargin += _offsetTopPosition;
                }

                if (_contentHeight != null) {
                    _layoutParams.topMargin -= _contentHeight;
                }

                _layoutParams.leftMargin = p.getX() + leftMargin;

                if (_offsetLeftPosition != null) {
                    _layoutParams.leftMargin += _offsetLeftPosition;
                }

                if (_contentWidth != null) {
                    _layoutParams.leftMargin -= _contentWidth / 2;
                }

                int left = _layoutParams.leftMargin;
                int width = _layoutParams.width;
                int top = _layoutParams.topMargin;
                int height = _layoutParams.height;

                int bottom = top + height;

                // width and height here are the layer's own layout size, which setMap sets to the
                // map's. When that box runs past the map's right or bottom edge, the matching
                // margin is set to its far edge; otherwise the margin is zero.
                if ((left + width) > baseWidth) {
                    _layoutParams.rightMargin = left + width;

                } else {
                    _layoutParams.rightMargin = 0;
                }

                if (bottom > (baseHeight + topMargin)) {
                    _layoutParams.bottomMargin = top + height;

                } else {
                    _layoutParams.bottomMargin = 0;
                }

                Feature feat = getFeature();

                // For point features with a drawn marker, the bubble is raised by the marker's
                // gravity point y so it sits above the graphic, not at its anchor pixel.
                if (feat != null && _adjustToGeometry && feat.getGeometry().getType().compareTo("Point") == 0) {
                    Marker marker = feat.getCurrentMarker();
                    if (marker != null && marker.getGraphic() != null) {
                        Pixel gravityPoint = marker.getGravityPoint();
                        _layoutParams.topMargin -= (gravityPoint != null) ? gravityPoint.getY() : 0;
                    }
                }

                // Kept for the settle check in processDraw.
                _topPosition = _layoutParams.topMargin;
                _leftPosition = _layoutParams.leftMargin;

                setLayoutParams(_layoutParams);

                // Nothing more happens while measuring or while drawing is turned off; the bubble
                // stays as it is.
                if (viewBubble != null && !_calculatingDimension && getDrawContent()) {
                    // One-shot fit check. dy pushes the bubble below the panel top or back above
                    // the map bottom; dx keeps it between 0 and the map width. Example: topMargin
                    // 4 with panel top 10 gives dy=6.
                    if (_evaluatePosition) {
                        int dx = 0;
                        int dy = 0;

                        int mtMh = _layoutParams.topMargin;

                        if (mtMh < topMargin) {
                            dy = -(mtMh - topMargin);

                        } else {
                            if ((mtMh + _contentHeight) > (_map.getHeight() + topMargin)) {
                                dy = (_map.getHeight() + topMargin) - (_layoutParams.topMargin + _contentHeight);
                            }
                        }

                        int mtMw = _layoutParams.leftMargin;

                        if (mtMw < 0) {
                            dx = -mtMw;

                        } else {
                            if ((mtMw + _contentWidth) > baseWidth) {
                                dx = baseWidth - (_layoutParams.leftMargin + _contentWidth);
                            }
                        }

                        _evaluatePosition = false;

                        // Move the map so that the whole tip fits inside the visible area
                        if (dx != 0 || dy != 0) {

                            Map map = _map;

                            Coordinates mapCenter = map.getCenter();
                            Pixel mapCenterPixel = map.getPixelFromCoord(mapCenter);

                            // The map centre moves by -dx,-dy. Example: dy=6 moves the centre 6
                            // pixels up, so the map content, and with it the bubble, shifts 6
                            // pixels down once the map has moved.
                            Pixel shiftedCenter = new Pixel((mapCenterPixel.getX() - dx),
                                    (mapCenterPixel.getY() - dy));

                            Coordinates centerTo = map.getCoordFromPixel(shiftedCenter, false);

                            // Drawing stops and the bubble hides so that processDraw, on the pass
                            // that refreshView triggers, takes its recentring branch and moves the
                            // map.
                            _drawContent = false;
                            _changingView = true;
                            viewBubble.setVisibility(View.INVISIBLE);
                            _centerTo = centerTo;
                            _forceVisibility = false;

                            refreshView();
                        }
                    }

                    // A recentre is pending, so the bubble stays hidden until processDraw has
                    // moved the map.
                    if (_centerTo != null)
                        return;

                    // For an ignored layer, showing is left to processDraw's reveal step instead
                    // of being done here.
                    if (getFeature() != null && getFeature().getLayer() != null && getFeature().getLayer().isIgnored()) {
                        _forceVisibility = true;
                        refreshView();
                        return;
                    }

                    if ( _hidden ) {
                        return;
                    }

                } else {
                    return;
                }

            } else {

                // An anchor outside the visible extent marks the tip out of bounds, which stops
                // processDraw from placing it until an event calls redraw again.
                if (!_map.getViewExtent().contains(_coords) || p == null) {
                    if (!_outOfBounds)
                        _outOfBounds = true;
                    return;
                }

                _outOfBounds = false;

                RelativeLayout.LayoutParams lp = ((RelativeLayout.LayoutParams) viewBubble
                        .getLayoutParams());

                // A bubble without layout params gets wrap-content params here.
                if (lp == null) {
                    lp = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                }

                lp.leftMargin = p.getX();
                lp.topMargin = p.getY() + topMargin;

                // Horizontal placement: MIDDLE centres the bubble on the anchor, LEFT keeps its
                // left edge at the anchor near the left side, RIGHT ends it at the anchor near the
                // right side. The name later picks the background.
                String pos = "MIDDLE";

                // Example with map width 480 and bubble width 120: x=200 lies between 60 and 420,
                // so MIDDLE gives 140; x=30 gives LEFT at 30 plus the left offset; x=450 gives
                // RIGHT at 330 plus the right offset.
                if (_contentWidth != null) {
                    if (lp.leftMargin > (leftMargin + (_contentWidth / 2)) &&
                            lp.leftMargin < (baseWidth - (_contentWidth / 2))) {
                        lp.leftMargin -= _contentWidth / 2;

                    } else {
                        if (lp.leftMargin <= (leftMargin + (_contentWidth / 2))) {
                            pos = "LEFT";

                            if (_offsetLeftPosition != null) {
                                lp.leftMargin += _offsetLeftPosition;
                            }

                        } else {
                            if (lp.leftMargin >= (baseWidth - (_contentWidth / 2))) {
                                pos = "RIGHT";
                                lp.leftMargin -= _contentWidth;

                                if (_offsetRightPosition != null) {
                                    lp.leftMargin += _offsetRightPosition;
                                }
                            }
                        }
                    }
                }

                // The bubble normally sits with its bottom edge on the anchor.
                if (_contentHeight != null) {
                    lp.topMargin -= _contentHeight;
                }

                if (_offsetTopPosition != null) {
                    lp.topMargin += _offsetTopPosition;
                }

                // Not enough room above the anchor: show the bubble below it
                if (lp.topMargin < topMargin) {
                    // Flipped below: the bubble's top goes at the anchor row plus the bottom
                    // offset, and a background named bub_dc, bub_dl or bub_dr is chosen for
                    // MIDDLE, LEFT or RIGHT.
                    lp.topMargin = p.getY() + topMargin;

                    if (_offsetBottomPosition != null) {
                        lp.topMargin += _offsetBottomPosition;
                    }

                    if (_contentView != null) {

                        if (pos.compareTo("MIDDLE") == 0) {
                            // Drawables are looked up by name in the map context's package, so
                            // that app must ship these resources.
                            _contentView.setBackgroundResource(_map.getContext()
                                    .getResources()
                                    .getIdentifier("bub_dc",
                                            "drawable",
                                            _map.getContext().getPackageName()));

                        } else {

                            if (pos.compareTo("LEFT") == 0) {
                                _contentView.setBackgroundResource(_map
                                        .getContext().getResources()
                                        .getIdentifier("bub_dl",
                                                "drawable",
                                                _map.getContext().getPackageName()));

                            } else {
                                _contentView.setBackgroundResource(_map
                                        .getContext().getResources()
                                        .getIdentifier("bub_dr",
                                                "drawable",
                                                _map.getContext().getPackageName()));
                            }
                        }
                    }

                } else {

                    // Above the anchor, the backgrounds named bub_uc, bub_ul and bub_ur match
                    // MIDDLE, LEFT and RIGHT.
                    if (_contentView != null) {

                        if (pos.compareTo("MIDDLE") == 0) {
                            _contentView.setBackgroundResource(_map.getContext()
                                    .getResources()
                                    .getIdentifier("bub_uc",
                                            "drawable",
                                            _map.getContext().getPackageName()));

                        } else {

                            if (pos.compareTo("LEFT") == 0) {
                                _contentView.setBackgroundResource(_map
                                        .getContext().getResources()
                                        .getIdentifier("bub_ul",
                                                "drawable",
                                                _map.getContext().getPackageName()));

                            } else {
                                _contentView.setBackgroundResource(_map
                                        .getContext().getResources()
                                        .getIdentifier("bub_ur",
                                                "drawable",
                                                _map.getContext().getPackageName()));
                            }

                        }
                    }
                }

                // Kept for the settle check in processDraw.
                _topPosition = lp.topMargin;
                _leftPosition = lp.leftMargin;

                // During a drag or zoom gesture the bubble is hidden instead of moved; the gesture
                // end event places it again.
                if (moveExtent == null) {
                    viewBubble.setLayoutParams(lp);
                } else {
                    viewBubble.setVisibility(View.INVISIBLE);
                }

                // Nothing more happens while measuring or while drawing is turned off.
                if (viewBubble != null && !_calculatingDimension && getDrawContent()) {
                    if (getFeature() != null && getFeature().getLayer() != null && getFeature().getLayer().isIgnored()) {
                        _forceVisibility = true;
                        refreshView();
                        return;
                    }

                    if ( _hidden ) {
                        return;
                    }

                } else {
                    return;
                }
            }

            // Reached only when placement is done, drawing is on, nothing is pending and the tip
            // is shown.
            viewBubble.setVisibility(View.VISIBLE);

        } else if ( viewBubble != null ) {
            viewBubble.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Places the tip again on the UI thread; the context must be an Activity.
     */
    public void refresh() {
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                redraw();
            }
        });
    }

    /**
     * Call after the content's size changes, so processDraw measures the bubble again.
     */
    public void resizeContent() {

        // A shown bubble hides until the new size is measured and redrawn. A hidden tip only
        // resets its flags, and the cycle runs after show.
        if (isVisible()) {
            ((Activity) getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (viewBubble != null) {
                        viewBubble.setVisibility(View.INVISIBLE);
                    }
                    resetDimensions();
                    invalidate();
                }
            });

        } else {
            resetDimensions();
        }
    }

    /**
     * A null argument leaves the current setting unchanged; the same holds for the other Boolean
     * setters.
     */
    public void setAdjustToGeometry(Boolean adjustToGeometry) {
        if (adjustToGeometry != null) {
            _adjustToGeometry = adjustToGeometry;
        }
    }

    /**
     * Read only when setMap builds the bubble, so it must be set before that.
     */
    public void setCloseOnClick(Boolean close) {
        if (close != null) {
            _closeOnClick = close;
        }
    }

    public void setCloseOnMapClick(Boolean value) {
        if (value != null) {
            _closeOnMapClick = value;
        }
    }

    /**
     * setMap adds the content to the bubble. Later, show only moves a content view that sits in
     * another group into the bubble.
     */
    public void setContent(View content) {
        _contentView = content;
    }

    /**
     * An existing anchor is updated in place, so an object returned earlier by getAnchor, or
     * passed to a constructor, sees the new values.
     */
    public void setCoordinates(double x, double y, String projection) {

        if (_coords == null) {
            _coords = new Coordinates(x, y, projection);

        } else {
            _coords.setValues(x, y, projection);
        }
    }

    public void setCoordinates(Coordinates coordinates) {
        setCoordinates(coordinates.getX(),
                coordinates.getY(),
                coordinates.getProjection());
    }

    public void setDrawContent(boolean set) {
        _drawContent = set;
    }

    /**
     * Set before setMap or show, since those calls request the fit check from it.
     */
    public void setDrawOnTop(Boolean top) {
        if (top != null) {
            _drawOnTop = top;
        }
    }

    public void setExclusive(Boolean exclusive) {
        if (exclusive != null) {
            _exclusive = exclusive;
        }
    }

    /**
     * Set before setMap so the onbeforeshowmaptip event and the layer's showing count include it.
     */
    public void setFeature(Feature feature) {
        _feature = feature;
    }

    /**
     * Replaces the params object, so earlier margins are lost; the four-argument form sets them
     * again.
     */
    public void setLayoutParams(int width, int height) {
        _layoutParams = new RelativeLayout.LayoutParams(width, height);
    }

    public void setLayoutParams(int width, int height, int pixelXPos, int pixelYPos) {
        setLayoutParams(width, height);
        setLayoutPosition(pixelXPos, pixelYPos);
    }

    public void setLayoutPosition(int pixelXPos, int pixelYPos) {
        if (_layoutParams != null) {
            _layoutParams.leftMargin = pixelXPos;
            _layoutParams.topMargin = pixelYPos;
        }
    }

    /**
     * Call once, after content and options are set. Later calls register another listener but do
     * not rebuild the bubble or add the layer again.
     */
    public void setMap(Map map) {
        _map = map;

        // An exclusive tip asks other tips to close. This tip's listener is not registered yet,
        // and forceclosemaptip is not among the types it registers below.
        if (_exclusive && _map.getEvents() != null) {
            _map.getEvents().trigger(new Event("forceclosemaptip"));
        }

        // Turns map events into flag changes and redraws; it runs whenever the map's event bus
        // triggers one of the types registered below.
        _actionListener = new ActionListener() {
            public boolean actionPerformed(Event evt) {

                if (evt.getType().compareTo("zoomchanged") == 0 ||
                        evt.getType().compareTo("extentchanged") == 0) {

                    // During a view change or while hidden, zoom and extent changes do not move
                    // the tip.
                    if (!_changingView && !_hidden) {
                        redraw();
                    }

                } else if (evt.getType().compareTo("mapdragbegin") == 0 ||
                        evt.getType().compareTo("mapdragging") == 0 ||
                        evt.getType().compareTo("beginzooming") == 0 ||
                        evt.getType().compareTo("mapgesturebegin") == 0 ||
                        evt.getType().compareTo("mapgesturedragging") == 0 ||
                        evt.getType().compareTo("mapgesturezooming") == 0) {

                    // The event's object must be an Extent, or this cast fails.
                    MapTip.this.moveExtent = (Extent) evt.getObject();

                    // The bubble hides while the map moves, and drawing is turned off so
                    // processDraw leaves it alone.
                    if (getDrawContent() && !_outOfBounds && !_hidden) {
                        setDrawContent(false);

                        if (viewBubble != null) {
                            viewBubble.setVisibility(View.INVISIBLE);
                            refreshView();
                        }
                    }

                    lastStatus = status;

                    // Ongoing drag or zoom events count as moving; start events count as a begin.
                    if (evt.getType().compareTo("mapdragging") == 0 ||
                            evt.getType().compareTo("mapgesturedragging") == 0 ||
                            evt.getType().compareTo("mapgesturezooming") == 0) {
                        status = MOVINGGESTURE;
                    } else {
                        status = BEGINGESTURE;
                    }

                } else if (evt.getType().compareTo("mapdragend") == 0 ||
                        evt.getType().compareTo("endzooming") == 0 ||
                        evt.getType().compareTo("mapgestureend") == 0) {

                    MapTip.this.moveExtent = null;

                    if (!_outOfBounds && !_hidden) {

                        setDrawContent(true);

                        if (viewBubble != null) {
                            // For an ignored layer, or for endzooming, showing is left to
                            // processDraw's reveal step on the next pass. A drag or gesture end
                            // shows the bubble at once.
                            if (getFeature() != null && getFeature().getLayer() != null && getFeature().getLayer().isIgnored() ||
                                !evt.getType().equals("mapdragend") && !evt.getType().equals("mapgestureend")) {
                                _forceVisibility = true;
                                refreshView();

                            } else if (!_hidden) {
                                viewBubble.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    lastStatus = status;
                    status = ENDGESTURE;

                } else if (evt.getType().compareTo("delayedchangeview") == 0) {
                    // The event's object is the name of the pending view. The bubble hides and the
                    // next processDraw releases this tip's overlay slot.
                    if (!_hidden) {

                        viewBubble.setVisibility(View.INVISIBLE);

                        _removeFromMapOverlayedList = true;
                        _viewToChange = (String) evt.getObject();
                        _changingView = true;

                        // Outside the map the hand-off runs at once with onDitacthDraw false, so
                        // the map is told to continue as soon as the count reaches zero; otherwise
                        // it waits for a draw pass.
                        if (!isInViewRange())
                            processDraw(false);
                        else
                            refreshView();
                    }

                    lastStatus = status;
                    status = CHANGINGVIEW;

                } else if (evt.getType().compareTo("viewchanged") == 0) {
                    if (!_hidden) {
                        // Only a tip that gave up its overlay slot for the change takes the slot
                        // back and is placed in the new view.
                        if (_removeFromMapOverlayedList) {
                            _removeFromMapOverlayedList = false;
                            _map.addOverlayedElement();
                            if (_map.getEvents() != null) {
                                _map.getEvents().trigger(new Event("addoverlayedelement"));
                            }
                            _viewToChange = null;
                            redraw();
                            _changingView = false;
                        }
                    }

                    lastStatus = status;
                    status = CHANGEDVIEW;

                } else if (evt.getType().compareTo("resize") == 0) {
                    _layoutParams.width = _map.getWidth();
                    _layoutParams.height = _map.getHeight();

                    setLayoutParams(_layoutParams);

                    if (!_hidden) {
                        hide();
                        show();
                    }

                } else if (evt.getType().compareTo("doubletapzooming") == 0) {
                    keepInvisible = true;
                }

                // Always returns false.
                return false;
            }
        };

        // Without an event bus no listener is registered, and the tip does not follow map changes.
        if (_map.getEvents() != null) {

            _map.getEvents().register(_actionListener, "zoomchanged");
            _map.getEvents().register(_actionListener, "extentchanged");
            _map.getEvents().register(_actionListener, "mapdragbegin");
            _map.getEvents().register(_actionListener, "mapdragging");
            _map.getEvents().register(_actionListener, "mapdragend");
            _map.getEvents().register(_actionListener, "viewchanged");
            _map.getEvents().register(_actionListener, "delayedchangeview");
            _map.getEvents().register(_actionListener, "beginzooming");
            _map.getEvents().register(_actionListener, "endzooming");
            _map.getEvents().register(_actionListener, "mapgesturebegin");
            _map.getEvents().register(_actionListener, "mapgesturedragging");
            _map.getEvents().register(_actionListener, "mapgesturezooming");
            _map.getEvents().register(_actionListener, "mapgestureend");
            _map.getEvents().register(_actionListener, "resize");
            _map.getEvents().register(_actionListener, "doubletapzooming");
        }

        // The bubble is built only once per tip.
        if (viewBubble == null) {
            viewBubble = new FrameLayout(_context);
            viewBubble.setLayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT));

            if (_contentView != null) {

                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                // A new bubble starts with the background placed above and centred; redraw changes
                // it in the not-on-top mode.
                _contentView.setBackgroundResource(map
                        .getContext().getResources()
                        .getIdentifier("bub_uc",
                                "drawable",
                                map.getContext().getPackageName()));

                // A view can have only one parent, so the content is first removed from any
                // previous one.
                if (_contentView.getParent() != null) {
                    ((ViewGroup) _contentView.getParent()).removeView(_contentView);
                }

                if (_map.getEvents() != null) {
                    _map.getEvents().trigger(new Event("onbeforeshowmaptip", getFeature()));
                }

                ((FrameLayout) viewBubble).addView(_contentView, lp);
            }

            // With close-on-click, a click on the bubble hides the tip; otherwise every touch on
            // it is consumed.
            if (_closeOnClick){
                viewBubble.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hide();
                    }
                });

            } else {
                // Consume touches so they do not reach the map below the tip
                viewBubble.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return true;
                    }
                });
            }


            // The layer spans the map from the main view's origin; redraw moves it later.
            _layoutParams.topMargin = 0;
            _layoutParams.leftMargin = 0;
            _layoutParams.width = _map.getWidth();
            _layoutParams.height = _map.getHeight();

            addView(viewBubble);

            _map.getMainView().addView(this, _layoutParams);
            // Hidden until the measuring cycle in processDraw has placed it.
            viewBubble.setVisibility(View.INVISIBLE);

            _calculatingDimension = true;
            _calculatingPosition = true;

            if (_drawOnTop) {
                _evaluatePosition = true;
            }

            // The new tip counts as shown: overlay count, layer count and visible list each go up
            // once, and destroy or hide takes them back.
            _map.addOverlayedElement();
            if (_feature != null && _feature.getLayer() != null) {
                _feature.getLayer().addShowingMapTip();
            }
            _map.addMapTipVisible(this);

            if (_map.getEvents() != null) {
                _map.getEvents().trigger(new Event("addoverlayedelement"));
            }
        }
    }

    /**
     * Argument order is top, left, bottom, right; a null clears that offset.
     */
    public void setOffsetValues(Integer top, Integer left, Integer bottom,
                                Integer right) {
        _offsetTopPosition = top;
        _offsetBottomPosition = bottom;
        _offsetLeftPosition = left;
        _offsetRightPosition = right;
    }

    /**
     * Does nothing before setMap. The posted task acts only if the tip is hidden, so a second show
     * does not count it twice.
     */
    public void show() {
        if ( viewBubble != null ) {
            post(new Runnable() {
                public void run() {
                    if (_hidden) {
                        if (_exclusive && _map.getEvents() != null) {
                            _map.getEvents().trigger(new Event("forceclosemaptip"));
                        }

                        if (_map.getEvents() != null) {
                            _map.getEvents().trigger(new Event("onbeforeshowmaptip", getFeature()));
                        }

                        if (_drawOnTop) {
                            _evaluatePosition = true;
                        }

                        _hidden = false;

                        // Moves the content back into the bubble if another group took it
                        // meanwhile.
                        ViewGroup vg = _contentView != null ? (ViewGroup)_contentView.getParent() : null;
                        if (vg != null && viewBubble != vg) {
                            ((ViewGroup)_contentView.getParent()).removeView(_contentView);
                            ((FrameLayout) viewBubble).addView(_contentView);
                        }

                        redraw();

                        // When redraw started a recentre, the bubble stays hidden until
                        // processDraw has moved the map.
                        if (_centerTo == null) {
                            viewBubble.setVisibility(View.VISIBLE);
                        }

                        // Matches the counts that hide or destroy take back for a shown tip.
                        _map.addOverlayedElement();
                        if (_feature != null && _feature.getLayer() != null) {
                            _feature.getLayer().addShowingMapTip();
                        }
                        _map.addMapTipVisible(MapTip.this);

                        if (_map.getEvents() != null) {
                            _map.getEvents().trigger(new Event("addoverlayedelement"));
                        }
                    }
                    // Cleared even when already shown, so a double-tap zoom's block on revealing
                    // ends here.
                    keepInvisible = false;
                }
            });
        }
    }
}
