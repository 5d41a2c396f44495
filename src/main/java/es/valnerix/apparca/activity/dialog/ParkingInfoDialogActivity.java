/*
 * Shows a one-off confirmation dialog for a completed park or unpark, driven entirely by intent
 * extras. onCreate reads a status ordinal, checks the extras that status needs, and finishes early
 * with a log line when one is missing. It then inflates the layout for that status and fills it
 * from the extras; for unparking it also reads the application's tariff config. The result is
 * shown in an AlertDialog. The activity has no content of its own, and both the OK button and
 * cancelling the dialog finish it.
 */
package es.valnerix.apparca.activity.dialog;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.model.TariffResponse;

import com.sylerio.ops.util.ApiCodec;

import es.valnerix.apparca.ApplicationBase;
import es.valnerix.apparca.DialogUtils;
import es.valnerix.apparca.R;

import java.util.Date;

public class ParkingInfoDialogActivity extends AppCompatActivity {

    /**
     * Order matters: the "status" extra is an ordinal, so 0 selects PARKING_OK and 1 selects
     * UNPARKING_OK, and reordering the constants changes what callers' integers mean.
     */
    public static enum ParkingStatus {
        PARKING_OK,
        UNPARKING_OK
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Portrait is forced on every API level except 26 (Android O), where the requested
        // orientation is left unchanged.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // -1 is the missing-extra sentinel; any other value is used directly as an index into
        // ParkingStatus.values().
        int status = getIntent().getExtras().getInt("status", -1);
        if (status == -1) {
            Log.e(getClass().getSimpleName(), "Bad status");
            finish();
            return;
        }
        ParkingStatus parkingStatus = ParkingStatus.values()[status];
        String plate = null;
        String date = getIntent().getExtras().getString("date");
        // Sentinels for absent extras are -1 for time and Integer.MIN_VALUE for cost, because a
        // cost of -1 still passes the check below and is shown as "-".
        int time = -1;
        int cost = Integer.MIN_VALUE;
        boolean unparkFinish = false;
        if (ParkingStatus.PARKING_OK.equals(parkingStatus)) {
            plate = getIntent().getExtras().getString("plate");
            if (plate == null) {
                Log.e(getClass().getSimpleName(), "Bad plate");
                finish();
                return;
            }
            if (date == null) {
                Log.e(getClass().getSimpleName(), "Bad date");
                finish();
                return;
            }
            // Optional flag, false when absent; it only toggles the unpark hint text in the
            // parking layout.
            unparkFinish = getIntent().getExtras().getBoolean("unpark_finish", false);
        } else if (ParkingStatus.UNPARKING_OK.equals(parkingStatus)) {
            plate = getIntent().getExtras().getString("plate");
            time = getIntent().getExtras().getInt("time", -1);
            cost = getIntent().getExtras().getInt("cost", Integer.MIN_VALUE);
            // Plate is required and cost must be present, while time may be -1 (shown as "-").
            // Date may be absent here, which leaves the end-date row hidden.
            if (plate == null || time < -1 || cost == Integer.MIN_VALUE) {
                Log.e(getClass().getSimpleName(), "Bad params");
                finish();
                return;
            }
        } else {
            Log.e(getClass().getSimpleName(), "Bad status");
            finish();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        View detailsView = null;
        if (ParkingStatus.PARKING_OK.equals(parkingStatus)) {
            builder.setTitle(R.string.parking_info_dialog_parking_ok_title);
            detailsView = inflater.inflate(R.layout.parking_info_parking_ok, null);
            ((TextView) detailsView.findViewById(R.id.parking_info_dialog_plate)).setText(plate);
            // The date extra is decoded by ApiCodec.parseDate and shown as time then short date,
            // using the two shared formatters in DialogUtils.
            Date d = ApiCodec.parseDate(date);
            ((TextView) detailsView.findViewById(R.id.parking_info_dialog_date)).setText(String.format(getString(R.string.parking_info_dialog_date),
                    DialogUtils.timeFormat.format(d), DialogUtils.shortDateFormat.format(d)));
            detailsView.findViewById(R.id.parking_info_dialog_unpark_text).setVisibility((unparkFinish ? View.VISIBLE : View.GONE));

        } else if (ParkingStatus.UNPARKING_OK.equals(parkingStatus)) {
            ApplicationBase app = (ApplicationBase) getApplication();
            builder.setTitle(R.string.parking_info_dialog_unparking_ok_title);
            detailsView = inflater.inflate(R.layout.parking_info_unparking_ok, null);
            TariffResponse.TariffEntry tariffEntry = null;
            // The commission footnote appears only when the config, its commission entry, and that
            // entry's quantity and text are all non-null; tariffEntry is assigned inside the
            // condition.
            boolean visibleCommission = (app.config != null && (tariffEntry = app.config.opsGslTariffs.commission) != null
                    && tariffEntry.quantity != null && tariffEntry.text != null);
            ((TextView) detailsView.findViewById(R.id.parking_info_dialog_plate)).setText(plate);
            ((TextView) detailsView.findViewById(R.id.parking_info_dialog_length)).setText(String.format(
                    getString(R.string.parking_info_dialog_length), ((time > -1) ? Integer.toString(time) : "-")));
            // Negative costs render as "-" and 0 or more go through formatEuros; for example a
            // cost of -1 gives "-".
            String costText = (cost > -1 ? DialogUtils.formatEuros(cost) : "-");
            ((TextView) detailsView.findViewById(R.id.parking_info_dialog_cost)).setText(Html.fromHtml(String.format(
                    getString(R.string.parking_info_dialog_cost), costText) + (visibleCommission ? "<sup>*</sup>" : "")));
            // End date is optional for unparking; its view is only made visible when the extra is
            // present, so otherwise the layout's default applies.
            if (date != null) {
                Date d = ApiCodec.parseDate(date);
                TextView endDateText = detailsView.findViewById(R.id.parking_info_dialog_end_date);
                endDateText.setText(Html.fromHtml(String.format(getString(R.string.parking_info_dialog_end_date),
                        DialogUtils.timeFormat.format(d), DialogUtils.shortDateFormat.format(d))));
                endDateText.setVisibility(View.VISIBLE);
            }
            if (visibleCommission) {
                TextView commissionText = detailsView.findViewById(R.id.parking_info_dialog_commission);
                commissionText.setText(Html.fromHtml("<sup>*</sup>" + app.config.opsGslTariffs.commission.text));
                commissionText.setVisibility(View.VISIBLE);
            }
        }
        DialogUtils.setDialogContentView(builder, detailsView);
        builder.setPositiveButton(R.string.alert_dialog_button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                finish();
            }
        });
        AlertDialog dialog = builder.create();
        // Outside touches do not dismiss the dialog, so it closes only through OK or a cancel such
        // as the back key. Each path calls finish, so no empty activity remains.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                finish();
            }
        });
        dialog.show();
    }

}
