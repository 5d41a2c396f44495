/*
 * Runs the app's sign-in screen: it checks Google Play services, reuses or fetches an FCM token,
 * asks for the accounts permission, and migrates stored account passwords in a background task
 * when the saved app version is missing or older than 1.5. It then chooses a stored device account
 * of this package's type (auto-login, picker or form), logs in through the shared OpsClient with
 * the token and version code, and saves or removes the remembered account. After login it counts
 * two loading requests through pendingSteps and failureCount, may require acceptance of new
 * conditions, and finally opens MenuActivity. Each stage starts the next from its callback, so
 * registrationId and accountsPermissionGranted are set before any login runs.
 */
package es.valnerix.apparca.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.sylerio.android.dialog.DialogManager;
import com.sylerio.ops.OpsClient;
import com.sylerio.ops.operation.FileContentOperation;
import com.sylerio.ops.operation.LoginOperation;
import com.sylerio.ops.operation.ReceiptOperation;
import com.sylerio.ops.util.ApiCodec;
import com.sylerio.ops.util.Base64Util;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import es.valnerix.apparca.ApplicationBase;
import es.valnerix.apparca.DialogUtils;
import es.valnerix.apparca.R;
import es.valnerix.apparca.widget.DialogTag;
import es.valnerix.apparca.widget.WidgetDialogTag;

import geo.util.GeoUtils;
import model.user.UserProfile;
import app.model.TariffResponse;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * The layout is only set by showLoginForm, so most unrecoverable failures call finish() rather
 * than leave an empty screen behind.
 */
public class LoginActivity extends FragmentActivity {

	/**
	 * Application instance cast in onCreate; it carries the busy flag, opsClient, config, the
	 * saved FCM id and the tariff code map.
	 */
	ApplicationBase app;
	
	EditText userField;
	EditText passwordField;
	Button loginButton;
	CheckBox rememberCheckBox;
	View rememberText;
	String userName;
	private String loggedInUser;
	/**
	 * Set true only at the end of showLoginForm; error paths test it to avoid rebuilding the form,
	 * and onSuccess uses it to decide whether the typed credentials are stored.
	 */
	boolean loginFormShown = false;
	/**
	 * Read from the config_version_code string resource in onCreate and sent with every login
	 * request.
	 */
	String versionCode;
	
	/**
	 * -1 means no widget progress task is open; hideWidgetDialog resets it after cancelling.
	 */
	int widgetDialogId = -1;
	
	/**
	 * Currently selected stored account; null leaves the remember checkbox unchecked and the form
	 * fields empty unless a user name was requested.
	 */
	Account account;
	/**
	 * Filled once by loadAccountManager and never refreshed, so accounts added later in this
	 * activity are not seen here.
	 */
	Account[] accounts;
	
	AccountManager accountManager;
	DialogManager loadingDialog;
	DialogManager widgetDialog;
	/**
	 * Id returned by startTask while the FCM token is fetched, used to cancel that loading
	 * indicator when the token task completes.
	 */
	int loadingDialogId;
    /**
     * Gates both reading stored accounts and showing the remember controls.
     */
    boolean accountsPermissionGranted = false;
	
	/**
	 * Set to 2 by loadInitialData and decremented once per finished loading step; the finishing
	 * logic runs when it drops below 1.
	 */
	private int pendingSteps;
	private int failureCount;
	/**
	 * Same object as app.opsClient (assigned in onCreate); the code uses both names
	 * interchangeably.
	 */
	OpsClient operations;
    /**
     * Extras of the launching intent, forwarded to MenuActivity only when the same requested user
     * logs in.
     */
    private Bundle intentExtras;
	
	/**
	 * Tasks add themselves in onPreExecute and remove themselves when finished or cancelled;
	 * onDestroy cancels whatever is still listed.
	 */
	ArrayList<WeakActivityTask> runningTasks = new ArrayList<WeakActivityTask>();
	
	/**
	 * Picks the login path from the stored accounts and the requested userName. Example: accounts
	 * "a" and "b" with userName "b" selects index 1 and logs in; userName "c" matches nothing and
	 * falls through to the form; one account "a" with userName "c" also reaches the form through
	 * the multi-user branch.
	 */
	private void selectAccount() {
		
		// Load accounts if needed
		loadAccountManager();

		// Without the permission or without stored accounts nothing can be selected, so control
		// goes straight to the form.
		if (accountsPermissionGranted && accounts!=null && accounts.length > 0) {
			
			// Single user
			if(accounts.length==1 && (userName==null || userName.equals(accounts[0].name))) {
				
				// Select this account
				account = accounts[0];
				
				// Auto login unless disabled by the caller
				boolean autoLogin = true;
				// The autoLogin extra defaults to true; false only prefills the single account in
				// the form through loginStoredAccount.
				if (getIntent().getExtras()!=null) {
					autoLogin = getIntent().getExtras().getBoolean("autoLogin", true);
				}
				loginStoredAccount(autoLogin);
				return;
				
			} 
			// Multiple users
			else {
				
				// Fill list with user names
				ArrayList<String> accountNames = new ArrayList<String>();
				// No requested user, so every stored name is offered and the picker continues the
				// flow from its buttons.
				if(userName==null) {
					for(Account account: accounts) {
						accountNames.add(account.name);
					}
					
					// Show user selector dialog
					showAccountPicker(accountNames);
					return;
				} else {
					for(Account account: accounts) {
						accountNames.add(account.name);
					}
					// A requested user that is stored logs in directly, ignoring the autoLogin
					// extra.
					if(accountNames.contains(userName)) {
						
						// Select this account
						account = accounts[accountNames.indexOf(userName)];
						
						// Log in with the stored account
						loginStoredAccount(true);
						return;
					}
				}
			}
			
		} 
		
		// Reached when no stored account applies or access to accounts was denied.
		showLoginForm();
	}

	/**
	 * Saves "1.6.0" as the app version only when hasAccounts is true, then always continues to
	 * selectAccount; LoadDataTask passes true after migrating, checkVersion passes true only when
	 * "1.6.0" is already stored.
	 */
	private void saveVersionAndSelect(boolean hasAccounts) {
		if(hasAccounts) {
			
			// Save current app version
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
			if(settings!=null) {
				final SharedPreferences.Editor editor = settings.edit();
				editor.putString("app_version", "1.6.0");
				editor.apply();
			}
		}
		selectAccount();
	}

	/**
	 * Example: a stored "1.4" or no stored value starts the migration task; "1.5.2" is not
	 * outdated and not "1.6.0", so selection continues without saving; "1.6.0" rewrites the same
	 * value and continues.
	 */
	private void checkVersion() {
		
		// Check current version
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		String oldVersion = settings.getString("app_version", null);
		
		// Version not saved or outdated
		if(oldVersion==null || isOutdatedVersion(oldVersion)) {
			
			// Load migration data
			(new LoadDataTask(this)).execute();
		} else {
			saveVersionAndSelect(oldVersion.equals("1.6.0"));
		}
	}

    /**
     * registrationId must be set here before any login, because login sends it with the request;
     * an empty value means none was saved or it was saved under another version code.
     */
    private void checkRegistration() {
        // Get registration id and check App version
        registrationId = getRegistrationId(this);
        if (registrationId.length() == 0) {
            if(loadingDialog!=null) {
                // Cancelling this loading indicator ends the activity, since the flow cannot
                // continue without a token.
                loadingDialogId = loadingDialog.startTask(R.string.alert_dialog_msg_loading, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });
            }

            requestFcmToken();
        }
        // Already registered
        else{
            // A reused token skips the network request and goes straight to the permission step.
            requestAccountsPermission();
        }
    }
	
	/**
	 * Returns true only when Play services are available; otherwise it either shows a
	 * resolvable-error dialog whose result comes back through request code 9000 in
	 * onActivityResult, or shows a toast and finishes. The two branches differ only in which Play
	 * services API reports and resolves the status.
	 */
	private boolean checkPlayServices() {
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT_WATCH) {
            GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
            int result = googleAPI.isGooglePlayServicesAvailable(this);
            if (result != ConnectionResult.SUCCESS) {
                if (googleAPI.isUserResolvableError(result)) {
                    showPlayServicesErrorDialog(result);
                } else {
                    Toast.makeText(this, getResources().getString(R.string.error_google_play_services_device_not_supported),
                            Toast.LENGTH_LONG).show();
                    finish();
                }
                return false;
            }
            return true;
        } else {
            int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
            if(status!= ConnectionResult.SUCCESS) {
                if(GooglePlayServicesUtil.isUserRecoverableError(status)) {
                    showLegacyPlayServicesErrorDialog(status);
                } else {
                    Toast.makeText(this, getResources().getString(R.string.error_google_play_services_device_not_supported),
                            Toast.LENGTH_LONG).show();
                    finish();
                }
                return false;
            }
            return true;
        }
	}
	
	/**
	 * Stored passwords are Base64 text of ApiCodec output; an IOException yields null, which login
	 * treats as a generic error without sending a request.
	 */
	private String decryptPassword(String password) {
		try {
			return ApiCodec.decrypt(Base64Util.decode(password, Base64.DEFAULT));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Inverse of decryptPassword; null on failure makes onSuccess report an error instead of
	 * storing the account.
	 */
	private String encryptPassword(String password) {
		try {
			return Base64Util.encode(ApiCodec.encrypt(password), Base64.DEFAULT);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The listener is tied to this activity, so the Tasks API drops it when the activity stops and
	 * no callback reaches a stopped screen.
	 */
	private void requestFcmToken() {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(this, new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        // The loading indicator is cancelled whatever the outcome, before success
                        // or failure is handled.
                        if(loadingDialog!=null) {
                            loadingDialog.cancelRequest(loadingDialogId);
                        }
                        if(!task.isSuccessful()) {
                            DialogUtils.showToast(LoginActivity.this, R.string.error_gcm_registration_failed, Toast.LENGTH_LONG);
                            finish();
                            return;
                        }
                        // Get the new FCM token
                        String token = task.getResult();
                        // Retrieve and save new token
                        if (token != null) {
                            // onRegistrationIdReceived also rejects blank tokens, so only a
                            // non-empty token is saved.
                            onRegistrationIdReceived(token);
                        }
                        else {
                            DialogUtils.showToast(LoginActivity.this, R.string.error_gcm_registration_failed, Toast.LENGTH_LONG);
                            finish();
                        }
                    }
                });
    }

    /**
     * Returns the saved id only while the version code it was saved under equals the current one;
     * example: saved under 41, running 42, gives "" and forces a new token request.
     */
    private String getRegistrationId(Context context) {
        String registrationId = app.getFCMRegistrationId();
        if (registrationId.length() == 0) {
            return "";
        }
        // Check if the saved AppVersion matches the current one
        if (app.getFCMRegisteredAppVersion() != GeoUtils.getVersionCode(context)) {
            return "";
        }
        return registrationId;
    }
	
	/**
	 * widgetDialogId is reset even when no task was open, keeping -1 as the only idle value.
	 */
	private void hideWidgetDialog() {
		if(widgetDialog!=null) {
			if(widgetDialogId!=-1) {
				widgetDialog.cancelRequest(widgetDialogId);
			}
			widgetDialogId = -1;
		}
	}
	
	/**
	 * Only the first call queries AccountManager; later calls reuse the cached array.
	 */
	private void loadAccountManager() {
		if(accountManager==null) {
			accountManager = AccountManager.get(this);
			accounts = accountManager.getAccountsByType(getPackageName()); 
		}
	}

    /**
     * Credentials go to the client before the request starts, and the request carries versionCode
     * and registrationId; a null password, as from a failed decryption, stops here with a generic
     * error.
     */
    private void login(final String user, final String password) {
        if(password!=null) {
            OpsClient.Callback loginCallback = new OpsClient.Callback() {

                @Override
                public void onCancel() {
                    finish();
                }

                @Override
                public void onError(Object request, int errorCode, String errorMessage, Throwable exception) {
                    // busy is cleared on failure; code -27 shows the update dialog and leaves the
                    // form hidden, while every other code shows a message and then ensures the
                    // form is on screen for a retry.
                    app.busy = false;
                    Log.e(LoginActivity.this.getClass().getSimpleName(), errorMessage, exception);
                    if(errorCode== -27) {
                        showUpdateDialog();
                    } else {
                        if(errorCode== -23) {
                            DialogUtils.showErrorAndFinish(LoginActivity.this, R.string.alert_dialog_title_login_failed, R.string.error_login_failed, false);
                        } else if(errorCode== -29) {
                            DialogUtils.showAlertStrings(LoginActivity.this, R.string.alert_dialog_title_login_failed,
                                    R.string.alert_dialog_msg_validate_account, R.string.alert_dialog_msg_check_your_email, R.string.alert_dialog_button_ok, null);
                        } else if(!DialogUtils.isNetworkAvailable(LoginActivity.this)) {
                            DialogUtils.showTypedAlert(LoginActivity.this, R.string.alert_dialog_title_offline_error, getString(R.string.alert_dialog_msg_offline_error), -1, R.string.alert_dialog_button_ok, null, 2);
                        } else {
                            DialogUtils.showGenericError(LoginActivity.this, false);
                        }

                        // Auto-login failures arrive here before any form exists, so the form is
                        // built once as the fallback.
                        if(!loginFormShown) {
                            showLoginForm();
                        }
                    }
                }

                @Override
                public void onSuccess(Object result) {
                    // Stored accounts are only touched when the form was used; an auto-login from
                    // a stored account leaves them unchanged.
                    app.busy = true;
                    boolean success = true;
                    if(loginFormShown) {
                        String inputAccountName = userField.getText().toString();
                        // True when the typed name equals the selected stored account, so its
                        // entry is updated instead of a new one being added.
                        boolean userStored = (account!=null && account.name.equals(inputAccountName));
                        if(rememberCheckBox.isChecked()) {
                            if(userStored) {
                                String oldEncryptedPassword	= accountManager.getPassword(account);
                                String newEncryptedPassword	= encryptPassword(passwordField.getText().toString());

                                if(newEncryptedPassword!=null) {
                                    // Compares the encrypted forms, so an unchanged password
                                    // avoids a write only when encrypting the same text yields the
                                    // same output.
                                    boolean passwordEncrypted = oldEncryptedPassword!=null && oldEncryptedPassword.equals(newEncryptedPassword);
                                    if(!passwordEncrypted) {
                                        accountManager.setPassword(account, newEncryptedPassword);
                                        accountManager.setUserData(account, "app_version", "1.6.0");
                                    }
                                } else {
                                    success = false;
                                }
                            } else {
                                // New accounts get version user data "1.6.0", which makes
                                // migrateAccounts skip them later.
                                Account newAccount = new Account(inputAccountName, getPackageName());
                                Bundle extras = new Bundle();
                                extras.putString("app_version", "1.6.0");
                                String encryptedPassword = encryptPassword(passwordField.getText().toString());
                                if(encryptedPassword!=null) {
                                    accountManager.addAccountExplicitly(newAccount, encryptedPassword, extras);
                                } else {
                                    success = false;
                                }
                            }
                        } else if(userStored){
                            // Unticking remember for the stored user deletes that account from the
                            // device.
                            accountManager.removeAccount(account, null, null);
                        }
                    }
                    if(success) {
                        // Loading starts only when storing succeeded; an encryption failure shows
                        // an error even though the server login worked.
                        loadInitialData(user);
                    } else {
                        DialogUtils.showGenericError(LoginActivity.this, false);
                    }
                }
            };
            operations.setCredentials(user, password);
            LoginOperation.LoginRequest loginRequest = new LoginOperation.LoginRequest(user, password, versionCode, registrationId);
            operations.startLogin(loadingDialog, loginCallback, R.string.alert_dialog_msg_logging, loginRequest);
        } else {
            DialogUtils.showGenericError(this, false);
        }
    }
	
	/**
	 * Auto-login needs a selected account and either autoLogin or a requested user; otherwise the
	 * form opens and showLoginForm prefills it from account.
	 */
	private void loginStoredAccount(boolean autoLogin) {
		boolean showPanel = true;
		// Auto login enabled or user requested by the caller
		if((autoLogin || userName!=null) && account!=null) {
			showPanel = false;
			String encryptedPassword = accountManager.getPassword(account);
			String decryptedPassword = decryptPassword(encryptedPassword);
			login(account.name, decryptedPassword);
		}
		// Show the login panel
		if(showPanel) {
			showLoginForm();
		}
	}
	
	/**
	 * Called once per loading step. Example: tariffs succeed and the user call fails, so
	 * pendingSteps goes 2, 1, 0 with failureCount 1, and at 0 a generic error is shown and the
	 * form is built if missing.
	 */
	private void onStepCompleted(boolean failure) {
		if(failure) {
			failureCount++;
		}
		pendingSteps--;
		
		if(pendingSteps<1) {
			// Successful
			if(failureCount==0) {
				// Show conditions
				if(operations.opsUser.validation==1) {
					View dialogView = View.inflate(this, R.layout.validate_conditions, null);
					final CheckBox checkBox = (CheckBox) dialogView.findViewById(R.id.validate_new_conditions_checkbox);
					TextView checkBoxText = (TextView) dialogView.findViewById(R.id.validate_new_conditions_checkbox_text);
					checkBoxText.setText(GeoUtils.htmlToSpannable(getString(R.string.user_validate_new_conditions_check_text)));
					checkBoxText.setMovementMethod(LinkMovementMethod.getInstance());

					AlertDialog.Builder alert = new AlertDialog.Builder(this);
					alert.setTitle(R.string.user_validate_new_conditions_title);
					DialogUtils.setDialogContentView(alert, dialogView);
					alert.setPositiveButton(R.string.alert_dialog_button_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								// A clone is sent so operations.opsUser keeps its old value unless
								// the update request succeeds.
								final UserProfile profile = (UserProfile) operations.opsUser.clone();
								profile.validation = 0;
								ReceiptOperation.ReceiptRequest receiptRequest = new ReceiptOperation.ReceiptRequest(profile);
								OpsClient.Callback updateCallback = new OpsClient.Callback() {
									@Override
									public void onCancel() {}

									@Override
									public void onError(Object request, int errorCode, String errorMessage, Throwable exception) {
										Log.e(LoginActivity.this.getClass().getSimpleName(), errorMessage, exception);
										DialogUtils.showGenericError(LoginActivity.this, false);
									}

									@Override
									public void onSuccess(Object result) {
										operations.opsUser = profile;
										openMenu(loggedInUser);
									}
								};
								// The copy with validation 0 goes out through startLogout with a
								// ReceiptRequest; only its success replaces the local profile and
								// opens the menu.
								app.opsClient.startLogout(loadingDialog, updateCallback, R.string.alert_dialog_msg_updating, receiptRequest);
							} catch (CloneNotSupportedException e) {}
						}
					});
					alert.setNegativeButton(R.string.alert_dialog_button_do_not_accept, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							// Declining returns to the form rather than the menu.
							if(!loginFormShown) showLoginForm();
						}
					});
					final AlertDialog dialog = alert.create();
					dialog.setCanceledOnTouchOutside(false);
					dialog.show();
					// The positive button exists only after show(), and it stays disabled until
					// the checkbox is ticked.
					final Button acceptButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
					acceptButton.setEnabled(false);
					checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							acceptButton.setEnabled(isChecked);
						}
					});
				} else {
					openMenu(loggedInUser);
				}
			} 
			// Errors
			else {
				DialogUtils.showGenericError(LoginActivity.this, false);
				if(!loginFormShown) showLoginForm();
			}
		}
	}
	
	/**
	 * Starts RecoverPasswordActivity without finishing, so back returns to this form.
	 */
	private void openRecoverPassword() {
		Intent intent = new Intent();
		intent.setClass(LoginActivity.this, RecoverPasswordActivity.class);
		LoginActivity.this.startActivity(intent);
	}

	/**
	 * When app.config is null, the tariff file named by config_ops_file_id_tariffs is fetched,
	 * parsed into TariffResponse and handed to loadCodeMap; otherwise the step counts as succeeded
	 * at once with no request.
	 */
	private void loadTariffs() {
		OpsClient.Callback tariffLoadCallback = new OpsClient.Callback() {

			@Override
			public void onCancel() {
				finish();
			}

			@Override
			public void onError(Object request, int errorCode, String errorMessage, Throwable exception) {
				Log.e(LoginActivity.this.getClass().getSimpleName(), errorMessage, exception);
				onStepCompleted(true);
			}

			@Override
			public void onSuccess(Object result) {
				FileContentOperation.FileContentResponse.FileContentResult fileResult = (FileContentOperation.FileContentResponse.FileContentResult) result;
				try {
					app.loadCodeMap(app.opsClient.objectMapper.readValue(fileResult.getFileContent(), TariffResponse.class));
					onStepCompleted(false);
				} catch(Exception exception) {
					// A parse failure goes through onError, so it counts as one failed step like a
					// network error.
					onError(result, -1, exception.getMessage(), exception);
				}
			}
		};
		
		if(app.config==null) {
			FileContentOperation.FileContentRequest fileRequest = new FileContentOperation.FileContentRequest(getString(R.string.config_ops_file_id_tariffs));
			app.opsClient.startOrder(loadingDialog, tariffLoadCallback, R.string.alert_dialog_msg_loading, fileRequest);
		} else {
			onStepCompleted(false);
		}
	}
	
	/**
	 * Counters must be reset before loadTariffs, because its no-request branch calls
	 * onStepCompleted synchronously. Example: with config present, pendingSteps drops to 1
	 * immediately and the user call brings it to 0.
	 */
	private void loadInitialData(String user) {
		loggedInUser = user;
		pendingSteps = 2;
		failureCount = 0;
		
		loadTariffs();
		
		OpsClient.Callback userCallback = new OpsClient.Callback() {
			@Override
			public void onCancel() {
				finish();
			}
			@Override
			public void onError(Object request, int errorCode, String errorMessage, Throwable exception) {
				Log.e(LoginActivity.this.getClass().getSimpleName(), errorMessage, exception);
				onStepCompleted(true);
			}
			@Override
			public void onSuccess(Object results) {
				onStepCompleted(false);
			}
		};
		// The second counted step; cancelling it ends the activity, like cancelling the tariff
		// load.
		app.opsClient.startQuickPay(loadingDialog, userCallback, R.string.alert_dialog_msg_loading);
	}
	
	/**
	 * Compares numeric dot-separated parts against "1.5" and returns true when a stored part is
	 * lower or missing. Examples: "1.4" gives true at the second part, "1" gives true for missing
	 * a part, "1.6.0" gives false.
	 */
	private boolean isOutdatedVersion(String oldVersion) {
		String[] currentParts = oldVersion.split("\\.");
		String[] minimumParts = "1.5".split("\\.");
		
		for(int i=0; i<minimumParts.length; i++) {
			if(currentParts.length<=i || Integer.parseInt(minimumParts[i])>Integer.parseInt(currentParts[i])) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Runs on LoadDataTask's background thread. Each account whose version user data is missing or
	 * older than 1.5 has its stored password treated as plain text, re-stored in encrypted form,
	 * and is marked "1.6.0" so later runs skip it.
	 */
	private void migrateAccounts() {
		
		// Load accounts if needed
		loadAccountManager();

		if (accountsPermissionGranted && accounts!=null && accounts.length > 0) {
			// Foreach user
			for(Account account: accounts) {
				
				// Check for old storage version
				String version = accountManager.getUserData(account, "app_version");
				if(version==null || isOutdatedVersion(version)) {
					
					// Set new encrypted password
					accountManager.setPassword(account, encryptPassword(accountManager.getPassword(account)));
					
					// Update account
					accountManager.setUserData(account, "app_version", "1.6.0");
				}
			}
		}
	}
	
	/**
	 * The first name is pre-checked. Enter maps the checked name back to its Account and auto-logs
	 * in; the other-user button opens the form with no account selected; cancelling finishes the
	 * activity.
	 */
	private void showAccountPicker(ArrayList<String> accountNames) {
		final String[] names = accountNames.toArray(new String[accountNames.size()]);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    DialogUtils.CheckableAdapter adapter = new DialogUtils.CheckableAdapter(this, -1, names);
	    final ListView listView = (ListView) View.inflate(this, R.layout.custom_select_dialog_holo, null);
	    listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	    listView.setAdapter(adapter);
	    listView.setItemChecked(0, true);
	    DialogUtils.setDialogContentView(builder, listView);
	    builder.setTitle(R.string.alert_dialog_title_login_saved_users);
	    builder.setPositiveButton(R.string.login_enter, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	        	
        		// Select the selected account
        		int index = listView.getCheckedItemPosition();
        		for(Account userAccount: accounts) {
        			if(userAccount.name.equals(names[index])) {
        				account = userAccount;
        				break;
        			}
        		}
        		dialog.dismiss();

    			// Auto login
        		loginStoredAccount(true);
	        }
	    });
	    builder.setNegativeButton(R.string.alert_dialog_button_login_other_user, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	    		dialog.dismiss();
	        	showLoginForm();
	        }
	    });
	    final AlertDialog dialog = builder.create();
	    dialog.setCanceledOnTouchOutside(false);
	    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
	    dialog.show();
	}
	
	/**
	 * Any open widget task is cancelled first so only one is shown at a time.
	 */
	private void showWidgetProgress(int title) {
		if(widgetDialog!=null) {
			hideWidgetDialog();
			widgetDialogId = widgetDialog.startTask(title, null);
		}
	}

	/**
	 * Update first tries a market: link and falls back to the web store page when no app handles
	 * it; both paths finish after launching, and exit or cancel also finish, so this dialog ends
	 * the login flow.
	 */
	private void showUpdateDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.alert_dialog_title_app_update);
		View dialogView = View.inflate(this, R.layout.alert, null);
		ImageView imageView = (ImageView) dialogView.findViewById(R.id.alert_dialog_icon);
		imageView.setImageResource(R.drawable.ic_action_error);
		TextView textView = (TextView) dialogView.findViewById(R.id.alert_dialog_text_top);
		textView.setText(R.string.alert_dialog_msg_app_update);
		DialogUtils.setDialogContentView(alert, dialogView);
		alert.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Try to open the Market app
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("market://details?id="+getPackageName()));
					LoginActivity.this.startActivity(intent);
					finish();
				} catch (ActivityNotFoundException e1) {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("https://play.google.com/store/apps/details?id="+getPackageName()));
						LoginActivity.this.startActivity(intent);
						finish();
					} catch (Exception e2) {
						e2.printStackTrace();
						DialogUtils.showToast(LoginActivity.this, R.string.app_update_market_not_found_error, Toast.LENGTH_LONG);
					}
				}
			}
		});
		alert.setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		alert.setCancelable(true);
		alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		final AlertDialog dialog = alert.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/*
	 * FCM specifics
	 */
    private String registrationId;
    /**
     * Passes the FCM_REGISTRATION_ID extra of a received broadcast to onRegistrationIdReceived,
     * the same path the token task uses.
     */
    private final BroadcastReceiver registrationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String registrationId = intent.getStringExtra("FCM_REGISTRATION_ID");
            onRegistrationIdReceived(registrationId);
        }
    };

	/**
	 * Request code 9000 ties this dialog's result to onActivityResult; cancelling the dialog
	 * finishes the activity.
	 */
	void showPlayServicesErrorDialog(int errorCode) {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        Dialog errorDialog = googleApiAvailability.getErrorDialog(
                this, errorCode, 9000, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                finish();
            }
        });
        errorDialog.show();
    }

	void showLegacyPlayServicesErrorDialog(int errorCode) {
        Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(
                errorCode, this, 9000, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                finish();
            }
        });
        errorDialog.show();
    }

    /**
     * Only a cancelled result for 9000 ends the activity; any other result for that code does
     * nothing here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 9000:
                if (resultCode == RESULT_CANCELED) {
                    Toast.makeText(this, getResources().getString(R.string.error_google_play_services_must_be_installed),
                            Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * A blank or null token ends the activity; a valid one is saved with the current version code
     * so getRegistrationId reuses it until the version changes.
     */
    private void onRegistrationIdReceived(String registrationId) {
        if (registrationId == null || registrationId.trim().length() == 0) {
            Toast.makeText(this, getResources().getString(R.string.error_gcm_registration_failed), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        this.registrationId = registrationId;
        app.setFcmRegistrationId(registrationId);
        app.setFcmRegisteredVersion(GeoUtils.getVersionCode(this));

        requestAccountsPermission();
    }

    /**
     * Request code 99 matches onRequestPermissionsResult; both the grant and the deny callback
     * continue to checkVersion, so the flow goes on either way.
     */
    protected void requestAccountsPermission() {

        DialogUtils.requestPermissionsWithRationale(this, null, 99,
                getString(R.string.get_accounts_permission_request), getString(R.string.get_accounts_permission_message), true,
                new DialogUtils.ResultCallback() {
                    @Override
                    public void onHandle(Object result) {
                        onAccountsPermissionGranted();
                    }
                },
                new DialogUtils.ResultCallback() {
                    @Override
                    public void onHandle(Object result) {
                        onAccountsPermissionDenied();
                    }
                });

    }

    /**
     * The remember controls are null until showLoginForm runs, hence the checks; showLoginForm
     * applies the same visibility itself.
     */
    protected void onAccountsPermissionDenied() {
        accountsPermissionGranted = false;
        if (rememberCheckBox != null) rememberCheckBox.setVisibility(View.GONE);
        if (rememberText != null) rememberText.setVisibility(View.GONE);
        checkVersion();
    }

    /**
     * Same continuation as the denied case, differing only in the flag and the visibility of the
     * remember controls.
     */
    protected void onAccountsPermissionGranted() {
        accountsPermissionGranted = true;
        if (rememberCheckBox != null) rememberCheckBox.setVisibility(View.VISIBLE);
        if (rememberText != null) rememberText.setVisibility(View.VISIBLE);
        checkVersion();
    }
	
	/**
	 * Rebuilds the layout and reassigns every view field on each call, so earlier references are
	 * replaced; loginFormShown is set only once setup has finished.
	 */
	private void showLoginForm() {
		setContentView(R.layout.login);
		
		// Text links
		TextView restore = (TextView) findViewById(R.id.login_restore);
		restore.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openRecoverPassword();
			}
		});
		
		// User field
		userField = (EditText) findViewById(R.id.login_user);
		
		// Password field
		passwordField = (EditText) findViewById(R.id.login_password);
		
		// Buttons
		loginButton = (Button) findViewById(R.id.login_enter);

		// Checkboxes
		rememberCheckBox = (CheckBox) findViewById(R.id.login_remember);
		// Remembering needs account access, so the checkbox and its label are hidden without the
		// permission.
		rememberCheckBox.setVisibility(accountsPermissionGranted ? View.VISIBLE : View.GONE);
		rememberText = findViewById(R.id.login_remember_text);
		rememberText.setVisibility(accountsPermissionGranted ? View.VISIBLE : View.GONE);
		Button register = (Button) findViewById(R.id.login_register);
		
		TextWatcher textWatcher = new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Enabled only when both fields have non-blank text; setText below fires this
				// watcher, so prefilling both fields enables the button.
				loginButton.setEnabled(userField.getText().toString().trim().length()>0 &&
						passwordField.getText().toString().trim().length()>0);
			}
		};
		userField.addTextChangedListener(textWatcher);
		passwordField.addTextChangedListener(textWatcher);

		// Set password format
		passwordField.setTypeface(Typeface.DEFAULT);
		passwordField.setTransformationMethod(new PasswordTransformationMethod());

		// Set saved remember state and data
		rememberCheckBox.setChecked(account!=null);
		if(account!=null) {
			userField.setText(account.name);
			passwordField.setText(decryptPassword(accountManager.getPassword(account)));
		} else if(userName!=null){
			userField.setText(userName);
		}		
		
		loginButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Sends the typed text untrimmed; only the enable check trims.
				login(userField.getText().toString(), passwordField.getText().toString());
			}
		});

		register.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(LoginActivity.this, UserRegisterActivity.class);
				LoginActivity.this.startActivity(intent);
			}
		});
		
		DialogUtils.setupMenuButtons(this, false);

		loginFormShown = true;
	}
	
	/**
	 * Original extras are forwarded only when the logged-in user equals the requested one;
	 * finishing keeps back navigation from returning to login.
	 */
	private void openMenu(String user) {
		Intent intent = new Intent();

        // Add extras if for the same user
        if(intentExtras!=null && userName!=null && user.equals(userName)) intent.putExtras(intentExtras);

		intent.setClass(LoginActivity.this, MenuActivity.class);
		LoginActivity.this.startActivity(intent);
		finish();
	}
	
    /**
     * Order matters: app, extras, dialogs, operations and versionCode must all be set before
     * checkPlayServices and checkRegistration start the chain.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (ApplicationBase) getApplication();
        app.busy = false;
        intentExtras = getIntent().getExtras();
        // userName is the "user" extra, or null when no particular user was requested.
        userName = intentExtras !=null ? intentExtras.getString("user"):null;
        loadingDialog = new DialogManager(this);
        loadingDialog.setHandlerClass(DialogTag.class);
        widgetDialog = new DialogManager(this);
        widgetDialog.setHandlerClass(WidgetDialogTag.class);
        operations = app.opsClient;
        this.versionCode = getString(R.string.config_version_code);
        if(checkPlayServices()) {
            checkRegistration();
        }
    }

    /** A task class tied to the activity
     *  If we cancel the task it won't execute the
     *  onPostExecute when ended
     */
    static public abstract class WeakActivityTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

        /**
         * A weak reference lets the activity be collected while the task runs; getActivity then
         * returns null and callbacks skip their work.
         */
        protected WeakReference<LoginActivity> activityRef;

        public WeakActivityTask(LoginActivity activity) {
            activityRef = new WeakReference<LoginActivity>(activity);
        }

        /**
         * Removes this task from the activity's list if the activity still exists.
         */
        private void unregisterTask() {
            LoginActivity activity = getActivity();
            if(activity!=null) activity.runningTasks.remove(this);
        }

        /**
         * The result-less cancel callback is routed to the same unregistration as the one with a
         * result.
         */
        @Override
        protected void onCancelled() {
            onCancelled(null);
        }

        @Override
        protected void onCancelled(Result result) {
            unregisterTask();
        }

        @Override
        protected void onPostExecute(Result result) {
            super.onPostExecute(result);
            unregisterTask();
        }

        /**
         * Registration happens on the main thread before doInBackground, so onDestroy can cancel
         * the task while it runs.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LoginActivity activity = getActivity();
            if(activity!=null) activity.runningTasks.add(this);
        }

        protected LoginActivity getActivity() {
            LoginActivity activity = null;
            if(activityRef!=null) activity = activityRef.get();
            return activity;
        }
    }

    /**
     * Migrates accounts in the background while the widget progress is shown, then hides it and
     * continues with saveVersionAndSelect(true) unless the task was cancelled or the activity is
     * gone.
     */
    static class LoadDataTask extends WeakActivityTask<Void, Void, Boolean> {

        public LoadDataTask(LoginActivity activity) {
            super(activity);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                LoginActivity activity = getActivity();
                // Migrate passwords if account app version is outdated
                if(activity!=null) activity.migrateAccounts();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }

            // null signals an exception during migration, but onPostExecute ignores the result and
            // continues selection anyway.
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            LoginActivity activity = null;
            try {
                activity = getActivity();
                if(activity!=null) activity.hideWidgetDialog();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // After migration the current version is saved, so later launches skip this task.
            if(!isCancelled() && activity!=null) activity.saveVersionAndSelect(true);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                LoginActivity activity = getActivity();
                if(activity!=null) activity.showWidgetProgress(R.string.updating_app_data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // cancel(true) means these tasks report through onCancelled instead of onPostExecute, so
        // no account selection runs on a destroyed activity.
        for(WeakActivityTask task: runningTasks) task.cancel(true);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Progress indicators are hidden while paused and restored by onResume.
        if(loadingDialog!=null) loadingDialog.hideProgress();
        if(widgetDialog!=null) widgetDialog.hideProgress();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch(requestCode) {
            case 99: {
                // An empty result array, as when the request is interrupted, is treated as a
                // denial.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onAccountsPermissionGranted();
                } else {
                    onAccountsPermissionDenied();
                }
                return;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(loadingDialog!=null) loadingDialog.resumeProgress();
        if(widgetDialog!=null) widgetDialog.resumeProgress();
    }
}
