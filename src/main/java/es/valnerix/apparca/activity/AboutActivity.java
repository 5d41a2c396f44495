/*
 * Builds the about screen. onCreate inflates the layout, turns three HTML string resources into
 * clickable links, and wires click listeners for sharing, mailing, rating and two informational
 * dialogs. The share, post and rate actions first try a targeted app intent and fall back to a web
 * URL when no activity handles it. All of them are built around one store URL derived from the
 * package name. The legend and licenses dialogs are built on demand by private helpers that hand
 * their content view to DialogUtils and turn off dismissal by tapping outside. A tap counter on
 * one link shows the version code after every tenth tap.
 */
package es.valnerix.apparca.activity;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import es.valnerix.apparca.DialogUtils;
import es.valnerix.apparca.R;
import geo.util.GeoUtils;

/**
 * Activity with information about the application, sharing options,
 * the map legend and the licenses of the libraries used.
 */
public class AboutActivity extends AppCompatActivity {

	//When the user clicks this many times on the SyleRio link we'll
	// show version info
	int clickGoal = 10;
	/**
	 * Counts taps on the SyleRio link and resets to zero when it reaches clickGoal, so the version
	 * toast appears on taps 10, 20, 30 and so on.
	 */
	int clickCount = 0;

	/**
	 * Shows the legend layout in a dialog; unlike the licenses dialog, its content needs no rows
	 * added at runtime.
	 */
	private void showLegendDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.legend);
		View contentView = View.inflate(this,R.layout.legend,null);
		DialogUtils.setDialogContentView(builder,contentView);
		Dialog dialog = builder.create();

		// With this off, a tap outside the dialog does not close it, so it has to be dismissed
		// some other way.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		return;
	}

	/**
	 * Builds the licenses dialog from a fixed HTML notice plus one row per numbered license
	 * resource, then shows it.
	 */
	private void showLicensesDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.licenses);

		LayoutInflater inflater = LayoutInflater.from(this);
		View contentView = inflater.inflate(R.layout.licenses,null);

		// Adding rows...
		ViewGroup licensesLayout = (ViewGroup) contentView.findViewById(R.id.licenses_layout);
		TextView licensesMapQuestText = (TextView) contentView.findViewById(R.id.licenses_mapquest_text);
		// Html.fromHtml turns the resource's markup into styled text, and LinkMovementMethod makes
		// the links in it respond to taps.
		licensesMapQuestText.setText(Html.fromHtml(getString(R.string.licenses_mapquest_text)));
		licensesMapQuestText.setMovementMethod(LinkMovementMethod.getInstance());

		// License items are read until the first missing title resource
		int licenseNum = 0;
		// Resources are looked up by name, so entries must be numbered from 0 without gaps: with
		// titles _0, _1 and _3 defined, only two rows appear, because the lookup of _2 returns
		// null and ends the loop.
		while (true) {
			String strItemTitleId = "licenses_item_title_" + licenseNum;
			String item_title = GeoUtils.getStringResource(this,strItemTitleId);
			if (item_title == null) {
				break;
			}

			String strItemAuthorId = "licenses_item_author_" + licenseNum;
			String item_author = GeoUtils.getStringResource(this,strItemAuthorId);

			String strItemLicenseId = "licenses_item_license_" + licenseNum;
			String item_license = GeoUtils.getStringResource(this,strItemLicenseId);

			// Add row...
			View itemView = inflater.inflate(R.layout.license_item,licensesLayout,false);

			((TextView) itemView.findViewById(R.id.license_item_title)).setText(item_title);
			((TextView) itemView.findViewById(R.id.license_item_author)).setText(item_author);

			TextView licenseItemLicense = (TextView) itemView.findViewById(R.id.license_item_license);
			licenseItemLicense.setText(Html.fromHtml(item_license));
			licenseItemLicense.setMovementMethod(LinkMovementMethod.getInstance());

			licensesLayout.addView(itemView);

			licenseNum++;
		}

		// The view is handed over only after the loop, so the dialog receives the fully populated
		// list.
		DialogUtils.setDialogContentView(builder,contentView);
		Dialog dialog = builder.create();

		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		return;
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		TextView aytoLink = (TextView) findViewById(R.id.about_link_ayto);
		aytoLink.setText(GeoUtils.htmlToSpannable(getString(R.string.about_link_ayto)));
		aytoLink.setMovementMethod(LinkMovementMethod.getInstance());

		TextView zmLink = (TextView) findViewById(R.id.about_link_zm);
		zmLink.setText(GeoUtils.htmlToSpannable(getString(R.string.about_link_zm)));
		zmLink.setMovementMethod(LinkMovementMethod.getInstance());

		TextView syleRioLink = (TextView) findViewById(R.id.about_link_sylerio);
		syleRioLink.setText(GeoUtils.htmlToSpannable(getString(R.string.about_link_sylerio)));
		syleRioLink.setMovementMethod(LinkMovementMethod.getInstance());
		syleRioLink.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				AboutActivity self = AboutActivity.this;
				// Because of the pre-increment, the first tap makes the count 1; the tenth tap
				// matches the goal and resets the count before the package info is read.
				if (++clickCount==clickGoal){
					clickCount = 0;
					// Show current version info...
					try {
						PackageManager pm = self.getPackageManager();
						// The lookup is for this app's own package; if it throws, the error is
						// only printed and no toast appears.
						PackageInfo pinfo = pm.getPackageInfo(self.getPackageName(),0);
						int versionCode = pinfo.versionCode;
						Toast.makeText(self,"versionCode = "+versionCode,Toast.LENGTH_LONG).show();
					}catch (PackageManager.NameNotFoundException e){
						e.printStackTrace();
					}
				}
			}
		});

		// Built once and captured by the listeners below; it uses the running package name, so the
		// link follows the application id.
		final String playStoreUrl = "https://play.google.com/store/apps/details?id="+this.getPackageName();
		View share = this.findViewById(R.id.about_facebook);
		share.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				try {
					Intent intent = new Intent(Intent.ACTION_SEND);
					// Restricting the send intent to one package makes startActivity throw
					// ActivityNotFoundException when that app is absent, which leads to the web
					// fallback.
					intent.setPackage("com.facebook.katana");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					intent.putExtra(Intent.EXTRA_TEXT, playStoreUrl);
					intent.putExtra(Intent.EXTRA_TITLE, AboutActivity.this.getString(R.string.app_name));
					intent.setType("text/plain");

					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// The store URL is percent-encoded so that its own ? and = stay inside the u
					// parameter.
					String u = "https://www.facebook.com/sharer.php?u="+ Uri.encode(playStoreUrl);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(u));
					startActivity(intent);
				}
			}
		});

		View twitter = this.findViewById(R.id.about_twitter);
		twitter.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				String shared_text = getString(R.string.about_twitter_message);
				// The message resource is a format string, and its specifier receives the store
				// URL.
				shared_text = String.format(shared_text,playStoreUrl);
				try {
					Intent intent = new Intent(Intent.ACTION_SEND);
					// An explicit component is targeted; if that activity is not installed, the
					// catch opens a web share page with the same text encoded as a query
					// parameter.
					intent.setClassName("com.twitter.android", "com.twitter.android.PostActivity");
					intent.addCategory(Intent.CATEGORY_LAUNCHER);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					intent.putExtra(Intent.EXTRA_TEXT, shared_text);
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					String u = "https://twitter.com/share?text="+Uri.encode(shared_text);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(u));
					startActivity(intent);
				}
			}
		});

		View email = this.findViewById(R.id.about_email);
		email.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				String body = getString(R.string.about_email_body);
				body = String.format(body,playStoreUrl);
				String subject = getString(R.string.about_email_subject);
				subject = String.format(subject,getString(R.string.app_name));

				final Intent emailIntent = new Intent(Intent.ACTION_SEND);
				// The message/rfc822 type limits the chooser to apps that handle mail messages.
				emailIntent.setType("message/rfc822");
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
				emailIntent.putExtra(Intent.EXTRA_TEXT, body);
				// Wrapping the intent in a chooser makes the user pick a mail app each time rather
				// than using a saved default.
				startActivity(Intent.createChooser(emailIntent,getString(R.string.about_email_appchooser)));
			}
		});

		View rate = this.findViewById(R.id.about_rate);
		rate.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// The market scheme opens a store app directly. Without one, the https store
					// page is tried, and if that also fails, a toast reports that no store was
					// found.
					intent.setData(Uri.parse("market://details?id="+AboutActivity.this.getPackageName()));

					startActivity(intent);
				}catch (ActivityNotFoundException e){
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(playStoreUrl));

						startActivity(intent);
					}catch (Exception e2){
						e2.printStackTrace();
						DialogUtils.showToast(AboutActivity.this,R.string.app_rate_market_not_found_error,Toast.LENGTH_LONG);
					}
				}
			}
		});

		View legend = this.findViewById(R.id.about_legend);
		legend.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				AboutActivity.this.showLegendDialog();
			}
		});

		View licenses = this.findViewById(R.id.about_licenses);
		licenses.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				AboutActivity.this.showLicensesDialog();
			}
		});
	}
}
