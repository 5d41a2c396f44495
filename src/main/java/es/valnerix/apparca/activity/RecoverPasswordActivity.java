/*
 * Lets a user ask for password recovery from a user field and a plate field. The send button is
 * enabled only while both fields hold non-blank text, and sending wraps both texts in an
 * EmailRequest for the ops client's startBalance. The operation callback ends in one of three
 * ways: a success dialog that closes the screen, a cancel that closes it at once, or an error
 * dialog chosen from the error code and the current connectivity. The plate field accepts only
 * letters (stored upper-cased) and digits.
 */
package es.valnerix.apparca.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.sylerio.android.dialog.DialogManager;
import com.sylerio.ops.OpsClient;
import com.sylerio.ops.operation.EmailOperation;

import es.valnerix.apparca.ApplicationBase;
import es.valnerix.apparca.DialogUtils;
import es.valnerix.apparca.R;
import es.valnerix.apparca.widget.DialogTag;

public class RecoverPasswordActivity extends FragmentActivity {

    ApplicationBase application;
    /**
     * Created in onCreate with DialogTag as its handler class and passed to each operation start,
     * so the progress dialog it shows is the same one onPause hides and onResume resumes.
     */
    DialogManager dialogHelper;
    OpsClient opsManager;

    /**
     * The send button passes the user field text as email and the plate field text as username, in
     * that order, into EmailRequest. Nothing here trims or checks the texts; the send button state
     * is the only guard against empty input.
     */
    private void recoverPassword(final String email, final String username) {
        // When offline, this shows the alert and returns before any request or progress dialog
        // starts.
        if (!DialogUtils.isNetworkAvailable(RecoverPasswordActivity.this)) {
            DialogUtils.showTypedAlert(RecoverPasswordActivity.this,
                    R.string.alert_dialog_title_offline_error,
                    getString(R.string.alert_dialog_msg_offline_error),
                    -1, R.string.alert_dialog_button_ok,
                    null, 2);
            return;
        }

        final int progressMessageId = R.string.alert_dialog_msg_recovering_password;
        final OpsClient.Callback callback = new OpsClient.Callback() {
            @Override
            public void onCancel() {
                finish();
            }

            @Override
            public void onError(Object operation, int code, String message, Throwable exception) {
                int errorMessageId;

                // Codes -31 and -32 get their own messages. Every other code falls to the generic
                // message, which the branch below turns into the options dialog.
                switch (code) {
                    case -31:
                        errorMessageId = R.string.alert_dialog_msg_recover_password_invalid_email_or_username_error;
                        break;

                    case -32:
                        errorMessageId = R.string.alert_dialog_msg_recover_password_invalid_plate_error;
                        break;

                    default:
                        errorMessageId = R.string.alert_dialog_msg_recover_password_generic_error;
                        break;
                }

                // Connectivity is checked again when the error arrives and takes priority over the
                // code, so a failure while offline shows the offline alert even for code -31.
                if (!DialogUtils.isNetworkAvailable(RecoverPasswordActivity.this)) {
                    DialogUtils.showTypedAlert(RecoverPasswordActivity.this,
                            R.string.alert_dialog_title_offline_error,
                            getString(R.string.alert_dialog_msg_offline_error),
                            -1, R.string.alert_dialog_button_ok,
                            null, 2);
                } else {
                    // A generic error gets the system error dialog with the password-recovery
                    // options text instead of a plain alert with an OK button.
                    if (errorMessageId == R.string.alert_dialog_msg_recover_password_generic_error) {
                        DialogUtils.showSystemErrorWithOptions(RecoverPasswordActivity.this,
                                R.string.alert_dialog_title_recover_password_error, false,
                                R.string.system_error_other_options_password_recover_password);

                    } else {
                        DialogUtils.showErrorAlert(RecoverPasswordActivity.this,
                                R.string.alert_dialog_title_recover_password_error,
                                errorMessageId, R.string.alert_dialog_button_ok);
                    }
                }
            }

            @Override
            public void onSuccess(Object data) {
                // The screen stays open until the success dialog's callback runs, and that
                // callback finishes the activity.
                DialogUtils.showDialog(RecoverPasswordActivity.this,
                        R.string.alert_dialog_title_recover_password_ok,
                        R.string.alert_dialog_msg_recover_password_ok, R.string.alert_dialog_button_ok,
                        null, new DialogUtils.ResultCallback() {
                            @Override
                            public void onHandle(Object object) { finish(); }
                        });
            }
        };

        EmailOperation.EmailRequest request = new EmailOperation.EmailRequest(email, username);
        // The progress message id goes with the request so that dialogHelper shows it while the
        // operation runs.
        opsManager.startBalance(dialogHelper, callback, progressMessageId, request);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        application = (ApplicationBase) getApplication();
        dialogHelper = new DialogManager(this);
        dialogHelper.setHandlerClass(DialogTag.class);
        opsManager = application.opsClient;

        setContentView(R.layout.restore_password);

        final EditText userEdit = (EditText) findViewById(R.id.recover_user);
        final EditText plateEdit = (EditText) findViewById(R.id.recover_plate);
        final Button sendButton = (Button) findViewById(R.id.recover_send);
        final Button cancelButton = (Button) findViewById(R.id.recover_cancel);

        TextWatcher editTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                boolean ready = false;

                // Both fields must hold something besides whitespace: "AB12" and "x" enable send,
                // while "   " in either field disables it. Both fields are read on every change,
                // so the result is correct whichever field changed.
                if ((userEdit.getText().toString().trim().length() > 0) &&
                        (plateEdit.getText().toString().trim().length() > 0)) {
                    ready = true;
                }

                sendButton.setEnabled(ready);
            }
        };

        userEdit.addTextChangedListener(editTextWatcher);

        // Plate input keeps only digits and letters, letters upper-cased
        plateEdit.setFilters(new InputFilter[]{
                new InputFilter() {
                    @Override
                    public CharSequence filter(CharSequence source, int start, int end,
                                               Spanned dest, int dstart, int dend) {
                        char c;
                        String sour;
                        StringBuilder sb = new StringBuilder();

                        // Only the inserted range [start, end) is scanned, so typing "ab-1 2"
                        // yields "AB12": letters are upper-cased, digits are kept, and the dash
                        // and spaces are dropped.
                        for (int i = start; i < end; i++) {
                            c = source.charAt(i);
                            if (Character.isLetter(c)) {
                                sb.append(String.format("%s", c).toUpperCase());
                            } else if (Character.isDigit(c)) {
                                sb.append(c);
                            }
                        }
                        // The returned string always replaces the inserted text, so an insertion
                        // with no letters or digits becomes empty and is discarded.
                        sour = sb.toString();
                        return sour;
                    }
                }
        });
        // The same watcher is on both fields, so editing either one re-evaluates the send button.
        plateEdit.addTextChangedListener(editTextWatcher);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recoverPassword(userEdit.getText().toString(), plateEdit.getText().toString());
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onPause() {
        // The progress dialog is hidden while the activity is paused, and onResume asks the helper
        // to resume it.
        if (dialogHelper != null) {
            dialogHelper.hideProgress();
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (dialogHelper != null) {
            dialogHelper.resumeProgress();
        }
    }

}
