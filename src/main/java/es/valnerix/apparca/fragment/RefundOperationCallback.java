/*
 * Second stage of fine cancellation, started by FineCancelCallback.onSuccess with the device-info
 * request. It reads the button, request id, fine number and refundAmount from that first callback.
 * Success closes the progress entry and shows the cancelled dialog, and error mirrors the first
 * stage. Only error or cancel re-enables the button.
 */
package es.valnerix.apparca.fragment;

import com.sylerio.ops.OpsClient;

class RefundOperationCallback implements OpsClient.Callback {
    final FineCancelCallback cancelCallback;

    RefundOperationCallback(FineCancelCallback cancelCallback) {
        this.cancelCallback = cancelCallback;
    }

    @Override
    public void onError(Object operation, int errorCode, String message, Throwable t) {
        cancelCallback.view.setEnabled(true);
        cancelCallback.clickListener.adapter.progressDialog.cancelRequest(cancelCallback.requestId);
        cancelCallback.clickListener.showCancelError(errorCode, message, t);
    }

    @Override
    public void onSuccess(Object result) {
        cancelCallback.clickListener.adapter.progressDialog.cancelRequest(cancelCallback.requestId);
        cancelCallback.clickListener.showFineCancelled(cancelCallback.tag, cancelCallback.refundAmount);
    }

    @Override
    public void onCancel() {
        cancelCallback.view.setEnabled(true);
    }
}
