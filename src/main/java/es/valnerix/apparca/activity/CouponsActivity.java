/*
 * Lists the services that can be bought with bonus points and buys one. onCreate wires the list
 * and calls loadServices, whose callback shows the points and fills the list from the services
 * array. A tap passes the matching entry to confirmPurchase, whose confirm button calls buy. A
 * successful purchase opens MyCouponsActivity and closes this screen. The services field is the
 * shared state: list rows and click positions both index it.
 */
package es.valnerix.apparca.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.sylerio.android.dialog.DialogManager;
import com.sylerio.ops.OpsClient;
import com.sylerio.ops.operation.BonusListOperation.BonusListRequest;
import com.sylerio.ops.operation.ServiceListOperation.ServiceListRequest;
import com.sylerio.ops.operation.ServiceListOperation.ServiceListResponse.ServiceListResult;
import com.sylerio.ops.operation.ServiceListOperation.ServiceListResponse.ServiceListResult.ServiceEntry;

import es.valnerix.apparca.ApplicationBase;
import es.valnerix.apparca.DialogUtils;
import es.valnerix.apparca.R;
import es.valnerix.apparca.widget.DialogTag;

/**
 * Services that can be bought with the bonus points; a bought service becomes a coupon (MyCouponsActivity).
 */
public class CouponsActivity extends AppCompatActivity {

	ApplicationBase application;
	DialogManager progressDialog;
	/**
	 * Starts empty so services.length is 0 and the rows match the array before any load succeeds.
	 */
	ServiceEntry[] services = new ServiceEntry[0];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DialogUtils.requireLogin(this);
		setContentView(R.layout.coupons);

		application = (ApplicationBase) getApplication();
		progressDialog = new DialogManager(this);
		progressDialog.setHandlerClass(DialogTag.class);

		ListView serviceList = (ListView) findViewById(R.id.coupons_list);
		// The empty view is shown while the list has no adapter or no rows.
		serviceList.setEmptyView(findViewById(R.id.coupons_empty));
		serviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions are valid indexes because the adapter rows are built from this array
				// in the same order.
				confirmPurchase(services[position]);
			}
		});

		loadServices();
	}

	void loadServices() {
		OpsClient.Callback callback = new OpsClient.Callback() {
			@Override
			public void onCancel() {
				// Cancelling the initial load leaves nothing to show, so the screen closes.
				finish();
			}

			@Override
			public void onError(Object operation, int code, String message, Throwable exception) {
				DialogUtils.showSystemError(CouponsActivity.this, R.string.alert_dialog_title_data_access_error, true);
			}

			@Override
			public void onSuccess(Object result) {
				ServiceListResult serviceResult = (ServiceListResult) result;
				((TextView) findViewById(R.id.coupons_points)).setText(getString(R.string.coupons_points,
						serviceResult.companyBns != null ? serviceResult.companyBns : getString(R.string.no_bonus_points_value)));
				// A response without a service list keeps the previous array, initially empty, so
				// an empty adapter is still set.
				if (serviceResult.serviceList != null && serviceResult.serviceList.services != null) {
					services = serviceResult.serviceList.services;
				}
				String[] texts = new String[services.length];
				for (int i = 0; i < services.length; i++) {
					// Each row reads pnrName, a colon, serviceName, then serviceDescription on a
					// second line.
					texts[i] = services[i].pnrName + ": " + services[i].serviceName + "\n" + services[i].serviceDescription;
				}
				((ListView) findViewById(R.id.coupons_list)).setAdapter(
						new ArrayAdapter<String>(CouponsActivity.this, android.R.layout.simple_list_item_1, texts));
			}
		};
		// The request names the logged-in mobile user.
		application.opsClient.startItem(progressDialog, callback, R.string.alert_dialog_msg_loading,
				new ServiceListRequest(application.opsClient.getMobileUserId()));
	}

	void confirmPurchase(final ServiceEntry service) {
		DialogUtils.showConfirmDialog(this, service.serviceName, service.serviceDescription, getString(R.string.coupons_buy),
				getString(R.string.alert_dialog_button_cancel), new DialogUtils.ResultCallback() {
					@Override
					public void onHandle(Object result) {
						// Only the confirm button buys; the cancel callback does nothing.
						buy(service);
					}
				}, new DialogUtils.ResultCallback() {
					@Override
					public void onHandle(Object result) {
					}
				});
	}

	void buy(ServiceEntry service) {
		OpsClient.Callback callback = new OpsClient.Callback() {
			@Override
			public void onCancel() {
			}

			@Override
			public void onError(Object operation, int code, String message, Throwable exception) {
				DialogUtils.showSystemError(CouponsActivity.this, R.string.alert_dialog_title_data_access_error, false);
			}

			@Override
			public void onSuccess(Object result) {
				// the bought service is shown among my coupons
				startActivity(new Intent(CouponsActivity.this, MyCouponsActivity.class));
				// Finishing means back does not return to this list with its stale points balance.
				finish();
			}
		};
		// The purchase is identified by the entry's pnrId and serviceId.
		application.opsClient.startBonusList(progressDialog, callback, R.string.alert_dialog_msg_loading,
				new BonusListRequest(application.opsClient.getMobileUserId(), service.pnrId, service.serviceId));
	}

	@Override
	protected void onPause() {
		// Pairs with resumeProgress in onResume, as in the other screens.
		progressDialog.hideProgress();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		progressDialog.resumeProgress();
	}
}
