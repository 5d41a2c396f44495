/*
 * Reacts to the geo-search that registers a parking, holding the handler that started it and the
 * ad result it was built from. Failures re-enable the handler's view and pick a dialog by error
 * code. Success closes the task dialog, opens ParkingInfoDialogActivity with the parking details
 * and finishes ParkActivity. Completion resets the park state to EMPTY and dismisses the dialog.
 * Results and failures are ignored once the activity is destroyed.
 */
package es.valnerix.apparca.activity;

import android.content.Intent;

import com.sylerio.ops.operation.AdOperation;

import es.valnerix.apparca.DialogUtils;
import es.valnerix.apparca.R;
import es.valnerix.apparca.activity.dialog.ParkingInfoDialogActivity;

class ParkRequestCallback extends CommonMapActivity.OperationCallback {

  final ParkOperationHandler parkOperationHandler;
  final AdOperation.AdResponse.AdResult adResult;

  ParkRequestCallback(final ParkOperationHandler paramMap, final AdOperation.AdResponse.AdResult adResp) {
    // The activity reached through the handler is the enclosing instance that the inner
    // OperationCallback requires.
    paramMap.parkActivity.super();
    this.parkOperationHandler = paramMap;
    this.adResult = adResp;
  }

  @Override
  public void onFinished() {
    parkOperationHandler.parkActivity.setParkState(ParkActivity.ParkState.EMPTY, null);
    parkOperationHandler.parkActivity.dismissTaskDialog(parkOperationHandler.dialogId);
  }

  @Override
  public void onFailed(final Object paramObject, final int errorCode, final String errorMessage,
      final Throwable cause) {
    if (parkOperationHandler.parkActivity.destroyed) {
      return;
    }
    // Habilitar el boton
    parkOperationHandler.view.setEnabled(true);
    // Tratar error
    switch (errorCode) {
      case -25:
        // Error de credito al parkear
        parkOperationHandler.parkActivity.dismissTaskDialog(parkOperationHandler.dialogId);
        // The amount in the message is question2 from the ad result, parsed as an integer and
        // formatted by formatCost.
        DialogUtils.showMessageAlert(
            parkOperationHandler.parkActivity,
            R.string.alert_dialog_title_park_error,
            String.format(
                parkOperationHandler.parkActivity.getString(R.string.alert_dialog_msg_error_parking_error_credit),
                parkOperationHandler.parkActivity.formatCost(Integer.parseInt(adResult.question2))),
            R.string.alert_dialog_msg_error_credit_topup,
            R.string.alert_dialog_button_ok, null, true);
        break;
      case -24:
        parkOperationHandler.parkActivity.dismissTaskDialog(parkOperationHandler.dialogId);
        DialogUtils.showErrorAlert(parkOperationHandler.parkActivity, R.string.alert_dialog_title_error,
            R.string.alert_dialog_msg_error_plate_other_user_current_op, R.string.alert_dialog_button_ok);
        break;
      case -2:
        parkOperationHandler.parkActivity.dismissTaskDialog(parkOperationHandler.dialogId);
        DialogUtils.showError(parkOperationHandler.parkActivity,
            R.string.alert_dialog_msg_error_max_parking_reached, false);
        break;
      // Any other code goes to the activity's generic error display with the task dialog id and
      // the park error title.
      default:
        parkOperationHandler.parkActivity.showError(errorMessage, cause, parkOperationHandler.dialogId,
            true, R.string.alert_dialog_title_park_error, false);
        break;
    }
  }

  @Override
  public void onResult(final Object result) {
    if (parkOperationHandler.parkActivity.destroyed) {
      return;
    }
    // A null result counts as fatal, so the task dialog is left to handleFatalError instead of
    // being dismissed here.
    if (result == null) {
      parkOperationHandler.parkActivity.handleFatalError(null, null,
          parkOperationHandler.dialogId, R.string.alert_dialog_title_park_error);
    } else {
      parkOperationHandler.parkActivity.dismissTaskDialog(parkOperationHandler.dialogId);
      final Intent i = new Intent();
      i.setClass(parkOperationHandler.parkActivity, ParkingInfoDialogActivity.class);
      // Status is sent as the enum ordinal, so the receiver depends on the declaration order of
      // ParkingStatus.
      i.putExtra("status",
          ParkingInfoDialogActivity.ParkingStatus.PARKING_OK.ordinal());
      i.putExtra("plate", parkOperationHandler.plate);
      i.putExtra("date", adResult.date2);
      i.putExtra("unpark_finish", parkOperationHandler.parkActivity.selectedOption.available);
      parkOperationHandler.parkActivity.startActivity(i);
      parkOperationHandler.parkActivity.finish();
    }
  }

}
