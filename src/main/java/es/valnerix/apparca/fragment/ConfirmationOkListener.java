/*
 * Handles OK on the fine-cancelled dialog: it cancels the dialog, then sends the adapter's
 * activity to the main menu through DialogUtils.goToMenu instead of back to the list.
 */
package es.valnerix.apparca.fragment;

import android.content.DialogInterface;

import es.valnerix.apparca.DialogUtils;

class ConfirmationOkListener implements DialogInterface.OnClickListener {
    final FineCancelClickListener clickListener;

    ConfirmationOkListener(FineCancelClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
        DialogUtils.goToMenu(clickListener.adapter.activity);
    }

}
