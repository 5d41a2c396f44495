package com.android.gsl_map_lib.control;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Control;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.Pixel;

/**
 * This class allows the user to move a touched feature by dragging it over the map.
 */
public class MoveFeature extends Control {

    // double constant to define the minimum distance to move a marker in case of high dpi screens.
    protected double _minDisplacement = 2;

    // This property contains the displacement precision.
    protected double _displacementPrecision = 25;

    // This property indicates if more than one pointer is down, so the first pointer's coordinates are used.
    protected boolean checkPointers = false;

    // Feature selected to be moved.
    protected Feature _featureTouched = null;

    // Drag pan control reference.
    protected DragPan dragPanControl = null;

    // Gesture Control reference.
    protected GestureControl gestureControl = null;

    // Gesture control disabled. Only used when this is the active tool.
    protected boolean gestureControlDisabled = false;

    // Former point. This variable keeps the former point to calculates displacements.
    protected Pixel _formerPx;

    // Pixel Initial.
    protected Pixel _initialPixel = null;

    // Property that contains if the touch point is over the touched feature.
    protected boolean _overFeature = false;

    // Indicates if the register feature over is enabled.
    protected boolean mapRegisterFeatureOverEnabled = false;

    // Events listener to control the movement of this feature.
    protected ActionListener _eventsListener = null;

    // It indicates if the feature has been moved during the current touch.
    protected boolean moved = false;

    // It indicates if the movement of the feature has started.
    protected boolean moveStarted = false;

    // This property indicates if this control must move the feature only if it is selected.
    //
    // When it is set to true, the feature is moved only if it is selected.
    //
    // When it is set to false, this control will move the feature despite whether this is selected or not.
    protected boolean moveIfSelectedOnly = true;

    // Touch Listener Method
    protected View.OnTouchListener _handler = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (_active) {

                // Disable touch interception for parents.
                if (mParent != null) mParent.requestDisallowInterceptTouchEvent(true);

                try {

                    switch (event.getAction() & MotionEvent.ACTION_MASK) {

                        // Move event.
                        case MotionEvent.ACTION_MOVE:

                            // Verifies if there is a feature touched.
                            if ((_featureTouched != null) && _overFeature) {

                                // Get the current touched point.
                                Pixel currentPoint = new Pixel();
                                if (checkPointers) {
                                    currentPoint.setX((int) event.getX(0));
                                    currentPoint.setY((int) event.getY(0));
                                } else {
                                    currentPoint.setX((int) event.getX());
                                    currentPoint.setY((int) event.getY());
                                }

                                if(!moveStarted){
                                    moveStarted = true;

                                    if(_map!=null){

                                        // Gets the pixel point that represents the feature center.
                                        _formerPx = getMap().getPixelFromCoord(_featureTouched.getGeometry().getBounds().getCenter());

                                        // Launch the event informing the movement is started.
                                        _map.getEvents().trigger(
                                            new Event("beginfeaturemove", _featureTouched)
                                        );

                                        // Once the init event is launched, the feature is not displaced on this event.
                                        break;
                                    }
                                }

                                // Calculate displacement in pixels
                                double dispX = currentPoint.getX() - _formerPx.getX();
                                double dispY = currentPoint.getY() - _formerPx.getY();

                                // Clears the feature bounds in order to calculate bounds once again.
                                _featureTouched.getGeometry().clearBounds();

                                // Displaces the feature.
                                _featureTouched.moveFeature(new Pixel((int) dispX, (int) dispY));

                                // Redraw the map.
                                if(_map!=null){

                                    if(_map.googleMapsViewVisible()){
                                        _map.getGoogleView().enableDrawing();
                                        _map.getGoogleView().redrawOverlay();
                                    }else {
                                        _map.getMainPanel().enableDrawing();
                                        _map.getMainPanel().invalidate();
                                    }

                                    // Move feature event.
                                    _map.getEvents().trigger(
                                        new Event("movefeaturemove", _featureTouched)
                                    );
                                }

                                moved = true;

                                // Store current point as the former pixel point.
                                _formerPx = currentPoint;

                            }
                            break;

                        // Pointer movement up event.
                        case MotionEvent.ACTION_UP:

                            // Verifies if there is a feature touched.
                            if ((_featureTouched != null) && _overFeature) {

                                // Gets the pixel point that represents the feature center.
                                _formerPx = getMap().getPixelFromCoord(_featureTouched.getGeometry().getBounds().getCenter());

                                _initialPixel = _formerPx;

                                if(moveStarted && (_map!=null)){
                                    // Launch the event informing the movement is finished.
                                    _map.getEvents().trigger(
                                        new Event("endfeaturemove", _featureTouched)
                                    );
                                }
                            }

                            // Verifies wheter the gesture control must be enabled again.
                            if (
                                gestureControlDisabled &&
                                (gestureControl != null || dragPanControl != null)
                            ) {
                                // Enable gesture control.
                                gestureControlDisabled = false;
                                try {

                                    if(gestureControl != null) {
                                        gestureControl.setEnabled(true);
                                    }

                                    if(dragPanControl != null){
                                        dragPanControl.setEnabled(true);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            // Indicates there is no feature over.
                            _overFeature = false;

                            // Redraws the map.
                            if(_map.googleMapsViewVisible()){
                                _map.getGoogleView().enableDrawing();
                            }else {
                                _map.getMainPanel().enableDrawing();
                                _map.getMainPanel().invalidate();
                            }

                            moveStarted = false;
                            moved = false;
                            break;

                        case MotionEvent.ACTION_POINTER_UP:
                            checkPointers = false;
                            break;

                        // Pointer down event.
                        case MotionEvent.ACTION_POINTER_DOWN:
                            checkPointers = true;
                            break;

                        // Touch screen hit.
                        case MotionEvent.ACTION_DOWN:
                            moved = false;
                            moveStarted = false;

                            // If the touch is over the feature, the movement starts.
                            if(_overFeature){

                                moveStarted = true;

                                if(_map!=null){
                                    // Gets the pixel point that represents the feature center.
                                    _formerPx = getMap().getPixelFromCoord(_featureTouched.getGeometry().getBounds().getCenter());
                                    _initialPixel = _formerPx;

                                    // Launch the event informing the movement is started.
                                    _map.getEvents().trigger(
                                        new Event("beginfeaturemove", _featureTouched)
                                    );
                                }
                            }
                            break;
                    }

                } catch (Exception e) {
                    Log.e("[" + getClass().getSimpleName() + "]", "Exception (onTouch): " + e.getMessage());
                }

                // The event is consumed if this control consumes events or the touch is over the feature.
                return (_consumeEvent || _overFeature);
            }

            return _consumeEvent;

        }

    };

    // Parent view of this control. It is asked not to intercept touch events while this control is active.
    protected ViewGroup mParent;

    /**
     *
     * @param mParent The parent view associated with this control.
     */
    public MoveFeature(ViewGroup mParent) {
        super();
        this.mParent = mParent;
        init();
    }

    /** Creates a new instance of MoveFeature */
    public MoveFeature() {

        super();
        this.mParent = null;
        init();

    }

    /**
     * Creates a new instance of MoveFeature as indicated via parameter.
     * @param isToggle Indicates wheter it is a toggle control.
     */
    public MoveFeature(boolean isToggle) {
        this(isToggle, null);
    }

    /**
     * Creates a new instance of this control.
     * @param isToggle Property that indicates if this control is a toggle control.
     * @param mParent  The parent view associated with this control.
     */
    public MoveFeature(boolean isToggle, ViewGroup mParent) {
        super(isToggle);
        this.mParent = mParent;
        init();
    }

    /**
     * Activates the control, i.e. this one is ready to be used by user.
     */
    @Override
    public void activate() {
        if (!_active) {

            super.activate();

            if (_map != null) {

                getGestureControlReference();

                mapRegisterFeatureOverEnabled = _map.isRegisterFeatureOverEnabled();

                _map.enableRegisterFeatureOver(true);

                // Adds panel's event handler.
                if (_map.getPanel() != null){

                    int stopPropagation = (_map.hasDragPanControl() || _map.hasGestureControl()) ? 1 : 0;

                    _map.getPanel().addTouchListener(_handler,stopPropagation);

                    if (
                        (_map.getGoogleView() != null) &&
                        (_map.getGoogleView().getOverlayPanel()!=null)
                    ){
                        _map.getGoogleView().getOverlayPanel().addTouchListener(_handler,stopPropagation);
                    }

                }

                if (_eventsListener != null) {
                    _map.getEvents().register(_eventsListener, "featuretouched");
                    _map.getEvents().register(_eventsListener, "mapclicked");
                    _map.getEvents().register(_eventsListener, "mapgestureend");
                    _map.getEvents().register(_eventsListener, "mapgesturedragging");
                    _map.getEvents().register(_eventsListener, "mapgesturezooming");
                    _map.getEvents().register(_eventsListener, "featureover");
                }
            }
        }

    }

    /**
     * Clears the feature touched
     */
    protected void clearFeatureTouched() {
        setFeatureTouched(null);
    }

    /**
     * Clears the gesture control and drag pan control references.
     */
    public void clearGestureControlReference(){
        this.gestureControl = null;
        this.dragPanControl = null;
    }

    /**
     * Deactivates the control, i.e. it isn't ready to be used by user
     */
    @Override
    public void deactivate() {

        if (_active) {

            if (_map != null){

                if (_map.getPanel() != null){

                    // Deregister Listener.
                    _map.getPanel().removeTouchListener(_handler);

                    if (
                        (_map.getGoogleView() != null) &&
                        (_map.getGoogleView().getOverlayPanel()!=null)
                    ){
                        _map.getGoogleView().getOverlayPanel().removeTouchListener(_handler);
                    }

                }

                // Deactivates the event listener.
                if (_eventsListener != null) {
                    _map.getEvents().unregister(_eventsListener, "featuretouched");
                    _map.getEvents().unregister(_eventsListener, "mapclicked");
                    _map.getEvents().unregister(_eventsListener, "mapgestureend");
                    _map.getEvents().unregister(_eventsListener, "mapgesturedragging");
                    _map.getEvents().unregister(_eventsListener, "mapgesturezooming");
                    _map.getEvents().unregister(_eventsListener, "featureover");
                }

                // Unselect the touched feature and redraw.
                if(_featureTouched != null){
                    _featureTouched.unselect();
                    if(_map.googleMapsViewVisible()){
                        _map.getGoogleView().redraw();
                    }else {
                        _map.getMainPanel().enableDrawing();
                        _map.getMainPanel().invalidate();
                    }
                }

                _map.enableRegisterFeatureOver( mapRegisterFeatureOverEnabled );
            }

            // Clear feature touched.
            clearFeatureTouched();

            // Indicates there is no feature over.
            _overFeature = false;

            // Indicates the control is deactivated
            super.deactivate();
        }

    }

    /**
     *
     * @return double value that represents the displacement precision.
     */
    public double getDisplacementPrecision() {
        return _displacementPrecision;
    }

    /**
     * Gets the gesture control and drag pan control references from the map.
     */
    public void getGestureControlReference() {
        // Get the gesture control if this exists.

        if(
            (_map != null) &&
            _map.hasGestureControl()
        ){

            if(this.gestureControl == null){

                try {

                    this.gestureControl = (GestureControl) _map.getControl(
                        _map.getControlsByClass( GestureControl.class.getName() ).get(0)
                    );
                }catch (Exception e){
                    e.printStackTrace();
                    this.gestureControl = null;
                }
            }

        } else {
            this.gestureControl = null;
        }

        if(
            (_map != null) &&
            _map.hasDragPanControl()
        ){

            if(this.dragPanControl != null){
                return;
            }

            try {
                // Get the drag pan if it exists.
                this.dragPanControl = (DragPan) _map.getControl(
                    _map.getControlsByClass( DragPan.class.getName() ).get(0)
                );
            }catch (Exception e){
                e.printStackTrace();
                this.dragPanControl = null;
            }

        } else {
            this.dragPanControl = null;
        }

    }

    /**
     *
     * @param maxDist Unused.
     * @return the minimum displacement of the marker. It is used to avoid small numeric displacements caused
     * by high density display capabilities.
     */
    public double getMinDisplacement(double maxDist) {
        return _minDisplacement;
    }

    /**
     * This method initializates this control's properties.
     */
    public void init() {
        _isToggle = true;
        _isExcluder = false;
        _consumeEvent = false;
    }

    /**
     *
     * @return A boolean that indicates if this control must move the feature only if it is selected or not. If it is false
     * then the feature will move even its state is unselect.
     */
    public boolean isMoveIfSelectedOnly(){
        return moveIfSelectedOnly;
    }

    /**
     * Sets the displacement precision.
     * @param displacementPrecision - displacement precision.
     */
    public void setDisplacementPrecision(double displacementPrecision) {
        this._displacementPrecision = displacementPrecision;
    }

    /**
     * Sets the feature touched.
     * @param feature - Feature affected by the touch event.
     */
    protected void setFeatureTouched(Feature feature) {

        if (
                (_featureTouched != null) &&
                (_featureTouched.getLayer() != null)
                ){
            _featureTouched.getLayer().getEvents().unregister(_eventsListener, "removefeature");
        }

        _featureTouched = feature;

        if (
                (_featureTouched != null) &&
                (_featureTouched.getLayer() != null)
                ){
            _featureTouched.getLayer().getEvents().register(_eventsListener, "removefeature");
        }

    }

    /**
     * Indicates to this control with which {@link Map}
     *  is associated this one.
     * @param map - {@link Map}
     *  to be associated.
     */
    @Override
    public void setMap(Map map) {

        super.setMap(map);

        _eventsListener = new ActionListener() {

            @Override
            public boolean actionPerformed(Event event) {

                if ((event.getType().compareTo("featuretouched") == 0) && (event.getObject() != null)) {

                    Feature feature = (Feature) event.getObject();

                    if (
                            (_featureTouched != null) &&
                            (_featureTouched.getId().compareTo(feature.getId()) == 0)
                            ) {

                        if (
                                (_featureTouched != null) &&
                                (_featureTouched.getId().compareTo(feature.getId()) == 0)
                                ) {
                            clearFeatureTouched();
                            _overFeature = false;
                        }

                    } else {

                        setFeatureTouched(feature);

                        Pixel featureXY = getMap().getPixelFromCoord(_featureTouched.getGeometry().getBounds().getCenter());
                        _formerPx = featureXY;
                        _initialPixel = _formerPx;
                        _overFeature = false;

                    }

                    return true;

                } else {

                    if ((event.getType().compareTo("featureover") == 0) && (event.getObject() != null)) {

                        if(_featureTouched != null){

                            Feature feature = (Feature) event.getObject();

                            if(
                                (_featureTouched.getId().compareTo(feature.getId())==0)
                            ){

                                if(
                                    !moveIfSelectedOnly || _featureTouched.isSelected()
                                ){

                                    _overFeature = true;

                                    if(
                                        (gestureControl != null) ||
                                        (dragPanControl != null)
                                    ){

                                        // if gesture control is enabled, then it must be disabled. In other case, this control
                                        // won't work properly.
                                        gestureControlDisabled = true;

                                        try {

                                            _map.getEvents().trigger( new Event("actionprocessed") );

                                            if(gestureControl != null) {
                                                gestureControl.setEnabled(false);
                                            }else {
                                                dragPanControl.setEnabled(false);
                                            }

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                }

                            }
                        }

                        return true;

                    } else {

                        if (event.getType().compareTo("mapclicked") == 0) {

                            if (
                                (_featureTouched != null) &&
                                (_featureTouched.getLayer().getUnselectFeaturesOnMapClick())
                            ) {

                                clearFeatureTouched();
                                _overFeature = false;
                            }

                        } else {

                            if ((event.getType().compareTo("removefeature") == 0) && (event.getObject() != null)) {

                                Feature feature = (Feature) event.getObject();

                                if (
                                        (_featureTouched != null) &&
                                        (_featureTouched.getId().compareTo(feature.getId()) == 0)
                                        ) {
                                    clearFeatureTouched();
                                    _overFeature = false;
                                }

                            } else {

                                if(
                                    (event.getType().compareTo("mapgestureend") == 0) ||
                                    (event.getType().compareTo("mapgesturedragging") == 0) ||
                                    (event.getType().compareTo("mapgesturezooming") == 0)
                                ){

                                    if(_featureTouched == null ){
                                        return false;
                                    }

                                    _featureTouched.unselect();

                                    clearFeatureTouched();

                                    _overFeature = false;

                                }

                            }

                        }
                    }
                }
                return false;
            }
        };

    }

    /**
     * It allows to change the minimum displacement of the marker. It is used to avoid small numeric displacements caused
     * by high density display capabilities.
     * @param minDisplacement Double value that represents the minimum displacement.
     */
    public void setMinDisplacement(double minDisplacement){
        this._minDisplacement = minDisplacement;
    }

    /**
     *
     * @param moveIfSelectedOnly boolean that indicates is this control must move the feature only if it is selected or not. If it is false
     * then the feature will move even its state is unselect.
     */
    public void setMoveIfSelectedOnly(boolean moveIfSelectedOnly){
        this.moveIfSelectedOnly = moveIfSelectedOnly;
    }

}
