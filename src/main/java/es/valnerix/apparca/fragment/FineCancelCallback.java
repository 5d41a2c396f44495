/*
 * First stage of cancelling a fine, started by FineCancelClickListener with a fine request. On
 * success the integer result code is formatted with formatEuros and kept in refundAmount. A
 * device-info request then starts with a RefundOperationCallback that finishes the flow. Both
 * stages share the same progress request id, button view and fine number tag.
 */
package es.valnerix.apparca.fragment;

import android.view.View;

import com.sylerio.ops.OpsClient;
import com.sylerio.ops.operation.DeviceInfoOperation;
import com.sylerio.ops.operation.RestOperation;

import es.valnerix.apparca.DialogUtils;

class FineCancelCallback implements OpsClient.Callback {
    final FineCancelClickListener clickListener;
    final int requestId;
    final String tag;
    final View view;
    /**
     * Written in onSuccess before the second request starts, and read by RefundOperationCallback
     * when it shows the confirmation.
     */
    String refundAmount;

    FineCancelCallback(FineCancelClickListener clickListener, int requestId, String tag, View view) {
        this.clickListener = clickListener;
        this.requestId = requestId;
        this.tag = tag;
        this.view = view;
    }

    @Override
    public void onError(Object request, int errorCode, String message, Throwable t) {
        // Re-enables the cancel button disabled in onClick and closes the progress entry, so the
        // user can retry.
        view.setEnabled(true);
        clickListener.adapter.progressDialog.cancelRequest(requestId);
        clickListener.showCancelError(errorCode, message, t);
    }

    @Override
    public void onSuccess(Object result) {
        RefundOperationCallback refundOperationCallback = new RefundOperationCallback(this);
        RestOperation.IntegerResult integerResult = (RestOperation.IntegerResult) result;
        refundAmount = DialogUtils.formatEuros(integerResult.resultCode);
        DeviceInfoOperation.DeviceInfoRequest deviceInfoRequest = new DeviceInfoOperation.DeviceInfoRequest(tag, null,
                Integer.toString(integerResult.resultCode),
                clickListener.adapter.fcmRegistrationId, clickListener.adapter.userId);
        clickListener.adapter.app.opsClient.startDeviceInfo(clickListener.adapter.progressDialog, refundOperationCallback,
                -1, deviceInfoRequest);
    }

    @Override
    public void onCancel() {
        view.setEnabled(true);
    }
}
