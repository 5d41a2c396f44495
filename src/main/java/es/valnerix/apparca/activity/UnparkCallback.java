/*
 * Reacts to the query that ends a parking, reading the dialog id, plate and view from the
 * UnparkHandler that started it. A non-null result shows the unpark info for that plate; a null
 * one is treated as fatal. Failures re-enable the view and show either the alert for code -24 or
 * the generic error with the unpark title. Completion resets the park state to EMPTY and dismisses
 * the dialog.
 */
package es.valnerix.apparca.activity;

import es.valnerix.apparca.DialogUtils;
import es.valnerix.apparca.R;

class UnparkCallback extends CommonMapActivity.OperationCallback {

  final UnparkHandler unparkHandler;

  UnparkCallback(final UnparkHandler paramMap) {
    paramMap.parkActivity.super();
    this.unparkHandler = paramMap;
  }

  @Override
  public void onFinished() {
    unparkHandler.parkActivity.setParkState(ParkActivity.ParkState.EMPTY, null);
    unparkHandler.parkActivity.dismissTaskDialog(unparkHandler.dialogId);
  }

  @Override
  public void onFailed(final Object paramObject, final int errorCode, final String errorMessage,
      final Throwable cause) {
    if (unparkHandler.parkActivity.destroyed) {
      return;
    }
    unparkHandler.view.setEnabled(true);
    if (-24 == errorCode) {
      unparkHandler.parkActivity.dismissTaskDialog(unparkHandler.dialogId);
      DialogUtils.showErrorAlert(unparkHandler.parkActivity, R.string.alert_dialog_title_error,
          R.string.alert_dialog_msg_error_plate_other_user_current_op, R.string.alert_dialog_button_ok);
    } else {
      unparkHandler.parkActivity.showError(errorMessage, cause, unparkHandler.dialogId, true,
          R.string.alert_dialog_title_unpark_error, false);
    }
  }

  @Override
  public void onResult(final Object paramObject) {
    if (unparkHandler.parkActivity.destroyed) {
      return;
    }
    if (paramObject == null) {
      unparkHandler.parkActivity.handleFatalError(null, null, unparkHandler.dialogId,
          R.string.alert_dialog_title_unpark_error);
    } else {
      // Passing false here sets this success path apart from the -28 branch in
      // ParkRetryWithCodeCallback, which passes true.
      unparkHandler.parkActivity.showUnparkInfo(unparkHandler.dialogId, unparkHandler.plate, false);
    }
  }

}
