/*
 * Receives the ad response for a park request and turns it into a geo-search request. Plate and
 * zone are fixed at construction; date, amount and ad id come from the response; identity,
 * position and reference come from ParkActivity. It then starts the search with a
 * ParkRequestCallback that keeps the same response for its error and success paths.
 */
package es.valnerix.apparca.activity;

import android.view.View;

import com.sylerio.ops.operation.AdOperation;
import com.sylerio.ops.operation.GeoSearchOperation;

import es.valnerix.apparca.DialogUtils;

class ParkOperationHandler implements DialogUtils.ResultCallback {

  final ParkActivity parkActivity;
  final int dialogId;
  final String plate;
  final View view;
  final String zone;

  ParkOperationHandler(final ParkActivity paramMap, final int id, final String p,
      final View v, final String z) {
    this.parkActivity = paramMap;
    this.dialogId = id;
    this.plate = p;
    this.view = v;
    this.zone = z;
  }

  @Override
  public void onHandle(final Object response) {
    if (parkActivity.destroyed) {
      return;
    }
    final AdOperation.AdResponse.AdResult adResp =
        (AdOperation.AdResponse.AdResult) response;
    final CommonMapActivity.OperationCallback cb = new ParkRequestCallback(this, adResp);
    final String reference;
    // The reference comes from the read-only reference text when the requested state is PARKED,
    // and otherwise from the editable field.
    if (ParkActivity.ParkState.PARKED.equals(parkActivity.requestedState)) {
      reference = parkActivity.parkReferenceText.getText().toString();
    } else{
      reference = parkActivity.referenceEdit.getText().toString();
    }
    // The free space id is sent only while a free space is selected; otherwise null is passed.
    final GeoSearchOperation.GeoSearchRequest parkRequest =
        new GeoSearchOperation.GeoSearchRequest(plate, adResp.requestDate,
            zone, adResp.question2, adResp.adId, parkActivity.registrationId,
            parkActivity.mobileUserId, parkActivity.parkLatitude,
            parkActivity.parkLongitude, reference,
            parkActivity.freeSpaceSelected ? parkActivity.freeSpaceId : null);
    cb.trackOperation(parkActivity.application.opsClient.startGeoSearch(parkActivity.progressDialog,
        cb, -1, parkRequest));
  }

}
