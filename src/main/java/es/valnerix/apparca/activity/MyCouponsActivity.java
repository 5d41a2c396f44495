/*
 * Shows the signed-in user's bonus points and coupons as a list of cards. onCreate fills the
 * shared fields and calls loadCoupons, which sends a BonusRequest through the application's
 * client. On success, showCoupons sorts the returned coupons newest first and inflates one card
 * each, with optional logo, texts, dates and barcode. Tapping a barcode opens showBarcodeDialog,
 * which redraws the code at screen size, rotated when it is wider than tall. onPause and onResume
 * hide and resume the shared progress dialog around the pending request.
 */
package es.valnerix.apparca.activity;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.sylerio.android.dialog.DialogManager;
import com.sylerio.ops.OpsClient.Callback;
import com.sylerio.ops.operation.BonusOperation.BonusResponse.BonusResult;
import com.sylerio.ops.operation.BonusOperation.BonusRequest;
import com.sylerio.ops.util.ApiCodec;
import com.google.zxing.BarcodeFormat;
import com.nostra13.universalimageloader.core.ImageLoader;

import es.valnerix.apparca.ApplicationBase;
import es.valnerix.apparca.BarcodeGenerator;
import es.valnerix.apparca.DialogUtils;
import es.valnerix.apparca.R;
import es.valnerix.apparca.widget.DialogTag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class MyCouponsActivity extends AppCompatActivity {

	/**
	 * Read from the client in onCreate and sent as the only argument of the BonusRequest, so it
	 * must be set before loadCoupons runs.
	 */
	String mobileUserId;
	ApplicationBase application;
	/**
	 * Handed to the request so the loading message shows while it runs; the lifecycle methods hide
	 * and resume it.
	 */
	DialogManager progressDialog;
	/**
	 * Receives either the bonusCode from a successful response or the placeholder string on
	 * failure; null-checked before each use.
	 */
	TextView availablePointsView;
	/**
	 * Kept so showBarcodeDialog can tell whether a dialog is already showing and avoid opening a
	 * second one.
	 */
	private Dialog barcodeDialog;

	/**
	 * Builds one card per coupon and appends it to the cards layout; does nothing if the layout,
	 * the result or its bonus array is null.
	 */
	private void showCoupons(BonusResult result) {

		// Get layout
		final ViewGroup layout = (ViewGroup) findViewById(R.id.my_coupons_cards_layout);
		// The bonus array is copied into an ArrayList so it can be sorted without touching the
		// response object.
		if((layout != null) && (result != null) && (result.bonusList != null) && (result.bonusList.bonuses != null)) {

			// Sort list by date (descending order). Note that a bonus without a parsable date is considered to have date Jan 1 1970
			ArrayList<BonusResult.Bonus> bonusList = new ArrayList<BonusResult.Bonus>(Arrays.asList(result.bonusList.bonuses));
			try {
				Collections.sort(bonusList, new Comparator<BonusResult.Bonus>() {

					// Compares b's time with a's, the reverse of the natural order, so newer
					// coupons come first. For example, with a at 2 ms and b at 5 ms,
					// 5.compareTo(2) returns 1, placing a after b.
					public int compare(BonusResult.Bonus a, BonusResult.Bonus b) {
						Long aDate = 0L;
						Date aParsedDate;
						String aBonusTime = a.bonusTime;
						// A null or unparsable time leaves the value at 0, so such coupons sort
						// after every dated one.
						if((aBonusTime != null) && ((aParsedDate = ApiCodec.parseDate(aBonusTime)) != null)) {
							aDate = aParsedDate.getTime();
						}
						Long bDate = 0L;
						String bBonusTime = b.bonusTime;
						if(bBonusTime != null) {
							Date bParsedDate = ApiCodec.parseDate(bBonusTime);
							if(bParsedDate != null) {
								bDate = bParsedDate.getTime();
							}
						}
						int compareDate = bDate.compareTo(aDate);
						return compareDate;
					}
				});
			} catch(Exception e) {
				// If sorting throws, the list keeps the response order and the cards are still
				// built.
				e.printStackTrace();
			}

			// Upper bound for the inline barcode's width, applied after the screen-based width is
			// worked out below.
			final int barcodeMaxSize = (int) getResources().getDimension(R.dimen.barcode_max_dimension);
			int addedCoupons = 0;
			if(!bonusList.isEmpty()) {

				// Recorremos la respuesta añadiendo los cupones a la lista desplegable.
				for(final BonusResult.Bonus coupon : bonusList) {
					// Any exception while building one card is caught below, so that coupon is
					// logged and skipped while the remaining coupons are still added.
					try {

						// -----------------
						// Cabecera
						// -----------------
						View card = View.inflate(this, R.layout.coupon_card, null);
						View cardContainer = card.findViewById(R.id.coupon_card_container);

						// Icono
						String serviceIcon = coupon.serviceIcon;
						DisplayMetrics metrics = getResources().getDisplayMetrics();
						// Dimension values are already in pixels; dividing by density gives a
						// smaller number that is then subtracted as a margin.
						int usualMargen = (int) (getResources().getDimension(R.dimen.coupons_cards_layout_margin_side) / metrics.density);
						Integer[] screenSize = DialogUtils.getScreenSize(this);
						int iconMax = (int) (getResources().getDimension(R.dimen.landscape_max_height) / metrics.density);
						if(screenSize[0] != null) {
							// When the screen width is known, the logo is capped at a third of it
							// after the margin. For example, a width of 1080 and a margin of 16
							// give (1080 - 16) / 3 = 354.
							iconMax = (screenSize[0] - usualMargen) / 3;
						}
						// The logo container is only made visible when an icon URL exists; the
						// image itself loads asynchronously through the shared ImageLoader.
						if((serviceIcon != null) && !serviceIcon.isEmpty()) {
							ImageView coupon_card_logo = (ImageView) cardContainer.findViewById(R.id.coupon_card_logo);
							coupon_card_logo.setMaxHeight(iconMax);
							ImageLoader.getInstance().displayImage(serviceIcon, coupon_card_logo);
							View coupon_card_logo_container = cardContainer.findViewById(R.id.coupon_card_logo_container);
							if(coupon_card_logo_container != null) {
								coupon_card_logo_container.setVisibility(View.VISIBLE);
							}
						}

						// Nombre de comercio asociado al cupón
						String partnerName = coupon.partnerName;
						// Empty or null texts hide their view instead of leaving a blank line in
						// the card.
						if((partnerName != null) && !partnerName.isEmpty()) {
							TextView coupon_card_partner_name = (TextView) cardContainer.findViewById(R.id.coupon_card_partner_name);
							coupon_card_partner_name.setText(partnerName);
						} else {
							View coupon_card_partner_name = cardContainer.findViewById(R.id.coupon_card_partner_name);
							coupon_card_partner_name.setVisibility(View.GONE);
						}

						// Nombre del cupón
						String serviceName = coupon.serviceName;
						if((serviceName != null) && !serviceName.isEmpty()) {
							TextView coupon_card_service_name = (TextView) cardContainer.findViewById(R.id.coupon_card_service_name);
							coupon_card_service_name.setText(serviceName);
						} else {
							View coupon_card_service_name = cardContainer.findViewById(R.id.coupon_card_service_name);
							coupon_card_service_name.setVisibility(View.GONE);
						}

						// Descripción del cupón
						String serviceDescription = coupon.serviceDescription;
						if((serviceDescription != null) && !serviceDescription.isEmpty()) {
							TextView coupon_card_service_description = (TextView) cardContainer.findViewById(R.id.coupon_card_service_description);
							coupon_card_service_description.setText(serviceDescription);
						} else {
							View coupon_card_service_description = cardContainer.findViewById(R.id.coupon_card_service_description);
							coupon_card_service_description.setVisibility(View.GONE);
						}

						// Teléfono del comercio
						String partnerTelephone = coupon.partnerTelephone;
						if((partnerTelephone != null) && !partnerTelephone.isEmpty()) {
							View coupon_card_partner_telephone_container = cardContainer.findViewById(R.id.coupon_card_partner_telephone_container);
							coupon_card_partner_telephone_container.setVisibility(View.VISIBLE);
							TextView coupons_partner_telephone_value = (TextView) cardContainer.findViewById(R.id.coupon_card_partner_telephone_value);
							// The leading space separates the number from the label that precedes
							// it in the layout.
							coupons_partner_telephone_value.setText(" " + partnerTelephone);
						}

						// Link de la información del cupón
						String partnerLink = coupon.partnerLink;
						if((partnerLink != null) && !partnerLink.isEmpty()) {
							View coupon_card_partner_more_info_container = cardContainer.findViewById(R.id.coupon_card_partner_more_info_container);
							coupon_card_partner_more_info_container.setVisibility(View.VISIBLE);
							// The link is inserted into the coupons_more_info format string before
							// being set as link text.
							DialogUtils.setLinkText(this, coupon_card_partner_more_info_container, R.id.coupon_card_more_info_name, String
									.format(getString(R.string.coupons_more_info), partnerLink));
						}

						// -----------------
						// Cuerpo
						// -----------------

						// Fechas de expedición, aplicación y de caducidad
						String bonusTime = coupon.bonusTime;
						String expireTime = coupon.expireTime;
						String consumptionTime = coupon.consumptionTime;
						// A coupon counts as consumed only when this field equals "1". Consumed
						// coupons show a redemption date instead of an expiry date and never show
						// a barcode.
						boolean consumed = coupon.consumption.equals("1");
						// The date section is shown only if at least one of the dates it can
						// display is present.
						if((((bonusTime != null) && !bonusTime.isEmpty()) || ((expireTime != null) && !expireTime.isEmpty()) || (consumed && (consumptionTime != null) && !consumptionTime
								.isEmpty()))) {

							View coupon_card_date_section = cardContainer.findViewById(R.id.coupon_card_date_section);
							if(coupon_card_date_section != null) {
								coupon_card_date_section.setVisibility(View.VISIBLE);

								// Fecha de expedición
								if((bonusTime != null) && !bonusTime.isEmpty()) {
									View coupon_card_issue_date_container = cardContainer.findViewById(R.id.coupon_card_issue_date_container);
									String issueLabel = getResources().getString(R.string.my_coupons_issue_date);
									if(coupon_card_issue_date_container != null) {
										coupon_card_issue_date_container.setVisibility(View.VISIBLE);
										View coupon_card_issue_date_name = cardContainer.findViewById(R.id.coupon_card_issue_date_name);
										if(coupon_card_issue_date_name != null) {
											Date date = ApiCodec.parseDate(bonusTime);
											if(date != null) {
												// The issue line is built as the label, then the
												// time, then the date, using the shared formats; an
												// unparsable issue time leaves the text unset.
												String value = issueLabel + " " + DialogUtils.timeFormat.format(date) + " " + DialogUtils.dateFormat.format(date);
												((TextView) coupon_card_issue_date_name).setText(value);
											}
										}
									}
								}

								// Sección lateral del cupón
								// Si está consumido, mostramos la fecha de utilización.
								if(consumed && (consumptionTime != null) && !consumptionTime.isEmpty()) {
									View coupon_card_redemption_date_container = cardContainer.findViewById(R.id.coupon_card_redemption_date_container);
									if(coupon_card_redemption_date_container != null) {
										coupon_card_redemption_date_container.setVisibility(View.VISIBLE);
										String redemptionLabel = getResources().getString(R.string.my_coupons_redemption_date);
										View coupon_card_redemption_date_name = cardContainer.findViewById(R.id.coupon_card_redemption_date_name);
										if(coupon_card_redemption_date_name != null) {
											Date date = ApiCodec.parseDate(consumptionTime);
											String value = redemptionLabel + " " + DialogUtils.timeFormat.format(date) + " " + DialogUtils
													.dateFormat.format(date);
											((TextView) coupon_card_redemption_date_name).setText(value);
										}
									}
								} else
								// Si no, mostramos la fecha de caducidad.
								if((expireTime != null) && !expireTime.isEmpty()) {
									String expirationLabel = getResources().getString(R.string.my_coupons_expiration_date);
									View coupon_card_expiration_date_container = cardContainer.findViewById(R.id.coupon_card_expiration_date_container);
									if(coupon_card_expiration_date_container != null) {
										coupon_card_expiration_date_container.setVisibility(View.VISIBLE);
										View coupon_card_expiration_date_name = cardContainer.findViewById(R.id.coupon_card_expiration_date_name);
										if(coupon_card_expiration_date_name != null) {
											Date date = ApiCodec.parseDate(expireTime);
											String value = expirationLabel + " " + DialogUtils.timeFormat.format(date) + " " + DialogUtils.dateFormat
													.format(date);
											((TextView) coupon_card_expiration_date_name).setText(value);
										}
									}
								}
							}
						}

						// -----------------
						// Pie
						// -----------------

						// Código de barras
						String barcode = coupon.code;
						// Only unconsumed coupons with a non-empty code and service type "1" get a
						// barcode; every other case falls to the else branch.
						if(!consumed && (barcode != null) && !barcode.isEmpty() && ((coupon.serviceType != null) && coupon.serviceType.equals("1"))) {
							Integer barcodeType = -1;
							String couponBarcodeType = coupon.codeType;
							if(couponBarcodeType != null) {
								// The code type is used as an ordinal into BarcodeFormat.values().
								// A null type leaves -1, which gives no format and no barcode. A
								// value that is not a number or is out of range throws and drops
								// the card.
								barcodeType = Integer.parseInt(couponBarcodeType);
							}
							BarcodeFormat barcodeFormat = (barcodeType >= 0) ? BarcodeFormat.values()[barcodeType] : null;
							if((barcode.trim().length() > 0) && (barcodeFormat != null)) {
								ImageView button_code = (ImageView) cardContainer.findViewById(R.id.my_coupons_button_code);
								final BarcodeFormat barcodeFormatFinal = barcodeFormat;
								button_code.setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {
										// The small code button and the barcode image (below) both
										// open the same full-screen dialog.
										showBarcodeDialog(barcode, barcodeFormatFinal);
									}
								});
								ImageView barcodeImage = (ImageView) cardContainer.findViewById(R.id.my_coupons_barcode);

								Integer[] screenSizeBarcode = DialogUtils.getScreenSize(this);
								// The inline barcode is only sized and shown when a positive
								// screen width is known.
								if(screenSizeBarcode[0] > 0) {

									// Obtenemos las dimensiones de la pantalla y la máxima permitida para el cupón.
									ViewGroup couponLayout = (ViewGroup) cardContainer.findViewById(R.id.my_coupons_barcode_layout);
									LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) couponLayout.getLayoutParams();
									RelativeLayout.LayoutParams qrParams = (RelativeLayout.LayoutParams) button_code.getLayoutParams();
									// Assumes the cards layout sits inside a RelativeLayout; a
									// different parent makes this cast throw and skips the card.
									RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) layout.getLayoutParams();
									// Reserves room for the margins of the barcode layout and of
									// the cards layout, plus the code button and its margins
									// counted twice, once per side.
									int paddingLeft = params.leftMargin + params.rightMargin + lParams.leftMargin + lParams.rightMargin + ((qrParams
											.width + qrParams.leftMargin + qrParams.rightMargin) * 2);
									int maxWidth = screenSizeBarcode[0] - paddingLeft;
									// For example, a 1080 screen minus 280 of padding gives 800,
									// which a maximum of 600 clamps to 600.
									int barcodeWidth = maxWidth > barcodeMaxSize ? barcodeMaxSize : maxWidth;
									// A square size is requested; the view's height is then
									// matched to the height of the bitmap actually returned.
									Bitmap barcodeBitmap = BarcodeGenerator.getBarcode(barcode, barcodeFormat, barcodeWidth, barcodeWidth);
									if(barcodeBitmap != null) {
										int height = barcodeBitmap.getHeight();
										ViewGroup.LayoutParams barcodeParams = barcodeImage.getLayoutParams();
										barcodeParams.height = height;
										barcodeImage.requestLayout();
										barcodeImage.setImageBitmap(barcodeBitmap);

										final BarcodeFormat barcodeFormatForDialog = barcodeFormat; // final for anonymous inner class
										barcodeImage.setOnClickListener(new View.OnClickListener() {
											public void onClick(View v) {
												showBarcodeDialog(barcode, barcodeFormatForDialog);
											}
										});
									}
									// The barcode layout and button row are shown even when no
									// bitmap was produced.
									couponLayout.setVisibility(View.VISIBLE);
									View barcodeButonLayout = cardContainer.findViewById(R.id.my_coupons_barcode_button_layout);
									if(barcodeButonLayout != null) {
										barcodeButonLayout.setVisibility(View.VISIBLE);
									}
								}
							}
						} else {
							// Check email
							if(!consumed) {
								String serviceType = coupon.serviceType;
								// Unconsumed coupons with service type "0" show the check-email
								// notice instead of a barcode.
								if((serviceType != null) && serviceType.equals("0")) {
									View check_email = cardContainer.findViewById(R.id.coupon_card_check_email);
									check_email.setVisibility(View.VISIBLE);
								}
							}
						}
						// Añadimos la tarjeta
						layout.addView(card);
						// addedCoupons counts only cards that were added successfully, so the
						// separator appears on every card except the first successful one.
						if(addedCoupons > 0) {
							// A partir de la segunda tarjeta mostramos el separador.
							View separator_margin = card.findViewById(R.id.coupon_card_separator_margin);
							if(separator_margin != null) {
								separator_margin.setVisibility(View.VISIBLE);
							}
						}
						addedCoupons++;

					} catch(Exception e) {
						Log.e(getClass().getSimpleName(), "Coupon not added to list");
						e.printStackTrace();
					}
				}
			}
			
			// The "no coupons" view is hidden only once at least one card was added; otherwise it
			// keeps the visibility set in the layout.
			if(addedCoupons > 0) {
				View no_coupons = findViewById(R.id.my_coupons_no_coupons);
				if(no_coupons != null) {
					no_coupons.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Requests the user's bonuses and routes the outcome to the points view, the card list, an
	 * error alert or closing the screen.
	 */
	private void loadCoupons() {

		Callback callback = new Callback() {

			@Override
			public void onSuccess(Object result) {
				BonusResult resultObj = (BonusResult) result;
				String bonusCode = resultObj.bonusCode;
				// A response without bonusCode is treated like a failure: the placeholder is
				// shown, an alert is raised and no cards are built.
				if(bonusCode != null) {

					// Mostramos el total de puntos
					if(availablePointsView != null) {
						availablePointsView.setText(bonusCode);
					}

					// Generamos la lista de cupones
					showCoupons(resultObj);
				} else {
					// Mostramos valor nulo en el listado de puntos
					if(availablePointsView != null) {
						availablePointsView.setText(getString(R.string.no_bonus_points_value));
					}

					// Mostramos alerta de error.
					DialogUtils.showErrorAlert(	MyCouponsActivity.this, R.string.alert_dialog_title_my_coupons_error,
	                                         	R.string.alert_dialog_msg_my_coupons_error, R.string.alert_dialog_button_ok);
				}
			}

			@Override
			public void onCancel() {
				// Cancelling the request closes the screen, since there is nothing to display
				// without the data.
				finish();
			}

			@Override
			public void onError(Object requestObj, int error, String message, Throwable ex) {
				if(message != null) {
					Log.e(MyCouponsActivity.this.getClass().getSimpleName(), message, ex);
				}

				// Mostramos valor nulo en el listado de puntos
				if(availablePointsView != null) {
					availablePointsView.setText(getString(R.string.no_bonus_points_value));
				}

				// Mostramos alerta de error.
				DialogUtils.showErrorAlert(MyCouponsActivity.this, R.string.alert_dialog_title_my_coupons_error,
		                                 R.string.alert_dialog_msg_my_coupons_error, R.string.alert_dialog_button_ok);
			}
		};

		BonusRequest request = new BonusRequest(mobileUserId);
		// The progress dialog shows the loading message while the request runs; the result comes
		// back through the callback above.
		application.opsClient.startReceipt(progressDialog, callback, R.string.alert_dialog_msg_loading, request);
	}

	/**
	 * Opens a dialog with the barcode enlarged to fill the screen, plus the code as plain text; it
	 * is ignored while a previous dialog is still showing.
	 */
	private void showBarcodeDialog(String barcode, BarcodeFormat barcodeFormat) {

		if((barcodeDialog == null) || !barcodeDialog.isShowing()) {

			barcodeDialog = new Dialog(this);
			barcodeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			barcodeDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			barcodeDialog.setContentView(R.layout.dialog_barcode_image);

			// ImageView: el tamaño se calcula en base al tamaño de la pantalla y al ancho del código de barras con las dimensiones por defecto.
			ImageView imageView = (ImageView) barcodeDialog.findViewById(android.R.id.icon);
			Integer[] screenSize = DialogUtils.getScreenSize(this);
			// The first bitmap is requested at the full screen width and height; its resulting
			// proportions decide whether it is rotated.
			Bitmap bitmap = BarcodeGenerator.getBarcode(barcode, barcodeFormat, screenSize[0], screenSize[1]);
			int w = bitmap.getWidth();
			int h = bitmap.getHeight();
			// A code wider than tall is regenerated with the measured width and height swapped and
			// then turned -90 degrees, so it lies along the screen's long side.
			if(w > h) {
				// Si el código es más ancho que alto, lo generamos con las dimensiones intercambiadas.
				bitmap = BarcodeGenerator.getBarcode(barcode, barcodeFormat, h, w);
				// Luego, rotamos la imagen -90º.
				Matrix barcodeTransformMatrix = new Matrix();
				barcodeTransformMatrix.postRotate(-90);
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), barcodeTransformMatrix, true);
			}
			// The view is sized to the final bitmap, after any rotation, so the image is not
			// scaled again.
			imageView.getLayoutParams().height = bitmap.getHeight();
			imageView.getLayoutParams().width = bitmap.getWidth();
			imageView.requestLayout();
			imageView.setImageBitmap(bitmap);
			// Tapping either the image or the text cancels the dialog, as does touching outside
			// it.
			View.OnClickListener onClickListener = new View.OnClickListener() {
				public void onClick(View v) {
					barcodeDialog.cancel();
				}
			};
			imageView.setOnClickListener(onClickListener);

			// Añadimos el margen en la parte inferior.
			LinearLayout.LayoutParams imageViewLayoutParams = (LinearLayout.LayoutParams) imageView.getLayoutParams();
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			// As in the cards, the pixel dimension is divided by density before being used as the
			// bottom margin.
			int margin = (int) (getResources().getDimension(R.dimen.barcode_margin) / metrics.density);

			// Añadimos el texto plano del código al diálogo.
			String barcodeCodeValue = String.format(getString(R.string.barcode_code_value), barcode);
			TextView barcode_code_horizontal_text = (TextView) barcodeDialog.findViewById(R.id.barcode_code_horizontal_text);
			barcode_code_horizontal_text.setText(barcodeCodeValue);
			barcode_code_horizontal_text.setVisibility(View.VISIBLE);
			// w is the width of the first bitmap, measured before any rotation, so the text
			// matches that width.
			barcode_code_horizontal_text.setWidth(w);
			barcode_code_horizontal_text.setOnClickListener(onClickListener);
			imageViewLayoutParams.bottomMargin = margin;

			imageView.setLayoutParams(imageViewLayoutParams);

			barcodeDialog.setCancelable(true);
			barcodeDialog.setCanceledOnTouchOutside(true);
			barcodeDialog.show();

		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Login is checked before the layout is set and before any request is sent.
		DialogUtils.requireLogin(this);
		setContentView(R.layout.my_coupons);
		application = (ApplicationBase) getApplication();
		mobileUserId = application.opsClient.getMobileUserId();
		progressDialog = new DialogManager(this);
		progressDialog.setHandlerClass(DialogTag.class);
		// Every field read by loadCoupons and its callback is assigned above, so it has to be
		// called last.
		availablePointsView = (TextView) findViewById(R.id.my_coupons_available_points_container);

		// Recuperamos los cupones
		loadCoupons();
	}

	@Override
	protected void onPause() {
		// Hides the progress indicator while the screen is paused; onResume shows it again if the
		// request is still pending.
		if(progressDialog != null) {
			progressDialog.hideProgress();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		// The progress indicator is resumed only after the superclass has resumed the activity.
		super.onResume();
		if(progressDialog != null) {
			progressDialog.resumeProgress();
		}
	}

}
