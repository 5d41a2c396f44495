/*
 * Builds the profile edit screen on top of UserBaseActivity. onCreate requires a login and takes a
 * clone of the ops client's current user. Once the pager's fragment views exist, onPagerReady
 * binds that copy to the form, locks the username field and wires the update button. The button
 * validates the profile and sends it in a ReceiptRequest via startLogout; on success the
 * response's plates are copied into the edited profile, which then becomes the ops client's user.
 */
package es.valnerix.apparca.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.sylerio.ops.OpsClient;
import com.sylerio.ops.operation.ReceiptOperation;
import com.mobandme.ada.exceptions.AdaFrameworkException;

import es.valnerix.apparca.ApplicationBase;
import es.valnerix.apparca.DialogUtils;
import es.valnerix.apparca.R;

import model.user.UserProfile;

public class UserUpdateActivity extends UserBaseActivity {

    @Override
    protected int getErrorTitleResId() {
        return R.string.alert_dialog_title_update_failed;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.user_update;
    }

    @Override
    protected void onPagerReady() {
        try {
            // Binding happens here rather than in onCreate because the form fields live in the tab
            // fragments, whose views exist only after the pager's first update.
            user.bind(this, 1);
        } catch (Exception e) {
            handleException(e);
        }

        View usernameEdit = findViewById(R.id.edit_user_username);
        // The username cannot be edited on this screen.
        usernameEdit.setEnabled(false);

        Button registerButton = (Button) findViewById(R.id.user_update_button);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean validated = false;

                try {
                    validated = validateUser(user);
                } catch (AdaFrameworkException e) {
                    handleException(e);
                }

                if (validated) {
                    final int progressMessageId = R.string.alert_dialog_msg_updating;
                    final OpsClient.Callback callback = new OpsClient.Callback() {
                        @Override
                        public void onCancel() {
                            finish();
                        }

                        @Override
                        public void onError(Object operation, int code, String message, Throwable exception) {
                            DialogUtils.handleRegisterError(UserUpdateActivity.this,
                                    R.string.alert_dialog_title_update_failed,
                                    message, exception, code);
                        }

                        @Override
                        public void onSuccess(Object data) {
                            UserProfile responseUser = (UserProfile) data;
                            // Only plates and platesByNumber are taken from the response; every
                            // other field keeps its edited value, and updatePlateNames then
                            // updates plateNames from the new plates.
                            user.plates = responseUser.plates;
                            user.platesByNumber = responseUser.platesByNumber;
                            user.updatePlateNames();

                            ApplicationBase application = (ApplicationBase) getApplication();
                            // The edited object becomes the ops client's user only here. Failed or
                            // cancelled updates leave the existing user in place.
                            application.opsClient.opsUser = user;

                            Toast.makeText(UserUpdateActivity.this,
                                    R.string.user_update_success, Toast.LENGTH_LONG).show();
                            DialogUtils.goToMenu(UserUpdateActivity.this);
                        }

                    };

                    final ReceiptOperation.ReceiptRequest request = new ReceiptOperation.ReceiptRequest(user);

                    final ApplicationBase application = (ApplicationBase) getApplication();
                    application.opsClient.startLogout(dialogHelper, callback, progressMessageId, request);
                }
            }

        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DialogUtils.requireLogin(this);

        try {
            ApplicationBase application = (ApplicationBase) getApplication();
            // Edits are made on the result of clone(), not on the object returned by getOPSUser().
            user = (UserProfile) application.opsClient.getOPSUser().clone();

        } catch (Exception e) {
            handleException(e);
        }
    }

}
