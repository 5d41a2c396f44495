/*
 * Click handler shared by every cancel button in the fines list, plus the dialogs that end the
 * flow. Each click disables the tapped button, opens a progress entry and starts the two-stage
 * request chain through FineCancelCallback and RefundOperationCallback. Those callbacks finish in
 * showCancelError or showFineCancelled.
 */
package es.valnerix.apparca.fragment;

import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sylerio.ops.operation.FineOperation;

import es.valnerix.apparca.DialogUtils;
import es.valnerix.apparca.R;

class FineCancelClickListener implements View.OnClickListener {
    final FinesFragment.FineListAdapter adapter;

    FineCancelClickListener(FinesFragment.FineListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        // Disabled to block repeat taps while requests run. The callbacks re-enable it on error or
        // cancel but not on success, where the OK handler leaves for the menu.
        v.setEnabled(false);
        // The tag holds the fine number, which FineListAdapter.getView sets on each row's button.
        String fineNumber = (String) v.getTag();
        // The returned id goes to the callbacks so they can cancel this progress entry later.
        int requestId = adapter.progressDialog.startTask(R.string.alert_dialog_msg_canceling_fine, null);
        FineCancelCallback fineCancelCallback = new FineCancelCallback(this, requestId, fineNumber, v);
        FineOperation.FineRequest fineRequest = new FineOperation.FineRequest(fineNumber, null);
        adapter.app.opsClient.startList(adapter.progressDialog, fineCancelCallback, -1, fineRequest);
    }

    final void showCancelError(int code, String message , Throwable t) {
        Log.e(adapter.activity.getClass().getSimpleName(), message, t);
        int messageLine1 = R.string.alert_dialog_msg_error_system;
        int messageLine2 = R.string.alert_dialog_msg_error_try_again;
        // Error code -25 swaps the generic system error for the fine-cancel credit and top-up
        // messages; every other code gets the generic pair.
        if (code == -25) {
            messageLine1 = R.string.alert_dialog_msg_error_fine_cancel_credit;
            messageLine2 = R.string.alert_dialog_msg_error_credit_topup;
        }
        DialogUtils.showAlertStrings(adapter.activity, R.string.alert_dialog_title_error_fine_cancel,
                messageLine1, messageLine2, R.string.alert_dialog_button_ok, null);
    }

    /**
     * Shows the fine number and refundAmount followed by the euro string. Outside touches are
     * ignored, and OK goes through ConfirmationOkListener.
     */
    final void showFineCancelled(String fineNumber, String refundAmount) {
        AlertDialog.Builder builder = new AlertDialog.Builder(adapter.activity);
        builder.setTitle(R.string.alert_dialog_title_ok_fine_cancel);
        View detailsView = View.inflate(adapter.activity, R.layout.fine_cancel_ok, null);
        ((TextView) detailsView.findViewById(R.id.fine_cancel_dialog_number)).setText(
                String.format(adapter.activity.getString(R.string.fine_cancel_dialog_number), fineNumber));
        ((TextView) detailsView.findViewById(R.id.fine_cancel_dialog_amount)).setText(
                String.format(adapter.activity.getString(R.string.fine_cancel_dialog_amount), refundAmount + adapter.activity.getString(R.string.euro)));
        DialogUtils.setDialogContentView(builder, detailsView);
        builder.setPositiveButton(R.string.alert_dialog_button_ok, new ConfirmationOkListener(this));
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

}
