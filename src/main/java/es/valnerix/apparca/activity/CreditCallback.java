/*
 * Handles the outcome of a credit query for ParkActivity. A result writes the formatted amount
 * into the credit text view. A failure reports the error and puts the unavailable text in that
 * view instead. Completion closes the activity.
 */
package es.valnerix.apparca.activity;

import android.widget.TextView;

import com.sylerio.ops.operation.RestOperation;

import es.valnerix.apparca.R;

class CreditCallback extends CommonMapActivity.OperationCallback {

  final ParkActivity parkActivity;

  CreditCallback(final ParkActivity paramMap) {
    // The qualified super call gives the inner OperationCallback this activity as its enclosing
    // instance.
    paramMap.super();
    this.parkActivity = paramMap;
  }

  @Override
  public void onFinished() {
    parkActivity.finish();
  }

  @Override
  public void onFailed(final Object paramObject, final int errorCode, final String errorMessage,
      final Throwable cause) {
    parkActivity.showError(errorMessage, cause, -1, false, -1, false);
    parkActivity.creditText = (TextView) parkActivity.findViewById(R.id.park_credit);
    parkActivity.creditText.setText(parkActivity.getString(R.string.credit_unavailable));
  }

  @Override
  public void onResult(final Object paramObject) {
    if (parkActivity.destroyed) {
      return;
    }
    parkActivity.refreshPlateSpinnerState();
    final RestOperation.IntegerResult resp = (RestOperation.IntegerResult) paramObject;
    parkActivity.creditText.setText(parkActivity.formatCost(resp.resultCode.intValue()));
  }

}
