/*
 * Provides the shared base for the user profile screens. It sets the subclass's layout, a
 * three-tab ViewPager (personal, corporate and plate-subscription fragments) with a sliding tab
 * strip, and a DialogManager whose progress dialog is hidden on pause and resumed on resume.
 * Subclasses supply the layout and the error title. They may also override onPagerReady, which
 * runs once after the pager's first update, when the fragments' views can be found from the
 * activity. validateUser reads the form into the profile and reports failures as an error dialog
 * or a toast.
 */
package es.valnerix.apparca.activity;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.sylerio.android.dialog.DialogManager;
import com.mobandme.ada.exceptions.AdaFrameworkException;
import com.mobandme.ada.validators.ValidationResult;

import es.valnerix.apparca.DialogUtils;
import es.valnerix.apparca.R;
import es.valnerix.apparca.fragment.CorporateUserFragment;
import es.valnerix.apparca.fragment.PersonalUserFragment;
import es.valnerix.apparca.fragment.PlateSubscriptionFragment;
import es.valnerix.apparca.widget.DialogTag;
import es.valnerix.apparca.widget.SlidingTabLayout;

import model.user.UserProfile;

import java.util.List;

public abstract class UserBaseActivity extends FragmentActivity {

    /**
     * This is the profile that the tabs edit. Subclasses must assign it, because getPlates,
     * setPlates and validateUser all dereference it.
     */
    UserProfile user;

    DialogManager dialogHelper;
    TabPagerAdapter tabAdapter;
    ViewPager pager;
    SlidingTabLayout tabLayout;

    /**
     * Makes finishUpdate call onPagerReady only on the first update of this activity instance.
     */
    boolean pageInitialized = false;

    private class TabPagerAdapter extends FragmentPagerAdapter {

        Context context;

        public TabPagerAdapter(FragmentManager fragmentManager, Context context) {
            super(fragmentManager);
            this.context = context;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;

            // Positions past 2 would return null, but getCount limits the pager to 0 through 2.
            switch (position) {
                case 0: {
                    fragment = new PersonalUserFragment();
                }
                break;

                case 1: {
                    fragment = new CorporateUserFragment();
                }
                break;

                case 2: {
                    fragment = new PlateSubscriptionFragment();
                }
                break;

                default:
                    break;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public String getPageTitle(int position) {
            String title = null;

            switch (position) {
                case 0:
                    title = context.getString(R.string.fragment_title_user_personal);
                    break;

                case 1:
                    title = context.getString(R.string.fragment_title_user_corporate_name);
                    break;

                case 2:
                    title = context.getString(R.string.fragment_title_user_subscription_data);
                    break;

                default:
                    break;
            }

            return title;
        }

        @Override
        public void finishUpdate (ViewGroup container) {
            // super runs first so the adapter's pending fragment transaction is committed before
            // onPagerReady looks up views inside the fragments.
            super.finishUpdate(container);

            // The page views exist after the first update; notify once
            if (!pageInitialized) {
                onPagerReady();
                pageInitialized = true;
            }
        }
    }

    protected abstract int getErrorTitleResId();

    protected abstract int getLayoutResId();

    protected void onPagerReady() {}

    /**
     * Logs the exception under the concrete class's simple name, shows a short toast, and closes
     * the screen.
     */
    protected void handleException(Throwable exception) {
        Log.e(getClass().getSimpleName(), exception.getMessage(), exception);
        Toast.makeText(UserBaseActivity.this, R.string.error_exception,
                Toast.LENGTH_SHORT).show();
        finish();
    }

    public String[] getPlates() {
        return user.plateNames;
    }

    public void setPlates(String[] plates) {
        user.plateNames = plates;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(getLayoutResId());

        dialogHelper = new DialogManager(this);
        dialogHelper.setHandlerClass(DialogTag.class);

        tabAdapter = new TabPagerAdapter(getSupportFragmentManager(), this);

        pager = (ViewPager) findViewById(R.id.pager);
        // With three pages, a limit of 3 keeps every tab's fragment created, so fields on all tabs
        // exist when the form is bound or validated.
        pager.setOffscreenPageLimit(3);
        pager.setAdapter(tabAdapter);

        tabLayout = (SlidingTabLayout) findViewById(R.id.tabs);
        tabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return ContextCompat.getColor(
                        UserBaseActivity.this, R.color.colorAccent
                );
            }
        });
        tabLayout.setViewPager(pager);
    }

    @Override
    protected void onPause() {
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

    /**
     * Returns true only when field validation, plates, password confirmation and email all pass.
     * The first two failures are gathered into one long toast; a password or email failure gets
     * its own error dialog titled by getErrorTitleResId.
     */
    protected boolean validateUser(UserProfile user) throws AdaFrameworkException {
        boolean validPlates = false;
        boolean validFields = false;
        boolean validate = false;
        StringBuilder sb = new StringBuilder();
        List<ValidationResult> validationResult;

        // The form is read into user before any check, so the checks below see what is on screen.
        user.bind(this, 2);

        // A null array and an empty array both count as having no plates.
        validPlates = (user.plateNames != null && user.plateNames.length > 0);
        validFields = user.validate(this);

        if (validFields && validPlates) {
            // Password and email are checked only after fields and plates pass. Password equality
            // is tested first, so a mismatch hides an invalid email.
            if (!user.password.equals(user.passwordConfirmation)) {
                DialogUtils.showErrorAndFinish(UserBaseActivity.this, getErrorTitleResId(),
                        R.string.error_password_confirmation, false);
            } else if (!DialogUtils.isValidEmail(user.email)) {
                DialogUtils.showErrorAndFinish(UserBaseActivity.this, getErrorTitleResId(),
                        R.string.error_email_not_valid, false);
            } else {
                validate = true;
            }

        } else {
            // Two failed field validations plus no plates give a three-line toast: both validation
            // messages, then the required-plates text, separated by newlines.
            validationResult = user.getValidationResult();

            if (validationResult != null && !validationResult.isEmpty()) {
                for (ValidationResult result : validationResult) {
                    if (sb.length() > 0) {
                        sb.append("\n");
                    }

                    sb.append(result.getMessage());
                }
            }

            if (!validPlates) {
                if (sb.length() > 0) {
                    sb.append("\n");
                }

                sb.append(getString(R.string.error_required_user_plates));
            }

            Toast.makeText(UserBaseActivity.this, sb.toString(), Toast.LENGTH_LONG).show();
        }

        return validate;
    }

}
