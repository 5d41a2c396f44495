/*
 * Draws the map's non-base layers and graphic objects on top of the base map, and applies
 * temporary pan and pinch-zoom transforms from background tasks. displaceImage and updateScale
 * cancel the earlier transform tasks, then start a PanelAsyncTask. That task, holding the panel's
 * lock, fills updateMatrix, sets the image displacement and raises the moved flag. onDraw takes
 * the same lock and calls updateDraw. updateDraw uses the moved flag to choose between a fast
 * redraw with the transformed matrix and a full redraw that checks whether the map center changed.
 * Each task registers itself in mTasks before it runs and removes itself when it finishes or is
 * cancelled.
 */
package com.android.gsl_map_lib.overlaypanel;

import android.content.Context;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;

import com.android.gsl_map_lib.OverlayPanel;
import com.android.gsl_map_lib.layer.Vector;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The lock on this panel instance guards updateMatrix, the displacement, the moved flag and
 * asyncTasksCounter across the background tasks and the draw.
 */
public class VectorOverlayPanel extends OverlayPanel {

    /**
     * Set by a transform task and cleared at the end of every updateDraw that passes its opening
     * check, so only the next such draw after a transform takes the moved branch.
     */
    protected boolean setMoved = false;
    protected int asyncTasksCounter = 0;
    /**
     * Tasks added in onPreExecute and taken out in onPostExecute or onCancelled; null until the
     * first task registers.
     */
    List<PanelAsyncTask> mTasks;
    /**
     * Boxed so that null can mean "no cached center", which forces the next full redraw to report
     * a changed center.
     */
    Double _centerX;
    double _centerY;
    String _centerProjection;

    /**
     * Constructor
     *
     * @param context Contexto de ejecucion.
     */
    public VectorOverlayPanel(Context context) {
        super(context);
    }

    /**
     * Constructor
     *
     * @param context Contexto de ejecucion.
     */
    public VectorOverlayPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructor
     *
     * @param context Contexto de ejecucion.
     */
    public VectorOverlayPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private boolean getMoved() {
        return this.setMoved;
    }

    private void setMoved(boolean param) {
        this.setMoved = param;
    }

    private void updateDraw(Canvas canvas) {

        // Runs when drawing is enabled, or when the map has graphic objects. Even then, the layers
        // and graphic objects are drawn only while drawing is enabled.
        if ((!this.isDrawingDisabled()) || ((_map != null) && _map.getNumGraphicObjects() > 0)) {

            // In the moved branch updateMatrix is not reset, so layers are drawn with the pan or
            // zoom matrix that the last task built.
            if (this.getMoved()) {
                // En caso de haberse desplazado el mapa por completo, desplazamos exclusivamente las capas vector y dejamos el resto de formas tapadas por la capa de imagen.
                if (!this.isDrawingDisabled()) {
                    int numLayers = _map.getNumLayers();
                    for (int i = 0; i < numLayers; i++) {

                        try {
                            // This reads as visible AND (Vector OR (Image AND not base layer)).
                            // Visible Vector layers are drawn even when they are base layers, and
                            // other layer types are skipped.
                            if (_map.getLayers().get(i).getVisibility() && (_map.getLayers().get(i).getType().compareTo("Vector") == 0 || (_map.getLayers().get(i).getType().compareTo("Image") == 0) && !_map.getLayers().get(i).getIsBaseLayer())) {
                                // Layers that are not Vector use the generic draw. Vector layers
                                // get the extra flag, passed as true in this branch.
                                if (!(_map.getLayers().get(i).getType().compareTo("Vector") == 0))
                                    _map.getLayers().get(i).draw(canvas, this._displacementX, this._displacementY, updateMatrix);
                                else
                                    ((Vector) _map.getLayers().get(i)).draw(canvas, this._displacementX, this._displacementY, updateMatrix, true);
                            }

                        } catch (Exception ioe) {
                            // Para evitar generar errores de dibujado por simultaneidad de las capas, generamos un error de excepcion para que prosiga la aplicacion.
                            Log.e("[VectorOverlayPanel]", "Exception (onDraw): " + ioe.getMessage());
                        }
                    }

                    // Pintamos los puntos del mapa
                    int numGraphicObjects = _map.getNumGraphicObjects();
                    for (int j = 0; j < numGraphicObjects; j++) {
                        _map.getGraphicObject(j).draw(canvas);
                    }
                }
            } else {
                // Compares the map's current center with the cached one. A missing cache or a
                // missing map center counts as a change, and the Vector layers get that result as
                // their flag.
                boolean centerChanged = false;
                if (_centerX == null || getMap().getCenter() == null || !getMap().getCenter().equal(_centerX, _centerY, _centerProjection))
                    centerChanged = true;
                // Refreshes the cache for the next draw. A null map center clears it, so the
                // following draw also reports a change.
                if (getMap().getCenter() != null) {
                    _centerX = getMap().getCenter().getX();
                    _centerY = getMap().getCenter().getY();
                    _centerProjection = getMap().getCenter().getProjection();
                } else
                    _centerX = null;

                // A full redraw starts from an identity matrix, which drops any pan or zoom
                // transform left by a task.
                updateMatrix.reset();

                // Se dibujan las capas visibles que no son capa base.
                if (!this.isDrawingDisabled()) {
                    int numLayers = _map.getNumLayers();
                    for (int i = 0; i < numLayers; i++) {

                        try {
                            // Unlike the moved branch, any visible layer that is not a base layer
                            // is drawn here, whatever its type.
                            if (_map.getLayers().get(i).getVisibility() && !(_map.getLayers().get(i).getIsBaseLayer())) {
                                if (!(_map.getLayers().get(i).getType().compareTo("Vector") == 0))
                                    _map.getLayers().get(i).draw(canvas, this._displacementX, this._displacementY, updateMatrix);
                                else
                                    ((Vector) _map.getLayers().get(i)).draw(canvas, this._displacementX, this._displacementY, updateMatrix, centerChanged);
                            }

                        } catch (Exception ioe) {
                            // Para evitar generar errores de dibujado por simultaneidad de las capas, generamos un error de excepcion para que prosiga la aplicacion.
                            Log.e("[VectorOverlayPanel]", "Exception (onDraw): " + ioe.getMessage());
                        }
                    }

                    // Pintamos los puntos del mapa
                    int numGraphicObjects = _map.getNumGraphicObjects();
                    for (int j = 0; j < numGraphicObjects; j++) {
                        _map.getGraphicObject(j).draw(canvas);
                    }
                }
            }

            // Clearing the flag here means one transform affects exactly one draw that passes the
            // opening check.
            this.setMoved(false);
        }
    }

    /**
     * Requests cancellation of every registered task but keeps them in the list. Each task removes
     * itself later through its own onCancelled.
     */
    void cancelPendingTasks() {

        if (mTasks != null && !mTasks.isEmpty()) {
            for (PanelAsyncTask task : mTasks) {
                task.cancel(true);
            }
        }
    }

    /**
     * Copies and empties the list before cancelling, so the onCancelled callbacks find mTasks null
     * and do nothing. Used on destroy, where the list should end up empty.
     */
    void clearPendingTasks() {

        if (mTasks != null && !mTasks.isEmpty()) {
            List<PanelAsyncTask> _tasks = new ArrayList<>(mTasks);
            mTasks.clear();
            mTasks = null;

            for (PanelAsyncTask task : _tasks) {
                task.cancel(true);
            }
        }
    }

    @Override
    public void destroy() {
        // Cancel all pending tasks
        this.clearPendingTasks();

        super.destroy();
    }

    /**
     * Pans the overlay by (dispX, dispY) pixels on a background task, after first cancelling any
     * earlier transform task.
     */
    public void displaceImage(final double dispX, final double dispY) {

        this.cancelPendingTasks();

        PanelAsyncTask task = new PanelAsyncTask(this,
                new GenericHandler() {
                    // Processing in background
                    public void onHandle(Object object) {


                        synchronized (VectorOverlayPanel.this) {
                            asyncTasksCounter++;

                            updateMatrix.reset();

                            // The view margin is applied before the pan offset, so the layers keep
                            // their place inside the margins.
                            updateMatrix.postTranslate(leftViewMargin, topViewMargin);

                            // Desplaza la imagen
                            updateMatrix.postTranslate((float) dispX, (float) dispY);

                            setImageDisplacement(dispX, dispY);

                            setMoved(true);

                            asyncTasksCounter--;
                        }
                    }
                },

                new GenericHandler() {
                    // Processing after finishing the asynchronous task
                    public void onHandle(Object object) {
                    }
                }
        );

        task.execute();
    }

    /**
     * Reads the counter under the same lock that the task bodies hold while they change it.
     */
    public int getAsyncTaskCount() {
        synchronized (this) {
            return this.asyncTasksCounter;
        }
    }

    /**
     * Holds the panel lock during the draw, so a transform task cannot change the matrix or the
     * moved flag midway through it.
     */
    protected void onDraw(Canvas canvas) {
        synchronized (this) {
            updateDraw(canvas);
        }
    }

    /**
     * Called from onPreExecute. It creates the list lazily.
     */
    void registerTask(PanelAsyncTask task) {
        if (mTasks == null)
            mTasks = new ArrayList<>();

        mTasks.add(task);
    }

    void removeTask(PanelAsyncTask task) {
        if (mTasks != null && !mTasks.isEmpty())
            mTasks.remove(task);
    }

    /**
     * Clearing the cached center makes the next full redraw pass true as the center-changed flag
     * to Vector layers.
     */
    public void resetPanel() {
        _centerX = null;
    }

    /**
     * Zooms by scale around the touch point (dx, dy) on a background task, after cancelling
     * earlier transform tasks.
     */
    public void updateScale(final int dx, final int dy, final float scale) {

        this.cancelPendingTasks();

        PanelAsyncTask task = new PanelAsyncTask(this,
                new GenericHandler() {
                    // Processing in background
                    public void onHandle(Object object) {
                        synchronized (VectorOverlayPanel.this) {
                            asyncTasksCounter++;

                            updateMatrix.reset();

                            updateMatrix.postTranslate(leftViewMargin, topViewMargin);

                            // Calculamos la escala en la matrix
                            updateMatrix.postScale(scale, scale);

                            // Para posicionar el centro del zoom, el eje de coordenadas se mantiene en el centro del primer toque, y al hacer zoom tambien se mueve el eje de coordendas.
                            updateMatrix.postTranslate(-(scale - 1.0f) * ((float) dx + leftViewMargin), -(scale - 1.0f) * ((float) dy + topViewMargin));

                            // The translation keeps the touch point fixed. The margin is added
                            // first, then the result is scaled by s and shifted by -(s-1)(d+m).
                            // For example, with scale 2, dx 100 and left margin 10, the shift is
                            // -110. The point 100 becomes 110, then 220, then back to 110.
                            setImageDisplacement(-(scale - 1.0f) * ((float) dx + leftViewMargin), -(scale - 1.0f) * ((float) dy + topViewMargin));

                            setMoved(true);

                            asyncTasksCounter--;
                        }
                    }
                },

                new GenericHandler() {
                    // Processing after finishing the asynchronous task
                    public void onHandle(Object object) {
                    }
                }
        );

        task.execute();
    }

    protected interface GenericHandler {
        public void onHandle(Object object);
    }

    /**
     * Static, holding the panel only through a WeakReference, so a pending task does not keep the
     * panel alive. Its callbacks do nothing once the panel has been collected.
     */
    static class PanelAsyncTask extends AsyncTask<Void, Void, Void> {
        GenericHandler handlerProcess, handlerDone;
        WeakReference<VectorOverlayPanel> panelReference;

        /**
         * Constructor
         *
         * @param panel   Panel que registra la tarea
         * @param process Procesado en segundo plano
         * @param done    Procesado al terminar la tarea
         */
        PanelAsyncTask(VectorOverlayPanel panel, GenericHandler process, GenericHandler done) {
            panelReference = new WeakReference<>(panel);
            handlerProcess = process;
            handlerDone = done;
        }

        /**
         * Runs the process handler off the UI thread. The done handler runs later, in
         * onPostExecute.
         */
        protected Void doInBackground(Void... params) {

            if (handlerProcess != null)
                handlerProcess.onHandle(null);

            return null;
        }

        /**
         * Cancelled tasks do not reach onPostExecute, so they must also unregister here.
         */
        protected void onCancelled() {
            super.onCancelled();
            if (panelReference != null) {
                VectorOverlayPanel panel = panelReference.get();
                if (panel != null)
                    panel.removeTask(this);
            }
        }

        protected void onPostExecute(Void result) {
            if (panelReference != null) {
                VectorOverlayPanel panel = panelReference.get();
                if (panel != null)
                    panel.removeTask(this);
            }

            if (handlerDone != null)
                handlerDone.onHandle(null);
        }

        /**
         * Registers the task before doInBackground starts, so a later cancelPendingTasks can reach
         * it.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            if (panelReference != null) {
                VectorOverlayPanel panel = panelReference.get();
                if (panel != null)
                    panel.registerTask(this);
            }
        }
    }
}
