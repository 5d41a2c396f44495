/*
 * Lists the user's fines from MyTransactionsActivity.fineTransactions and lets cancelable fines be
 * cancelled. When there are entries, onCreateView swaps the empty-state view for the list, then
 * installs FineListAdapter over the activity's own list. The adapter fills each row. Every row's
 * cancel button shares one FineCancelClickListener, which tells rows apart by the fine number in
 * the button's tag.
 */
package es.valnerix.apparca.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.sylerio.android.dialog.DialogManager;
import com.sylerio.ops.operation.FineOperation2.FineOutput.FineResult;
import com.mobandme.ada.exceptions.AdaFrameworkException;

import es.valnerix.apparca.ApplicationBase;
import es.valnerix.apparca.DialogUtils;
import es.valnerix.apparca.R;
import es.valnerix.apparca.activity.MyTransactionsActivity;

import java.util.ArrayList;

public class FinesFragment extends ListFragment {
    /**
     * Captures the host's progress dialog, user id, FCM registration id and fine notice text once
     * at construction, for the rows and the cancel callbacks to use.
     */
    static class FineListAdapter extends ArrayAdapter<FineResult.FineEntity> {
        static int itemLayout = R.layout.fine_list_item;
        Activity activity;
        ApplicationBase app;
        DialogManager progressDialog;
        String userId;
        String fcmRegistrationId;
        String fineCostText;
        /**
         * One instance serves all rows. It is created during field initialisation, before the
         * constructor body sets activity and app, so it may only read them at click time.
         */
        View.OnClickListener cancelClickListener = new FineCancelClickListener(this);

        public FineListAdapter(MyTransactionsActivity activity, int resource, ArrayList<FineResult.FineEntity> fines) {
            // The resource argument is ignored; itemLayout is always used.
            super(activity, itemLayout, fines);
            this.activity = activity;
            progressDialog = activity.progressDialog;
            app = (ApplicationBase) activity.getApplication();
            userId = app.opsClient.getMobileUserId();
            fcmRegistrationId = app.getFCMRegistrationId();
            fineCostText = app.config != null ? app.config.opsGslTariffs.fineNotice : null;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            if (convertView == null) {
                rowView = View.inflate(activity, itemLayout, null);
            }
            FineResult.FineEntity fine = getItem(position);
            try {
                fine.bind(rowView);
                // A fineState of "1" marks the fine cancelable; that drives the badge, the cancel
                // button and the notice text.
                boolean cancelable = "1".equals(fine.fineState);
                View view = rowView.findViewById(R.id.fine_payment_date_row);
                String date = fine.finePaymentDate;
                view.setVisibility((date != null && date.trim().length() > 0 ? View.VISIBLE : View.GONE));
                view = rowView.findViewById(R.id.fine_list_item_cancelable);
                // The badge uses INVISIBLE so it keeps its space in the row, whereas the button
                // uses GONE and collapses.
                view.setVisibility(cancelable ? View.VISIBLE : View.INVISIBLE);
                view = rowView.findViewById(R.id.fine_list_item_button_cancel);
                view.setVisibility(cancelable ? View.VISIBLE : View.GONE);
                view.setTag(fine.fineNumber);
                view.setOnClickListener(cancelClickListener);
                view = rowView.findViewById(R.id.fine_cancel_amount_row);
                String amount = fine.paymentAmount;
                // A blank or missing amount hides the row. Otherwise the string is parsed as an
                // integer for formatEuros and the euro string is appended.
                if (amount != null && amount.trim().length() > 0) {
                    view.setVisibility(View.VISIBLE);
                    TextView amountText = (TextView) rowView.findViewById(R.id.fine_cancel_amount);
                    amountText.setText(DialogUtils.formatEuros(Integer.parseInt(fine.paymentAmount)) + activity.getString(R.string.euro));
                } else {
                    view.setVisibility(View.GONE);
                }
                TextView costText = rowView.findViewById(R.id.fine_cost);
                if (cancelable && fineCostText != null) {
                    costText.setText(fineCostText);
                    costText.setVisibility(View.VISIBLE);
                } else {
                    costText.setVisibility(View.GONE);
                }
            } catch (AdaFrameworkException ex) {
                Log.e(getClass().getSimpleName(), ex.getMessage(), ex);
            }
            return rowView;
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            if (getActivity() == null) {
                return null;
            }
            View fragmentView = inflater.inflate(R.layout.fragment_fines, null);

            MyTransactionsActivity activity = (MyTransactionsActivity) getActivity();
            ArrayList<FineResult.FineEntity> fineTransactions = activity.fineTransactions;

            // With no entries, the empty-state and list views keep their layout visibility.
            if (fineTransactions.size() > 0) {
                View view = fragmentView.findViewById(R.id.list_no_results);
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                view = fragmentView.findViewById(android.R.id.list);
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
            }
            ListAdapter adapter = new FineListAdapter((MyTransactionsActivity) getActivity(), -1, fineTransactions);
            setListAdapter(adapter);
            return fragmentView;

        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), e.getMessage(), e);
            return null;
        }
    }

}
