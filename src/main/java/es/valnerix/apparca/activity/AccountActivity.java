/*
 * Shows the account menu. It calls DialogUtils.requireLogin before inflating the layout, then
 * binds each of six menu entries to open its activity through DialogUtils.bindNavigationClick.
 */
package es.valnerix.apparca.activity;

import android.app.Activity;
import android.os.Bundle;

import es.valnerix.apparca.DialogUtils;
import es.valnerix.apparca.R;

public class AccountActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// This runs before setContentView, so the login requirement is applied before any menu
		// view is created.
		DialogUtils.requireLogin(this);

		setContentView(R.layout.account);

		DialogUtils.bindNavigationClick(this,R.id.account_my_transactions,MyTransactionsActivity.class);

		DialogUtils.bindNavigationClick(this,R.id.account_my_data,UserUpdateActivity.class);

		DialogUtils.bindNavigationClick(this,R.id.account_reports,GenerateReportActivity.class);

		DialogUtils.bindNavigationClick(this,R.id.account_configuration,ConfigurationActivity.class);

		DialogUtils.bindNavigationClick(this,R.id.account_coupons, CouponsActivity.class);
		DialogUtils.bindNavigationClick(this,R.id.account_my_coupons, MyCouponsActivity.class);
	}
}
