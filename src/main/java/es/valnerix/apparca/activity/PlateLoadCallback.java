/*
 * Handles the reply to a tariff query for a single plate on behalf of ParkActivity, writing the
 * outcome straight into that activity's fields and views. A rotation status of 1 means the plate
 * is not parked, and the list of park options is rebuilt from the known tariffs. Status 2 means it
 * is parked, and the renew, finish, time and location details are filled in. Each path ends by
 * setting a ParkState on the activity. Any other status returns early, so the plate is saved only
 * after a status 1 or 2 reply has been applied.
 */
package es.valnerix.apparca.activity;

import com.sylerio.ops.operation.TariffOperation;
import com.sylerio.ops.util.ApiCodec;

import es.valnerix.apparca.DialogUtils;
import es.valnerix.apparca.R;

import java.util.ArrayList;

import model.user.UserProfile;

class PlateLoadCallback extends CommonMapActivity.OperationCallback {

  final ParkActivity parkActivity;
  /**
   * The plate whose reply is handled; it is used for the platesByNumber lookups and is saved once
   * the reply succeeds.
   */
  final String plateNumber;

  PlateLoadCallback(final ParkActivity paramMap, final String plate) {
    // OperationCallback is an inner class of CommonMapActivity, so it needs an enclosing instance;
    // the ParkActivity passed in provides it.
    paramMap.super();
    this.parkActivity = paramMap;
    this.plateNumber = plate;
  }

  @Override
  public void onFinished() {
    parkActivity.setParkState(ParkActivity.ParkState.EMPTY, null);
  }

  @Override
  public void onFailed(final Object paramObject, final int errorCode, final String errorMessage,
      final Throwable cause) {
    // Once the activity is destroyed its views and dialogs are no longer used, so the error is
    // dropped.
    if (parkActivity.destroyed) {
      return;
    }
    switch (errorCode) {
      case -24:
        // For code -24 the specific alert is shown here, and handleError is called with false and
        // -1 so it adds no second titled dialog.
        DialogUtils.showErrorAlert(parkActivity, R.string.alert_dialog_title_plate_access_error,
            R.string.alert_dialog_msg_error_plate_other_user_current_op, R.string.alert_dialog_button_ok);
        parkActivity.handleError(errorMessage, cause, -1, false, -1);
        break;
      default:
        parkActivity.handleError(errorMessage, cause, -1, true, R.string.alert_dialog_title_plate_access_error);
    }
  }

  @Override
  public void onResult(final Object result) {
    if (parkActivity.destroyed) {
      return;
    }
    // Estado de la regulacion
    final TariffOperation.TariffResponse.TariffResult tariffResult =
        (TariffOperation.TariffResponse.TariffResult) result;
    // The resident dialog appears before the rotation switch, so it can be followed by either
    // parked or not-parked handling.
    if (tariffResult.result.status == 2) {
      // Mostrar dialogo con el motivo
      parkActivity.showResidentInfoDialog(tariffResult.result.validFrom, tariffResult.result.reason,
          (tariffResult.rotation.status == 2));
    }
    switch (tariffResult.rotation.status) {
      case 1:
        final UserProfile.Plate plate = parkActivity.opsUser.platesByNumber.get(plateNumber);
        // Plate type "5" marks a visitor plate; for these the esro/esre indices stay at -1.
        final boolean visitor = plate.plateType.equals("5");
        // No parqueado, se cargan las tarifas
        parkActivity.parkOptions = new ArrayList<>(tariffResult.tariffs.size());
        // -1 means no matching tariff; a value of 0 or more is a position in parkOptions.
        parkActivity.esroIndex = -1;
        parkActivity.esreIndex = -1;
        for (int i = 0, max = tariffResult.tariffs.size(); i < max; i++) {
          // Solo se usan la tarifas conocidas
          if (ParkActivity.ParkOption.isKnownType(tariffResult.tariffs.get(i))) {
            if (!visitor) {
              if (ParkActivity.ParkOption.isEsro(tariffResult.tariffs.get(i))) {
                // The index is taken as the size before the add, so it equals the position of the
                // option about to be added. If two known tariffs were already added, it becomes 2.
                // Unknown tariffs are skipped, so indices never refer to the raw tariff list, and
                // a later match overwrites an earlier one.
                parkActivity.esroIndex = parkActivity.parkOptions.size();
              } else if (ParkActivity.ParkOption.isEsre(tariffResult.tariffs.get(i))) {
                parkActivity.esreIndex = parkActivity.parkOptions.size();
              }
            }
            parkActivity.parkOptions.add(new ParkActivity.ParkOption(parkActivity,
                tariffResult.tariffs.get(i), plate,
                parkActivity.application.codeToIdMap));
          }
        }
        parkActivity.setParkState(ParkActivity.ParkState.PARK, visitor);
        if (visitor) {
          parkActivity.optionAdapter.notifyDataSetChanged();
          // Visitor plates get an adapter refresh and a selection reset to -1 right after the
          // state change.
          parkActivity.selectOption(-1);
        }
        break;
      case 2:
        // Parqueado
        parkActivity.showFinishButton = (tariffResult.rotation.refundFlag == 1);
        if (tariffResult.rotation.expiry == 1) {
          // ParkOption para la renovacion, solo con el codigo de tarifa
          parkActivity.selectedOption = new ParkActivity.ParkOption();
          parkActivity.selectedOption.tariffCode = tariffResult.rotation.group;
          parkActivity.selectedOption.resourceCode = null;
          parkActivity.showRenewButton = true;
        } else{
          parkActivity.showRenewButton = false;
          parkActivity.unparkDate = tariffResult.rotation.validFrom;
          // Expiry -2 shows the renew info text with unparkDate formatted as a time; any other
          // value apart from 1 hides it.
          if (tariffResult.rotation.expiry == -2) {
            final String info = parkActivity.getString(R.string.park_renew_info);
            parkActivity.renewInfoText.setText(
                String.format(info, DialogUtils.timeFormat.format(ApiCodec.parseDate(parkActivity.unparkDate))));
            parkActivity.showRenewInfo = true;
          }else{
            parkActivity.showRenewInfo = false;
          }
        }
        parkActivity.parkReferenceText.setText(tariffResult.rotation.reason);
        // resourceId is parsed as an int, so a non-numeric value throws NumberFormatException at
        // this point.
        parkActivity.parkTypeText.setText(ParkActivity.ParkOption.getDescriptionResource(
            Integer.parseInt(tariffResult.rotation.resourceId),
            parkActivity.opsUser.platesByNumber.get(plateNumber)));
        // Hora de inicio
        final String hours = tariffResult.rotation.distance.substring(0, 2);
        final String minutes = tariffResult.rotation.distance.substring(2, 4);
        parkActivity.timeStartText.setText(hours + ":" + minutes);
        // Si la consulta trae coordenadas, se centra el mapa
        parkActivity.userLatitude = tariffResult.rotation.latitude;
        parkActivity.userLongitude = tariffResult.rotation.longitude;
        // The map is centred only when both coordinates are present and the street map is ready;
        // otherwise they are just stored.
        if ((parkActivity.userLatitude != null) &&
                (parkActivity.userLongitude != null) &&
                parkActivity.streetMapReady) {
          parkActivity.mapFacade.showParkLocation(parkActivity.getApplicationContext(),
                  parkActivity.userLongitude, parkActivity.userLatitude, true);
        }
        // Unpark cost
        parkActivity.unparkCost = tariffResult.rotation.answerQuantity;
        // The unpark cost and time are stored before the PARKED state is set, so they are already
        // available when that state is applied.
        parkActivity.unparkTime = tariffResult.rotation.answerType;
        parkActivity.setParkState(ParkActivity.ParkState.PARKED, null);
        break;
      default:
        return;
    }
    // Guardar placa ya que se ha leido correctamente
    parkActivity.application.savePlate(plateNumber);
  }

}
