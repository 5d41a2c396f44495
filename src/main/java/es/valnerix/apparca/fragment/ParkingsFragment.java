/*
 * Lists parking transactions from MyTransactionsActivity.parkingTransactions, using the same
 * entity type as fines. When there are entries, onCreateView shows the list instead of the
 * empty-state view and installs ParkingListAdapter. The adapter binds each entity to a recycled or
 * new row, then overrides the zone, cost, plate line and date layouts.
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

import es.valnerix.apparca.DialogUtils;
import es.valnerix.apparca.R;
import es.valnerix.apparca.activity.MyTransactionsActivity;

import java.util.ArrayList;

public class ParkingsFragment extends ListFragment {

    static class ParkingListAdapter extends ArrayAdapter<FineResult.FineEntity> {
        Context context;
        /**
         * Always used as the row layout; the constructor's resource argument is ignored.
         */
        static int itemLayout = R.layout.parking_list_item;

        public ParkingListAdapter(Context context, int resource, ArrayList<FineResult.FineEntity> fines) {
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
                TextView text = (TextView) rowView.findViewById(R.id.zone);
                // The zone code is turned into display text by DialogUtils.describePark.
                text.setText(DialogUtils.describePark(context, fine.zone));
                text = (TextView) rowView.findViewById(R.id.parking_cost);
                // paymentAmount must be an integer string; it goes through formatEuros with the
                // euro string appended.
                text.setText(DialogUtils.formatEuros(Integer.parseInt(fine.paymentAmount)) + context.getString(R.string.euro));
                // -1 means an unrecognised operation type. Resource ids are positive, so the plate
                // line is formatted only for codes 1, 2, 3 and 101 and is not written for other
                // codes.
                int operationMsg = -1;
                if ("1".equals(fine.operationType)) {
                    operationMsg = R.string.parking_list_item_plate_parking;
                } else if ("2".equals(fine.operationType)) {
                    operationMsg = R.string.parking_list_item_plate_extension;
                } else if ("3".equals(fine.operationType)) {
                    operationMsg = R.string.parking_list_item_plate_refund;
                } else if ("101".equals(fine.operationType)) {
                    operationMsg = R.string.parking_list_item_plate_resident_payment;
                }
                if (operationMsg > 0) {
                    text = (TextView) rowView.findViewById(R.id.plate);
                    text.setText(String.format(context.getString(operationMsg), fine.plate));
                }
                // A null parkingEndDate marks a parking still running, which shows the
                // current-date layout and the image and hides the end-date layout. A set end date
                // flips all three.
                rowView.findViewById(R.id.parking_layout_date_end).setVisibility(
                        fine.parkingEndDate != null ? View.VISIBLE : View.GONE);
                rowView.findViewById(R.id.parking_layout_date_current).setVisibility(
                        fine.parkingEndDate != null ? View.GONE : View.VISIBLE);
                rowView.findViewById(R.id.parking_image).setVisibility(fine.parkingEndDate != null ? View.GONE : View.VISIBLE);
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
            View fragmentView = inflater.inflate(R.layout.fragment_parkings, null);

            MyTransactionsActivity activity = (MyTransactionsActivity) getActivity();
            ArrayList<FineResult.FineEntity> fineTransactions = activity.parkingTransactions;

            // With no entries, the layout's own visibility of the empty-state and list views is
            // kept.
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
            // The adapter takes its context from the container rather than the activity, and wraps
            // the activity's list directly.
            ParkingListAdapter adapter = new ParkingListAdapter(container.getContext(), -1, fineTransactions);
            setListAdapter(adapter);
            return fragmentView;

        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), e.getMessage(), e);
            return null;
        }
    }

}
