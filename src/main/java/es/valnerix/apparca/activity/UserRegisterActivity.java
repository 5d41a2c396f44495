/*
 * Builds the registration screen on top of UserBaseActivity. It creates a new UserProfile with
 * preset notification values and binds it to the form. The register button then checks, in order,
 * the terms checkbox, connectivity and validateUser, and finally sends the profile in a
 * SimpleRequest through the ops client's startProfileUpdate. On success a message appears whose
 * cancel opens LoginActivity with autoLogin false; errors go to the offline alert or to
 * DialogUtils.handleRegisterError.
 */
package es.valnerix.apparca.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.sylerio.ops.OpsClient;
import com.sylerio.ops.operation.SimpleOperation;
import com.mobandme.ada.exceptions.AdaFrameworkException;

import es.valnerix.apparca.ApplicationBase;
import es.valnerix.apparca.DialogUtils;
import es.valnerix.apparca.R;

import model.user.UserProfile;

import geo.util.GeoUtils;

public class UserRegisterActivity extends UserBaseActivity {

    TextView termsText;
    CheckBox termsCheckBox;

    /**
     * This title heads the password and email error dialogs that the base validateUser shows.
     */
    @Override
    protected int getErrorTitleResId() {
        return R.string.alert_dialog_title_register_failed;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.user_register;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super sets the layout and the pager first, so the terms views below can be found.
        super.onCreate(savedInstanceState);

        termsCheckBox = (CheckBox) findViewById(R.id.register_terms_checkbox);
        termsText = (TextView) findViewById(R.id.register_terms_text);

        // The terms text is resource HTML converted to spans, and LinkMovementMethod makes its
        // links respond to taps.
        termsText.setText(GeoUtils.htmlToSpannable(
                getString(R.string.user_register_read_terms_conditions)));

        termsText.setMovementMethod(LinkMovementMethod.getInstance());

        // The base class never assigns user, so the profile must be created here before binding;
        // the notification fields start from fixed string values.
        user = new UserProfile();
        user.notifications = new UserProfile.Notifications();
        user.notifications.fullName = "1";
        user.notifications.reference = "1";
        user.notifications.unpNumber = "1";
        user.notifications.tUnpNumber = "5";
        user.notifications.bankAccount = "1";
        user.notifications.bankAccountConfirmation = "300";

        try {
            // If binding fails, handleException logs the error, shows a toast and finishes the
            // screen.
            user.bind(this);

        } catch (AdaFrameworkException e) {
            handleException(e);
        }

        Button registerButton = (Button) findViewById(R.id.user_register_button);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean validated = false;
                boolean termsAndConditionsAgreed = false;
                termsAndConditionsAgreed = termsCheckBox.isChecked();

                // The terms check comes first: when the box is unchecked, the terms toast is the
                // only effect and not even connectivity is checked.
                if (termsAndConditionsAgreed) {

                    if (!DialogUtils.isNetworkAvailable(UserRegisterActivity.this)) {
                        DialogUtils.showTypedAlert(UserRegisterActivity.this,
                                R.string.alert_dialog_title_offline_error,
                                getString(R.string.alert_dialog_msg_offline_error),
                                -1, R.string.alert_dialog_button_ok,
                                null, 2);
                        return;
                    }

                    // If validateUser throws, validated stays false, so no request starts after
                    // handleException.
                    try {
                        validated = validateUser(user);
                    } catch (AdaFrameworkException e) {
                        handleException(e);
                    }

                    if (validated) {

                        final OpsClient.Callback callback = new OpsClient.Callback() {

                            @Override
                            public void onCancel() {
                                finish();
                            }

                            @Override
                            public void onError(Object operation, int code, String message, Throwable exception) {
                                // Offline at error time shows the offline alert in place of the
                                // server's message.
                                if (!DialogUtils.isNetworkAvailable(UserRegisterActivity.this)) {
                                    DialogUtils.showTypedAlert(UserRegisterActivity.this,
                                            R.string.alert_dialog_title_offline_error,
                                            getString(R.string.alert_dialog_msg_offline_error),
                                            -1,
                                            R.string.alert_dialog_button_ok,
                                            null,
                                            2);
                                } else {
                                    DialogUtils.handleRegisterError(UserRegisterActivity.this,
                                            R.string.alert_dialog_title_register_failed,
                                            message, exception, code);
                                }
                            }

                            @Override
                            public void onSuccess(Object data) {
                                // LoginActivity opens only when the success message is cancelled.
                                // Finishing right after starting it removes this form from the
                                // back stack.
                                DialogInterface.OnCancelListener onCancelListener =
                                        new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(DialogInterface dialog) {
                                                Intent intent = new Intent();
                                                intent.setClass(UserRegisterActivity.this, LoginActivity.class);
                                                intent.putExtra("autoLogin", false);
                                                UserRegisterActivity.this.startActivity(intent);
                                                finish();
                                            }
                                        };

                                DialogUtils.showMessageAlert(UserRegisterActivity.this,
                                        R.string.alert_dialog_title_register_ok,
                                        getString(R.string.alert_dialog_msg_register_ok),
                                        R.string.alert_dialog_msg_account_mail_activation,
                                        R.string.alert_dialog_button_ok,
                                        onCancelListener, false);
                            }

                        };

                        final int progressMessageId = R.string.alert_dialog_msg_registering;
                        final SimpleOperation.SimpleRequest request = new SimpleOperation.SimpleRequest(user);

                        ApplicationBase application = (ApplicationBase) getApplication();
                        // dialogHelper shows the registering message while the application-wide
                        // ops client runs the request.
                        application.opsClient.startProfileUpdate(dialogHelper, callback, progressMessageId, request);
                    }

                } else {
                    Toast.makeText(UserRegisterActivity.this, R.string.error_terms, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

}
