/*
 * Plays the same role as ParkRetryCallback: it forwards results to a ResultCallback and resets the
 * park state on completion. It also keeps the plate so that a failure can branch into the unpark
 * info screen.
 */
package es.valnerix.apparca.activity;

import android.view.View;

import es.valnerix.apparca.DialogUtils;

class ParkRetryWithCodeCallback extends CommonMapActivity.OperationCallback {

  final ParkActivity parkActivity;
  final DialogUtils.ResultCallback callback;
  final View view;
  final int dialogId;
  final String plate;
  final int titleRes;

  ParkRetryWithCodeCallback(final ParkActivity paramMap, final DialogUtils.ResultCallback cb,
      final View v, final int dialId, final String p, final int titleId) {
    paramMap.super();
    this.parkActivity = paramMap;
    this.callback = cb;
    this.view = v;
    this.dialogId = dialId;
    this.plate = p;
    this.titleRes = titleId;
  }

  @Override
  public void onFinished() {
    parkActivity.setParkState(ParkActivity.ParkState.EMPTY, null);
  }

  @Override
  public void onFailed(final Object resp, final int errorCode, final String errorMessage,
      final Throwable cause) {
    if (parkActivity.destroyed) {
      return;
    }
    // Habilitar el boton
    view.setEnabled(true);
    switch (errorCode) {
      // Code -28 shows the unpark info for the stored plate, with true as its flag, instead of an
      // error.
      case -28:
        parkActivity.showUnparkInfo(dialogId, plate, true);
        break;
      case -4:
        // Code -4 reports the error without a dialog id or title, then still hands null to the
        // callback so the callback runs its own null handling.
        parkActivity.showError(errorMessage, cause, -1, false, -1, false);
        callback.onHandle(null);
        break;
      default:
        parkActivity.showError(errorMessage, cause, dialogId, true, titleRes, false);
        break;
    }
  }

  @Override
  public void onResult(final Object result) {
    if (parkActivity.destroyed) {
      return;
    }
    callback.onHandle(result);
  }
}
