/*
 * Shows the signed-in user's transaction history in three swipeable tabs: parkings, recharges and
 * fines. onCreate asks the application's ops client for history, and only when the callback
 * succeeds does it sort the returned entities into three public lists, inflate the layout and
 * attach the pager and tab strip. An optional launch extra picks the starting tab. Cancelling the
 * load closes the screen, while errors are logged and reported in a dialog. The loading dialog is
 * hidden on pause and brought back on resume.
 */
package es.valnerix.apparca.activity;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.sylerio.android.dialog.DialogManager;
import com.sylerio.ops.OpsClient.Callback;
import com.sylerio.ops.operation.FineOperation2;
import com.sylerio.ops.operation.FineOperation2.FineOutput;
import com.sylerio.ops.operation.FineOperation2.FineOutput.FineResult.FineEntity;
import com.sylerio.ops.operation.FineOperation2.FineRequest;

import es.valnerix.apparca.ApplicationBase;
import es.valnerix.apparca.DialogUtils;
import es.valnerix.apparca.R;
import es.valnerix.apparca.fragment.FinesFragment;
import es.valnerix.apparca.fragment.ParkingsFragment;
import es.valnerix.apparca.fragment.RechargesFragment;
import es.valnerix.apparca.widget.DialogTag;
import es.valnerix.apparca.widget.SlidingTabLayout;

import java.util.ArrayList;

public class MyTransactionsActivity extends FragmentActivity {

	ViewPager pager;
	FragmentPagerAdapter pagerAdapter;
	SlidingTabLayout tabLayout;
	public DialogManager progressDialog;
	/**
	 * These lists are rebuilt on each successful load, before the pager and its fragments are
	 * created, so they are already set whenever the adapter exists.
	 */
	public ArrayList<FineEntity> parkingTransactions;
	public ArrayList<FineEntity> rechargeTransactions;
	public ArrayList<FineEntity> fineTransactions;

	/**
	 * Maps the fixed positions 0 to 2 to parkings, recharges and fines; getCount, getItem and
	 * getPageTitle must be changed together when a tab is added.
	 */
	private class TransactionsPagerAdapter extends FragmentPagerAdapter {

		Context context;
		ParkingsFragment parkingsFragment;
		RechargesFragment rechargesFragment;
		FinesFragment finesFragment;

		public TransactionsPagerAdapter(FragmentManager fm, Context context) {
			super(fm);
			this.context = context;
		}

		@Override
		public int getCount() {
			return 3;
		}

		@Override
		public Fragment getItem(int position) {
			switch(position) {
				case 0:
					// Each fragment is created on first request and the same instance is returned
					// on later calls for that position.
					if(parkingsFragment == null) {
						parkingsFragment = new ParkingsFragment();
					}
					return parkingsFragment;
				case 1:
					if(rechargesFragment == null) {
						rechargesFragment = new RechargesFragment();
					}
					return rechargesFragment;
				case 2:
					if(finesFragment == null) {
						finesFragment = new FinesFragment();
					}
					return finesFragment;
				default:
					return null;
			}
		}

		@Override
		public String getPageTitle(int position) {
			switch(position) {
				case 0:
					return context.getString(R.string.fragment_title_my_transactions_parkings);
				case 1:
					return context.getString(R.string.fragment_title_my_transactions_recharges);
				case 2:
					return context.getString(R.string.fragment_title_my_transactions_fines);
				default:
					return null;
			}
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DialogUtils.requireLogin(this);

		Bundle extras = getIntent().getExtras();
		// Index of the tab to open, or -1 when there are no extras or the key is absent.
		final int currentItem = (extras != null) ? extras.getInt("extra_open_fragment", -1) : -1;
		progressDialog = new DialogManager(this);
		progressDialog.setHandlerClass(DialogTag.class);

		Callback callback = new Callback() {

			@Override
			public void onSuccess(Object result) {

				FineEntity[] list = null;
				// A null result or a missing list leaves list null, so all three lists end up
				// empty and the tabs still load.
				if((result != null) && (((FineOutput.FineResult) result).list != null)) {
					list = ((FineOutput.FineResult) result).list.items;
				}

				// Separamos los tickets en aparcamientos, recargas y multas.
				parkingTransactions = new ArrayList<FineEntity>();
				rechargeTransactions = new ArrayList<FineEntity>();
				fineTransactions = new ArrayList<FineEntity>();
				if(list != null) {
					for(FineEntity value : list) {
						// Worked case: operationType "101" goes to parkings, "5" to recharges and
						// "104" to fines; any other code, including null, matches no branch and is
						// dropped.
						if("1".equals(value.operationType) || "2".equals(value.operationType) || "3".equals(value.operationType)
								|| "101".equals(value.operationType)) {
							parkingTransactions.add(value);
						} else if("5".equals(value.operationType)) {
							rechargeTransactions.add(value);
						} else if("4".equals(value.operationType) || "104".equals(value.operationType)) {
							fineTransactions.add(value);
						}
					}
				}

				// The layout is only inflated here, so the screen has no content until the history
				// arrives.
				setContentView(R.layout.my_transactions);

				// Montamos el viewpager y le añadimos el adaptador
				pagerAdapter = new TransactionsPagerAdapter(getSupportFragmentManager(), MyTransactionsActivity.this);
				pager = (ViewPager) findViewById(R.id.pager);
				pager.setAdapter(pagerAdapter);

				// Asociamos el viewpager al indicador de iconos
				tabLayout = (SlidingTabLayout) findViewById(R.id.tabs);
				tabLayout.setDistributeEvenly(true);
				tabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {

					@Override
					public int getIndicatorColor(int position) {
						return ContextCompat.getColor(MyTransactionsActivity.this, R.color.colorAccent);
					}
				});
				tabLayout.setViewPager(pager);

				// Position 0 is already the pager's default and -1 means no tab was asked for, so
				// only positive indexes are applied; for example, 2 opens the fines tab.
				if(currentItem > 0) {
					pager.setCurrentItem(currentItem);
				}
			}

			@Override
			public void onCancel() {
				// A cancelled load leaves nothing to show, so the activity closes.
				finish();
			}

			@Override
			public void onError(Object request, int error, String message, Throwable ex) {
				Log.e(MyTransactionsActivity.this.getClass().getSimpleName(), message, ex);
				DialogUtils.showSystemError(MyTransactionsActivity.this, R.string.alert_dialog_title_data_access_error, true);
			}
		};

		String mobileUserId = ((ApplicationBase) getApplication()).opsClient.getMobileUserId();
		// The history window, in days, comes from a resource integer.
		int historyDays = getResources().getInteger(R.integer.config_history_days);
		// These are the same seven codes that the success callback sorts into the three tabs.
		String[] operationTypes = {"1", "2", "3", "101", "4", "104", "5"};
		FineRequest request = new FineOperation2.FineRequest(mobileUserId, historyDays, operationTypes);
		((ApplicationBase) getApplication()).opsClient.startHistory(progressDialog, callback, R.string.alert_dialog_msg_loading, request);
	}

	@Override
	protected void onPause() {
		// Hides the loading dialog while the activity is paused; onResume brings it back through
		// resumeProgress.
		if(progressDialog != null) {
			progressDialog.hideProgress();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(progressDialog != null) {
			progressDialog.resumeProgress();
		}
	}

}
