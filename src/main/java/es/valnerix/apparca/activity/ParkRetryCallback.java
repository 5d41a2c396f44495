/*
 * Wraps one step of the park flow. A result is passed unchanged to the given ResultCallback, which
 * starts the next operation. A failure re-enables the view and shows an error under the supplied
 * title. Completion resets the park state to EMPTY.
 */
package es.valnerix.apparca.activity;

import android.view.View;

import es.valnerix.apparca.DialogUtils;
import es.valnerix.apparca.R;

class ParkRetryCallback extends CommonMapActivity.OperationCallback {
  final ParkActivity parkActivity;
  final DialogUtils.ResultCallback callback;
  final View view;
  final int dialogId;
  final int titleRes;

  ParkRetryCallback(final ParkActivity paramMap, final DialogUtils.ResultCallback cb,
      final View v, final int dialId, final int titleId) {
    paramMap.super();
    this.parkActivity = paramMap;
    this.callback = cb;
    this.view = v;
    this.dialogId = dialId;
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
      // Code -2 dismisses the task dialog here and then shows the max-parking message through
      // showErrorAndFinish. Other codes leave the dialog to showError.
      case -2:
        parkActivity.dismissTaskDialog(dialogId);
        DialogUtils.showErrorAndFinish(parkActivity, titleRes,
            R.string.alert_dialog_msg_error_max_parking_reached, false);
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
