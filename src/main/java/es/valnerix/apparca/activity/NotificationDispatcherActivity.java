/*
 * Routes a tapped notification to the right screen using the "user" and "type" strings in its
 * extras. When the app is busy and the logged-in user matches the notification's user, the type
 * picks the target activity. When a different user is logged in, a dialog asks whether to go back
 * to the menu. In any other case the app is relaunched from its launcher intent. Every path passes
 * on the notification extras and ends by finishing this activity, though the dialog path waits for
 * a button press first.
 */
package es.valnerix.apparca.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import es.valnerix.apparca.ApplicationBase;
import es.valnerix.apparca.DialogUtils;
import es.valnerix.apparca.R;

public class NotificationDispatcherActivity extends AppCompatActivity {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Orientacion vertical salvo en Android 8.0
        if (android.os.Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        final Bundle extras = this.getIntent().getExtras();
        final String user = extras.getString("user");
        final String type = extras.getString("type");
        // A value made only of spaces counts as missing because of trim(), and it takes the same
        // toast-and-finish path as null.
        if ((type == null) || (type.trim().length() == 0) ||
            (user == null) || (user.trim().length() == 0)) {
            this.showErrorToast();
            this.finish();
            return;
        }
        final ApplicationBase app = (ApplicationBase) this.getApplication();
        final String usr = app.opsClient.getUser();
        final boolean busy = app.busy;
        // Both conditions need the busy flag and a non-null current user, and the match is an
        // exact, case-sensitive equals.
        if (busy && (usr != null) && usr.equals(user)) {
            // Mismo usuario
            final Intent intent = new Intent();
            // "fine" and "recharge" open the same activity and differ only in the
            // extra_open_fragment index they pass (2 and 1).
            if ("fine".equals(type)) {
                intent.setClass(this, MyTransactionsActivity.class);
                intent.putExtra("extra_open_fragment", 2);
            } else if ("recharge".equals(type)) {
                intent.setClass(this, MyTransactionsActivity.class);
                intent.putExtra("extra_open_fragment", 1);
            } else if ("balance".equals(type)) {
                intent.setClass(this, CreditActivity.class);
            } else if ("unparking".equals(type)) {
                intent.setClass(this, ParkActivity.class);
                // CLEAR_TOP reuses an existing ParkActivity instance in the task and removes the
                // activities above it; all extras, including "type", are forwarded.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtras(extras);
            } else if ("app".equals(type)) {
                intent.setClass(this, MenuActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The "type" key is removed before forwarding, so MenuActivity gets the remaining
                // notification extras without it.
                extras.remove("type");
                intent.putExtras(extras);
            } else {
                // An unrecognised type is treated like a missing one, so no activity is started.
                this.showErrorToast();
                this.finish();
                return;
            }
            this.startActivity(intent);
        } else if (busy && (usr != null)) {
            // Distinto usuario
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.alert_dialog_title_warning);
            DialogUtils.setDialogMessageRes(builder, R.string.alert_dialog_msg_notification_other_user);

            // Botones
            builder.setPositiveButton(R.string.alert_dialog_button_ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(final DialogInterface dialog, final int id) {
                    final Intent intent = new Intent();
                    // Volvemos al menu
                    intent.setClass(NotificationDispatcherActivity.this, MenuActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // The menu receives this flag along with all notification extras, so it can
                    // finish the current session and continue to login.
                    intent.putExtra("extra_finish_and_login", true);
                    intent.putExtras(extras);
                    NotificationDispatcherActivity.this.startActivity(intent);
                    NotificationDispatcherActivity.this.finish();
                }
            });

            // El boton Cancel cierra la actividad completa
            builder.setNegativeButton(R.string.alert_dialog_button_cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(final DialogInterface dialog, final int id) {
                    dialog.cancel();
                    NotificationDispatcherActivity.this.finish();
                }
            });
            final Dialog dialog = builder.create();
            // Only taps outside the dialog are blocked, so the user has to pick one of the two
            // buttons to leave it that way.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            // Returning here skips the finish() at the end, so this activity stays behind the
            // dialog until one of the listeners finishes it.
            return;
        } else {
            // Abrimos la app
            final Intent intent = this.getPackageManager().getLaunchIntentForPackage(this.getPackageName());
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtras(extras);
            this.startActivity(intent);
        }
        // This is reached only after the same-user or relaunch branch has started its activity, so
        // the dispatcher does not stay in the back stack.
        this.finish();
    }

    private void showErrorToast() {
        Toast.makeText(this, R.string.error_notification, Toast.LENGTH_LONG).show();
    }
}
