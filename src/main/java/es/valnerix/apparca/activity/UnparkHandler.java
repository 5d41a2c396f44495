/*
 * Takes the detail of the current parking and updates the activity's unpark time and remaining
 * cost from it. It then starts the query that ends the parking, with an UnparkCallback bound to
 * this handler. A null detail is treated as fatal.
 */
package es.valnerix.apparca.activity;

import android.view.View;

import com.sylerio.ops.operation.DetailOperation;
import com.sylerio.ops.operation.SimpleQueryOperation;

import es.valnerix.apparca.DialogUtils;
import es.valnerix.apparca.R;

class UnparkHandler implements DialogUtils.ResultCallback {

  final ParkActivity parkActivity;
  final int dialogId;
  final String plate;
  final View view;

  UnparkHandler(final ParkActivity paramMap, final int id, final String p,
      final View v) {
    this.parkActivity = paramMap;
    this.dialogId = id;
    this.plate = p;
    this.view = v;
  }

  @Override
  public void onHandle(final Object detail) {
    if (parkActivity.destroyed) {
      return;
    }
    if (detail == null) {
      parkActivity.handleFatalError(null, null, dialogId,
          R.string.alert_dialog_title_unpark_error);
    } else {
      final CommonMapActivity.OperationCallback cb = new UnparkCallback(this);
      // Calcular el tiempo utilizado
      parkActivity.unparkTime = ((DetailOperation.DetailResponse.DetailResult) detail).type;
      // A positive cost is reduced by the detail quantity; for example, 500 minus 120 leaves 380.
      // A null, zero or negative cost becomes -1.
      if ((parkActivity.unparkCost != null) &&
          (parkActivity.unparkCost.intValue() > 0)) {
        parkActivity.unparkCost = Integer.valueOf(parkActivity.unparkCost.intValue() -
            ((DetailOperation.DetailResponse.DetailResult) detail).quantity);
      } else {
        parkActivity.unparkCost = Integer.valueOf(-1);
      }
      // Desactivamos el parking
      final SimpleQueryOperation.SimpleQueryRequest req =
          new SimpleQueryOperation.SimpleQueryRequest(plate,
              ((DetailOperation.DetailResponse.DetailResult) detail).description,
              "" + ((DetailOperation.DetailResponse.DetailResult) detail).quantity,
              parkActivity.registrationId, parkActivity.mobileUserId);
      // The query built above carries the plate, the detail description and the quantity as a
      // decimal string (120 becomes "120"), together with the activity's registration and user
      // ids.
      cb.trackOperation(parkActivity.application.opsClient.startSimpleQuery(parkActivity.progressDialog, cb,
          -1, req));
    }
  }

}
