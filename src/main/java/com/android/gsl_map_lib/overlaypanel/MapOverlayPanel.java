package com.android.gsl_map_lib.overlaypanel;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Layer;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.OverlayPanel;
import com.android.gsl_map_lib.layer.Vector;

import java.util.Date;

public class MapOverlayPanel extends OverlayPanel {

    private boolean _processingAction = false;

    /**
     * Constructor
     *
     * @param context Contexto de ejecucion.
     */
    public MapOverlayPanel(Context context) {
        super(context);
    }

    /**
     * Constructor
     *
     * @param context Contexto de ejecucion.
     */
    public MapOverlayPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructor
     *
     * @param context Contexto de ejecucion.
     */
    public MapOverlayPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Indica si se està ejecuatndo una acción
     *
     * @return True si se està procesando. False si no
     */
    private boolean isProcessingAction() {
        return _processingAction;
    }

    /**
     * Definimos valor de la propiedad indicando si se está ejecutando una acción
     *
     * @param param True si se está procesando una acción
     */
    private void setProcessingAction(boolean param) {
        _processingAction = param;
        if (param == false && _map != null) {
            _map.getEvents().trigger(new Event("actionprocessed"));
        }
    }

    /**
     * Evento de dibujado de la vista.
     *
     * @param canvas
     */
    protected void onDraw(Canvas canvas) {

        int asyncTasksSize = 0;

        if ((_map != null) && (_map.getScreenCaptureView() != null))
            asyncTasksSize = _map.getScreenCaptureView().getAsyncTaskCount();

        // Repintamos el mapa solo si no se ha indicado que no queremos que se ejecute y no está procesando un zoom
        if (!_drawingDisabled && asyncTasksSize == 0) {
            if (_map != null) {
                int numLayers = _map.getNumLayers();
                for (int i = 0; i < numLayers; i++) {
                    try {
                        Layer l = _map.getLayers().get(i);
                        if (l.getVisibility()) {
                            updateMatrix.reset();
                            // Para que resetee.
                            if (l instanceof Vector) {
                                ((Vector) l).draw(canvas, _displacementX, _displacementY, updateMatrix, true);
                            } else {
                                l.draw(canvas, _displacementX, _displacementY, updateMatrix);
                            }
                        }
                    } catch (Exception ioe) {
                        // Para evitar generar errores de dibujado por simultaneidad de las capas, generamos un error de excepcion para que prosiga la aplicacion.
                        Log.e("[MapOverlayPanel]", "Excepcion (onDraw): " + ioe.getMessage());
                    }
                }

                // Pintamos los puntos del mapa
                int numGraphicObjects = _map.getNumGraphicObjects();
                for (int j = 0; j < numGraphicObjects; j++) {
                    _map.getGraphicObject(j).draw(canvas);
                }
            }
            // Lanza el evento que informa que se ha procesado una acción.
            if (isProcessingAction())
                setProcessingAction(false);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (getMap() != null && !getMap().isMapLoading()) getMap().redraw();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        Date endDate;

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            _clicked = true;
            endDate = new Date();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Antes de considerar que se ha movido, comprobamos si el tiempo transcurrido entre el ACTION_DOWN y el primer ACTION_MOVE
            // es inferior a un minimo, en ese caso consideramos el evento como un click.
            endDate = new Date();
            if (this.touchDownTime != null && (endDate.getTime() - this.touchDownTime.getTime()) > getMap().getTouchMoveDelayMinTime())
                _clicked = false;
            else if (this.touchDownTime == null)
                _clicked = false;

            return true;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            endDate = null;

            if (_clicked) {
                if (!_ignoreTouch) {
                    if ((getPanelClicked() && !getFeatureClicked()))
                        _map.getEvents().trigger(new Event("mapclicked", getDoubleTapped(), event.getX(), event.getY()));
                    // Reset property to avoid get the featureTouched event in the next time.
                    setFeatureClicked(false);
                } else
                    enableTouch(true);
            }
        } else
            return true;

        this.touchDownTime = endDate;

        return true;

    }


    /**
     * Refresca el contenido de la vista.
     */
    public void refreshPanel() {
        super.refreshPanel();
    }

    /**
     * Definimos el mapa para que sea utilizado 'de nuevo' sin necesidad de crear otra vista.
     *
     * @param map Mapa.
     */
    public void setMap(Map map) {
        super.setMap(map);

        ActionListener al = new ActionListener() {

            @Override
            public boolean actionPerformed(Event e) {
                if (e.getType().compareTo("mapviewresized") == 0) {
                    leftViewMargin = ((RelativeLayout.LayoutParams) e.getObject()).leftMargin;
                    topViewMargin = ((RelativeLayout.LayoutParams) e.getObject()).topMargin;

                    setLayoutParams((RelativeLayout.LayoutParams) e.getObject());
                    postInvalidate();
                } else if ((e.getType().compareTo("tileloaded") == 0) || (e.getType().compareTo("alltilesloaded") == 0) ||
                        (e.getType().compareTo("tileloadingerror") == 0) || (e.getType().compareTo("refreshlayer") == 0))
                    postInvalidate();
                else if (e.getType().compareTo("timeout") == 0) {
                    if ((int) e.getObject() > 0)
                        postInvalidate();
                } else if ((e.getType().compareTo("processaction") == 0) || (e.getType().compareTo("movedfrommaptip") == 0) || (e.getType().compareTo("featuretouched") == 0)) {

                    // Ponemos el indicador de que sí se está ejecutando una acción para que la vista lance el evento indicando si se ha procesado.
                    if (!_map.googleMapsViewVisible())
                        setVisibility(View.VISIBLE);

                    setProcessingAction(true);

                    if (e.getType().compareTo("featuretouched") != 0)
                        return true;

                } else if (getVisibility() == View.VISIBLE && e.getType().compareTo("featureclicked") == 0) {
                    setFeatureClicked(true);

                    return false;
                }

                return false;
            }
        };

        // Añadimos los diferentes listener de eventos.
        _map.getEvents().register(al, "mapviewresized");
        _map.getEvents().register(al, "tileloaded");
        _map.getEvents().register(al, "alltilesloaded");
        _map.getEvents().register(al, "tileloadingerror");
        _map.getEvents().register(al, "refreshlayer");
        _map.getEvents().register(al, "timeout");
        _map.getEvents().register(al, "processaction");
        _map.getEvents().register(al, "movedfrommaptip");
        _map.getEvents().register(al, "featuretouched");
        _map.getEvents().register(al, "featureclicked");
    }
}
