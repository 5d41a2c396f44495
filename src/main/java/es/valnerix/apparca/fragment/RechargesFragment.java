/*
 * Lists top-ups from MyTransactionsActivity.rechargeTransactions. When there are entries,
 * onCreateView hides the empty-state view and installs RechargeListAdapter. The adapter binds each
 * entity to a row, then relabels the amount for bonus entries, trims the payment amount and maps
 * the payment method code to a text.
 */
package es.valnerix.apparca.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.sylerio.ops.operation.FineOperation2.FineOutput.FineResult;
import com.mobandme.ada.exceptions.AdaFrameworkException;

import es.valnerix.apparca.R;
import es.valnerix.apparca.activity.MyTransactionsActivity;

import java.util.ArrayList;

public class RechargesFragment extends ListFragment {

    static class RechargeListAdapter extends ArrayAdapter<FineResult.FineEntity> {
        Context context;
        /**
         * Row layout used regardless of the constructor's resource argument.
         */
        static int itemLayout = R.layout.recharge_list_item;

        public RechargeListAdapter(Context context, int resource, ArrayList<FineResult.FineEntity> fines) {
            super(context, itemLayout, fines);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            if (convertView == null) {
                rowView = View.inflate(context, itemLayout, null);
            }
            FineResult.FineEntity fine = getItem(position);

            try {

                fine.bind(rowView);

                String bonusCode = fine.bonusCode;
                // A bonusCode of "1" replaces the amount label with the bonus label; compareTo
                // returning 0 is plain string equality here.
                if (bonusCode != null && bonusCode.compareTo("1") == 0) {
                    TextView amountText = (TextView) rowView.findViewById(R.id.recharge_list_item_amount);

                    // A missing label view is skipped rather than failing.
                    if (amountText != null) {
                        amountText.setText(context.getString(R.string.recharges_bonus_list_item_label_amount));
                    }
                }
                TextView paymentTextView = (TextView) rowView.findViewById(R.id.payment_amount);
                // For example "1500" shows as "15". The string needs at least two characters,
                // since a shorter one makes substring throw StringIndexOutOfBoundsException.
                String amount = fine.paymentAmount;
                // Shows the amount without its last two digits
                paymentTextView.setText(amount.substring(0, amount.length() - 2));
                // Codes 1 to 5 pick the chip card, credit card, cash, web or phone text. Any other
                // code keeps -1, and the positive-id check then leaves the method view untouched.
                int paymentMsg = -1;
                String paymentMethod = fine.paymentMethod;
                if ("1".equals(paymentMethod)) {
                    paymentMsg = R.string.payment_method_chip_card;
                } else if ("2".equals(paymentMethod)) {
                    paymentMsg = R.string.payment_method_credit_card;
                } else if ("3".equals(paymentMethod)) {
                    paymentMsg =  R.string.payment_method_cash;
                } else if ("4".equals(paymentMethod)) {
                    paymentMsg = R.string.payment_method_web;
                } else if ("5".equals(paymentMethod)) {
                    paymentMsg = R.string.payment_method_phone;
                }
                if (paymentMsg > 0) {
                    TextView paymentMethodText = (TextView) rowView.findViewById(R.id.payment_method);
                    paymentMethodText.setText(context.getString(paymentMsg));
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
            View fragmentView = inflater.inflate(R.layout.fragment_recharges, null);

            MyTransactionsActivity activity = (MyTransactionsActivity) getActivity();
            ArrayList<FineResult.FineEntity> fineTransactions = activity.rechargeTransactions;

            // An empty list keeps the layout's default visibility for both views.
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
            // Built on the container's context and directly over the activity's list.
            RechargeListAdapter adapter = new RechargeListAdapter(container.getContext(), -1, fineTransactions);
            setListAdapter(adapter);
            return fragmentView;

        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), e.getMessage(), e);
            return null;
        }
    }
}
