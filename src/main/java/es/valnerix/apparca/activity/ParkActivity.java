/*
 * Runs the parking screen: the user picks one of their plates, a tariff request loads options for
 * it, and the screen moves between the EMPTY, PARK and PARKED values of ParkState to choose an
 * option, confirm a parking, renew it or finish it. onCreate reads the free-space extras and calls
 * setContentView, which binds every view and listener. Choosing a plate in the spinner starts
 * loadPlateInfo, and the confirm, renew and finish buttons start remote operations through
 * application.opsClient with callback objects that receive the result. setParkState drives view
 * visibility and stores the wanted state in requestedState, while applyMapState draws the markers
 * for a state and records it in mapState, so map work can wait until the map is ready. Map events,
 * the locator and the location button move a park marker that the confirm button reads, and
 * onDestroy sets destroyed and nulls the fields, which the guarded entry points check first.
 */
package es.valnerix.apparca.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.geometry.Point;
import com.sylerio.android.location.BaseLocator;
import com.sylerio.ops.OpsClient;
import com.sylerio.ops.operation.AdOperation;
import com.sylerio.ops.operation.ReceiptOperation;
import com.sylerio.ops.operation.TariffOperation;
import com.sylerio.ops.operation.DetailOperation;
import com.sylerio.ops.util.ApiCodec;

import es.valnerix.apparca.DialogUtils;
import es.valnerix.apparca.MapRouteLauncher;
import es.valnerix.apparca.R;
import es.valnerix.apparca.activity.dialog.ParkingInfoDialogActivity;
import es.valnerix.apparca.widget.CustomSpinner;

import app.model.TariffResponse;
import model.user.UserProfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * Parking activity on top of CommonMapActivity. requestedState is the state the views show and
 * mapState the state last drawn on the map; they differ while the map is not ready, and each
 * applyMapState call sets mapState equal to its argument.
 */
@SuppressLint({"InflateParams", "ClickableViewAccessibility"})
public class ParkActivity extends CommonMapActivity {
    /**
     * Park option data.
     *
     */
    static class ParkOption {
        /** Option label. */
        String label;
        /** Option cost. */
        String costText;
        /** Whether the option is available. */
        boolean available;
        /** Option tariff code. */
        String tariffCode;
        /** Option resource code. */
        String resourceCode;

        /**
         * Constructor.
         *
         */
        public ParkOption() {
        }

        /**
         * Constructor.
         *
         */
        public ParkOption(Context context,
                TariffOperation.TariffResponse.TariffResult.Tariff tariff,
                UserProfile.Plate plate,
                SparseIntArray costs) {
            // Each branch below fills this local, and it is copied into the field only at the end
            // of the constructor.
            String costText;

            // A null tariff builds the placeholder entry: the unselected label, not available and
            // no codes. selectOption and ParkTypeItemView compare labels with that same string to
            // draw it in italics.
            if (tariff == null) {
                label = context.getString(R.string.park_option_unselected);
                available = false;
                tariffCode = null;
                resourceCode = null;
                costText = "";
            } else {
                // The key is checked first because SparseIntArray.get returns 0 for a missing key,
                // which would be shown as a real price; null gives an empty cost text instead.
                // E.g. costs {104 → 150}: tariff 104 gets cost 150, tariff 105 gets null.
                Integer cost = ((costs != null) && (costs.indexOfKey(tariff.id) > -1)) ? costs.get(tariff.id) : null;

                // getDescriptionResource returns -1 for an id it does not handle, so label is left
                // null in that case instead of calling getString with an invalid id.
                int labelId = getDescriptionResource(tariff.id, plate);
                label = (labelId > 0) ? context.getString(labelId) : null;
                // Availability is copied straight from the tariff's refundable flag.
                available = tariff.refundable;

                // Ids 101 and 103 use fixed tariff codes and no resource code; 102 picks a plate
                // sector with esro true; 104, 105 and 106 pick a sector with esro false and also
                // send their own id as the resource code.
                switch (tariff.id) {
                case 101:
                    tariffCode = Integer.toString(70001);
                    resourceCode = null;
                    costText = "";
                    break;
                // Only 102 uses the day-fraction price string; 104 to 106 use the plain unit-cost
                // string. Both fill the amount from DialogUtils.formatEuros, and a missing cost
                // gives an empty text.
                case 102:
                    tariffCode = findTariffCode(plate, true);
                    resourceCode = null;
                    if (cost == null) {
                        costText = "";
                    } else {
                        costText = String.format(context.getString(R.string.park_option_price_unit_cost_day_fraction), DialogUtils.formatEuros(cost));
                    }
                    break;
                case 103:
                    tariffCode = Integer.toString(70002);
                    resourceCode = null;
                    costText = "";
                    break;
                case 104:
                    tariffCode = findTariffCode(plate, false);
                    resourceCode = Integer.toString(tariff.id);
                    if (cost == null) {
                        costText = "";
                    } else {
                        costText = String.format(context.getString(R.string.park_option_price_unit_cost), DialogUtils.formatEuros(cost));
                    }
                    break;
                case 105:
                    tariffCode = findTariffCode(plate, false);
                    resourceCode = Integer.toString(tariff.id);
                    if (cost == null) {
                        costText = "";
                    } else {
                        costText = String.format(context.getString(R.string.park_option_price_unit_cost), DialogUtils.formatEuros(cost));
                    }
                    break;
                case 106:
                    tariffCode = findTariffCode(plate, false);
                    resourceCode = Integer.toString(tariff.id);
                    if (cost == null) {
                        costText = "";
                    } else {
                        costText = String.format(context.getString(R.string.park_option_price_unit_cost), DialogUtils.formatEuros(cost));
                    }
                    break;
                default:
                    return;
                }
            }

            // Assigned last so every branch above only has to set the local variable.
            this.costText = costText;
        }

        /**
         * Obtiene el recurso de texto asociado al tipo de plaza.
         *
         * @return El id del recurso.
         */
        public static int getDescriptionResource(int option, UserProfile.Plate plate) {
            // -1 stays for any option outside the switch; the constructor treats only values above
            // zero as a resource id.
            int id = -1;

            switch (option) {
            case 101:
                // For 101 and 103 the text also depends on whether plate.plateType equals "5", so
                // plate must be non-null for those ids; the other ids never read plate.
                if (plate.plateType.equals("5")) {
                    id = R.string.park_option_desc_ESRO_non_resident_res;
                } else {
                    id = R.string.park_option_desc_ESRO_non_resident_rot;
                }
                break;
            case 102:
                id = R.string.park_option_desc_ESRO_resident;
                break;
            case 103:
                if (plate.plateType.equals("5")) {
                    id = R.string.park_option_desc_ESRE_non_resident_res;
                } else {
                    id = R.string.park_option_desc_ESRE_non_resident_rot;
                }
                break;
            case 104:
                id = R.string.park_option_desc_resident_1_day;
                break;
            case 105:
                id = R.string.park_option_desc_resident_5_days;
                break;
            case 106:
                id = R.string.park_option_desc_resident_20_days;
                break;
            }

            return id;
        }

        /**
         * Finds the sector code of the plate matching the zone type, or the
         * default code when none matches.
         *
         */
        private String findTariffCode(UserProfile.Plate plate, boolean esro) {
            // A plate without sector names returns null, which is different from the fixed
            // fallback returned when names exist but none matches.
            if ((plate.sectors == null)
                    || (plate.sectors.sectorNames == null)
                    || (plate.sectors.sectorNames.length < 1)) {
                return null;
            }

            // Returns the first sector whose DialogUtils.isResidentZone result equals the esro
            // flag; a null result skips the name. E.g. names [A, B] with null for A and true for B
            // return B when esro is true, and the fallback when esro is false.
            for (String name : plate.sectors.sectorNames) {
                Boolean residentZone = DialogUtils.isResidentZone(name);
                if (residentZone != null) {
                    if (esro == residentZone) {
                        return name;
                    }
                }
            }

            // The fallback is one of the same two fixed codes used for ids 101 and 103, chosen by
            // the esro flag.
            return Integer.toString((esro) ? 70001 : 70002);
        }

        /**
         * Check if this option is of a known type.
         *
         */
        public static boolean isKnownType(TariffOperation.TariffResponse.TariffResult.Tariff tariff) {
            boolean known;

            // True for exactly the six ids the constructor switch handles. Unlike isEsre and
            // isEsro, tariff must be non-null here.
            switch (tariff.id) {
            case 101:
            case 102:
            case 103:
            case 104:
            case 105:
            case 106:
                known = true;
                break;
            default:
                known = false;
            }

            return known;
        }

        /**
         * Check if this option is of type esre.
         *
         */
        public static boolean isEsre(TariffOperation.TariffResponse.TariffResult.Tariff tariff) {
            // Null-tolerant; true only for id 103.
            return (tariff != null) && (tariff.id == 103);
        }

        /**
         * Check if this option is of type esro.
         *
         */
        public static boolean isEsro(TariffOperation.TariffResponse.TariffResult.Tariff tariff) {
            // Null-tolerant; true only for id 101.
            return (tariff != null) && (tariff.id == 101);
        }
    }

    // EMPTY hides the bottom table and all markers; PARK shows the option selectors, reference
    // edit and confirm button and enables drawing on the map; PARKED shows the park summary with
    // the finish and renew buttons when their flags allow.
    enum ParkState {
        EMPTY,
        PARK,
        PARKED;
    }

    /**
     * Feature touched event.
     *
     */
    String featureTouchedEvent;

    /**
     * Map clicked event.
     *
     */
    String mapClickedEvent;

    /**
     * Map double tap event.
     *
     */
    String mapDoubleTapEvent;

    /**
     * FCM registration id.
     *
     */
    String registrationId;

    /**
     * Intent extras.
     *
     */
    Bundle intentExtras;

    /**
     * Temporary listener to cancel alertdialogs.
     *
     */
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            // parkVehicle and unparkVehicle pass this listener to their progress dialog, so
            // cancelling that dialog cancels the running operations and returns the screen to
            // EMPTY.
            cancelOperations();
            setParkState(ParkState.EMPTY, null);
        }
    };

    /**
     * Activity internal state.
     *
     */
    ParkState requestedState = ParkState.EMPTY;

    /**
     * State of the map.
     *
     */
    ParkState mapState = ParkState.EMPTY;

    /**
     * Selected option cost when unparking.
     *
     */
    Integer unparkCost;

    /**
     * Selected option hours when unparking.
     *
     */
    int unparkTime;

    /**
     * Selected option date when unparking.
     *
     */
    String unparkDate;

    /**
     * Plate spinner.
     *
     */
    CustomSpinner plateSpinner;

    /**
     * Plate spinner adapter.
     *
     */
    ArrayAdapter<String> plateAdapter;

    /**
     * Plates in the spinner.
     *
     */
    ArrayList<String> plates;

    /**
     * Number of plates of the user.
     *
     */
    int plateCount = 0;

    /** Index of the esro option in the adapter. */
    int esroIndex = -1;

    /** Index of the esre option in the adapter. */
    int esreIndex = -1;

    /**
     * Park type spinner.
     *
     */
    TextView parkTypeSpinnerText;

    /**
     * Park type.
     *
     */
    TextView parkTypeText;

    /**
     * Park reference.
     *
     */
    TextView parkReferenceText;

    /**
     * Text for renew info view.
     */
    TextView renewInfoText;

    /**
     * Credit label.
     *
     */
    TextView creditText;

    /**
     * Time count.
     *
     */
    TextView timeStartText;

    /** Text for initial map user interaction. */
    TextView mapHelpText;

    /**
     * Reference edittext.
     *
     */
    EditText referenceEdit;

    /**
     * Time row.
     *
     */
    TableRow timeStartRow;

    /**
     * "Confirm" button.
     *
     */
    View confirmButton;

    /**
     * "Finish" button.
     *
     */
    View finishButton;

    /**
     * "Renew" button.
     *
     */
    View renewButton;

    /**
     * "esro" button.
     *
     */
    View esroOption;

    /**
     * "esre" button.
     *
     */
    View esreOption;

    /**
     * "Renew info" container.
     *
     */
    View renewInfo;

    /**
     * Timetable and tariffs info button.
     *
     */
    ImageView infoButton;

    /**
     * Layout inside the scroll view.
     *
     */
    View scrollLayout;

    /**
     * Free space id.
     *
     */
    String freeSpaceId;

    /**
     * Free space latitude.
     *
     */
    Double freeSpaceLatitude;

    /**
     * Free space longitude.
     *
     */
    Double freeSpaceLongitude;

    /**
     * Free space CRS.
     *
     */
    String freeSpaceCrs;

    /**
     * Whether the free space is valid and selected.
     *
     */
    boolean freeSpaceSelected;

    /**
     * User latitude.
     *
     */
    Double userLatitude;

    /**
     * User longitude.
     *
     */
    Double userLongitude;

    /**
     * User park latitude.
     *
     */
    Double parkLatitude;

    /**
     * User park longitude.
     *
     */
    Double parkLongitude;

    /**
     * Selected option.
     *
     */
    ParkOption selectedOption;

    /**
     * Park options shown in the park type list.
     *
     */
    ArrayList<ParkOption> parkOptions;

    /**
     * Whether should show the renew or not.
     *
     */
    boolean showRenewButton;

    /**
     * Whether should show the finish or not.
     *
     */
    boolean showFinishButton;

    /** If renew info should be shown */
    boolean showRenewInfo;

    /**
     * Bottom layout of the drawer, holds the current params and the action
     * buttons.
     *
     */
    TableLayout bottomTable;

    /**
     * Ask container.
     *
     */
    View collabAskView;

    /**
     * Thank container.
     *
     */
    View collabThankView;

    /**
     * Ops user model.
     *
     */
    UserProfile opsUser;

    /**
     * Plate selector hint text size.
     *
     */
    Integer hintTextSize;

    /**
     * Hint text for the plate spinner.
     *
     */
    String selectPlateHint;

    /**
     * Adapter for the park type list.
     *
     */
    BaseAdapter optionAdapter = new BaseAdapter() {
        @Override
        public ParkOption getItem(int position) {
            // Reads parkOptions directly, so the list shows whatever that field holds when the
            // dialog is built; parkOptions must be non-null before showParkOptionDialog runs.
            return parkOptions.get(position);
        }

        @Override
        public int getCount() {
            return parkOptions.size();
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids change whenever parkOptions is reordered.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ParkOption item = getItem(position);
            // This adapter only ever creates ParkTypeItemView rows, so a recycled view can be cast
            // without a check.
            ParkTypeItemView view = (ParkTypeItemView)convertView;

            if (view == null) {
                view = new ParkTypeItemView(parent.getContext());
            }

            // Label and cost text come from the ParkOption built for this position; a placeholder
            // option gets its italic style inside setDescription.
            view.setDescription(item.label);
            view.setPrice(item.costText);

            return view;
        }
    };

    /**
     * On locate listener.
     *
     */
    private final View.OnClickListener locateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // Tapping the unconfirmed marker feeds its own coordinates, in the map projection,
            // through the feature-touched path of onMapEvent, so it becomes the park location
            // exactly as a touch on the map feature would.
            final Point point = mapFacade.getParkUnconfirmedLocationInProjection(getFacade().getMapFacade().getMap().getProjection());
            // Post with event [X,Y] and real projection
            onMapEvent(featureTouchedEvent, point.getX(), point.getY(), point.getProjection());
        }
    };

    /**
     * Whether the first map resize has not been handled yet.
     *
     */
    boolean firstEvent = true;

    /**
     * Flag to indicate that the activity is being destroyed.
     *
     */
    boolean destroyed = false;

    /**
     * Whether the credit has already been requested.
     *
     */
    private boolean loaded = false;

    @Override
    protected boolean shouldShowLoading() {
        // Returns true unconditionally to the base class's loading check.
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Tracking stays off here; applyMapState turns it on when a state other than EMPTY is
        // drawn with a locator available.
        setLocationTracking(false);

        // Get the free space.
        Bundle extras = getIntent().getExtras();

        intentExtras = extras;

        selectPlateHint = getString(R.string.select_plate_spinner_hint_text);

        // Si nos pasan ID de un 'hueco' para mover el marcador de posición.
        freeSpaceId = (extras != null) ? extras.getString("freeSpaceId") : null;
        // Bundle.getDouble returns 0.0 for a missing key, so with any extras bundle these
        // coordinates are non-null; the free-space code elsewhere therefore also requires
        // freeSpaceId to be non-null.
        freeSpaceLatitude = (extras != null) ? Double.valueOf(extras.getDouble("freeSpaceLat")) : null;
        freeSpaceLongitude = (extras != null) ? Double.valueOf(extras.getDouble("freeSpaceLon")) : null;
        freeSpaceCrs = (extras != null) ? extras.getString("freeSpaceCRS") : null;

        registrationId = application.getFCMRegistrationId();

        // plates must exist before setContentView, because bindViews builds plateAdapter over this
        // same list instance and later code mutates it in place.
        plates = new ArrayList<String>();
        plateCount = 0;

        // The overridden setContentView calls bindViews, so all view fields and listeners are set
        // once this returns.
        setContentView(R.layout.park);
    }

    /**
     * Binds the views to the according ids.
     *
     */
    protected void bindViews() {
        // Runs from setContentView; besides finding views it installs every button and spinner
        // listener, so it must run before any setParkState call touches these views.
        drawerContainer = findViewById(R.id.mapviewer_container_layout);
        mapContainerParent = findViewById(R.id.mapviewer_container_layout_parent);
        mapPanel = findViewById(R.id.mapviewer_drawer_layout);
        findViewById(R.id.mapviewer_push_drawer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The drawer toggle only asks the base class to refresh the drawer.
                refreshDrawer();
            }
        });

        plateSpinner = (CustomSpinner) findViewById(R.id.park_plate);
        plateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Si la posición seleccionada es 0 (hint) entonces el estado
                // debe ser EMPTY.
                if ((position > 0) || (plateCount == 1)) {
                    String plate = plates.get(position);
                    // The state change does not happen here; loadPlateInfo starts a remote request
                    // and its callback receives the answer.
                    loadPlateInfo(plate);
                } else {
                    setParkState(ParkState.EMPTY, null);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // NOOP.
            }
        });

        // Text size used by getView when the hint is wider than the spinner.
        hintTextSize = getResources().getInteger(R.integer.plate_selector_hint_text_size);
        plateAdapter = new ArrayAdapter<String>(this, R.layout.custom_plate_spinner_item, plates) {
                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    // The hint row is kept out of the dropdown by returning a zero-height, GONE
                    // TextView tagged with hint_item, so the hint cannot be picked from the list.
                    if ((position == 0) && (plateCount != 1)) {
                        if ((convertView == null) || (convertView.getTag(R.id.hint_item) == null)) {
                            TextView hintView = new TextView(getContext());
                            convertView = hintView;
                            hintView.setHeight(0);
                            hintView.setVisibility(View.GONE);
                            convertView.setTag(R.id.hint_item, Boolean.TRUE);
                        }
                    } else {
                        // A recycled hint placeholder is not a normal row, so it is dropped and
                        // the superclass inflates a fresh one.
                        if ((convertView != null) && convertView.getTag(R.id.hint_item) != null) {
                            convertView = null;
                        }

                        convertView = super.getDropDownView(position, convertView, parent);
                    }

                    return convertView;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // In the closed spinner, the hint entry is shown as the hint of text1 with
                    // empty text, not as a selected value.
                    convertView = super.getView(position, convertView, parent);

                    if ((position == 0) && (plateCount != 1)) {
                        // The hint_item tag caches the text1 view on the row, so later calls skip
                        // the findViewById lookup.
                        TextView hintTextView = (TextView)convertView.getTag(R.id.hint_item);
                        if (hintTextView == null) {
                            hintTextView = (TextView)convertView.findViewById(android.R.id.text1);
                            convertView.setTag(R.id.hint_item, hintTextView);
                        }

                        // Measures the current text without limits before clearing it; when wider
                        // than the spinner the smaller configured size is applied. E.g. a measured
                        // width of 420 against a 300 pixel spinner shrinks the font, 250 leaves it
                        // unchanged.
                        hintTextView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                        int hintSize = hintTextView.getMeasuredWidth();
                        hintTextView.setText("");
                        if (hintSize > plateSpinner.getWidth()) {
                            hintTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, hintTextSize);
                        }
                        hintTextView.setHint(getItem(0));
                    }

                    return convertView;
                }
            };
        // Normal dropdown rows use the platform spinner dropdown layout; only the closed view uses
        // the custom item layout.
        plateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        plateSpinner.setAdapter(plateAdapter);

        parkTypeSpinnerText = (TextView) findViewById(R.id.park_type_spinner_text);
        parkTypeSpinnerText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the list of all parkOptions, used when setParkState is called in PARK with
                // reach true.
                showParkOptionDialog();
            }
        });

        parkTypeText = (TextView) findViewById(R.id.park_type_text);
        parkReferenceText = (TextView) findViewById(R.id.park_reference_text);
        renewInfoText = (TextView) findViewById(R.id.park_renew_info_text);
        creditText = (TextView) findViewById(R.id.park_credit);
        timeStartText = (TextView) findViewById(R.id.park_time_start_text);
        referenceEdit = (EditText) findViewById(R.id.park_reference_edit);
        timeStartRow = (TableRow) findViewById(R.id.park_time_start_row);
        renewInfo = findViewById(R.id.park_renew_info);

        scrollView = (ScrollView) findViewById(R.id.scrollview);
        scrollLayout = findViewById(R.id.scrollview_layout);
        bottomTable = (TableLayout) findViewById(R.id.park_bottom);
        collabAskView = findViewById(R.id.mapviewer_sample_collab_ask);
        collabThankView = findViewById(R.id.mapviewer_sample_collab_thank);

        findViewById(R.id.park_add_plate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the add-plate dialog; the remote update and reselection happen in
                // addPlate's callbacks.
                addPlate();
            }
        });

        // refreshPlates reads plateNames from this object and addPlate replaces its plates in
        // place, so this one instance is shared by both.
        opsUser = application.opsClient.getOPSUser();

        confirmButton = findViewById(R.id.park_confirm);

        // On confirm listener.
        View.OnClickListener onConfirm = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Shared by the confirm and renew buttons. The park position is reset first and
                // read again from the facade marker on each click; any exception while reading it
                // is treated as having no location.
                parkLatitude = null;
                parkLongitude = null;

                try {
                    if (getFacade() != null) {
                        final Point point = getFacade().getParkLocation();
                        if (point != null) {
                            parkLongitude = point.getX();
                            parkLatitude = point.getY();
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    parkLatitude = parkLongitude = null;
                }

                // Parks at once when a position exists or the user ticked the checkbox in
                // showNoLocationDialog before; otherwise that dialog asks first. Both paths read
                // selectedOption, so an option must have been chosen.
                if (((parkLatitude != null) && (parkLongitude != null)) || application.isParkConfirmDialogHidden()) {
                    String plate = plateSpinner.getSelectedItem().toString();

                    parkVehicle(plate, selectedOption.tariffCode, selectedOption.resourceCode, v);
                } else {
                    // No hay localización
                    showNoLocationDialog(v);
                }
            }
        };

        confirmButton.setOnClickListener(onConfirm);

        renewButton = findViewById(R.id.park_renew);
        // Renew reuses the confirm handler, so it also goes through parkVehicle with the selected
        // option.
        renewButton.setOnClickListener(onConfirm);

        esroOption = findViewById(R.id.park_type_esro);
        esroOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The esro and esre buttons behave as a pair: choosing one clears the other only
                // when the other is visible, and the option is taken from parkOptions at the
                // stored index. setParkState shows each button only when its index is not -1.
                esroOption.setSelected(true);
                if (esreOption.getVisibility() == View.VISIBLE) {
                    esreOption.setSelected(false);
                }
                selectedOption = parkOptions.get(esroIndex);
                confirmButton.setEnabled(true);
            }
        });

        esreOption = findViewById(R.id.park_type_esre);
        esreOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (esroOption.getVisibility() == View.VISIBLE) {
                    esroOption.setSelected(false);
                }
                esreOption.setSelected(true);
                selectedOption = parkOptions.get(esreIndex);
                confirmButton.setEnabled(true);
            }
        });

        finishButton = findViewById(R.id.park_finish);
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The plate is the spinner's selected text; unlike parkVehicle, unparkVehicle does
                // not compare it with the hint.
                String plate = plateSpinner.getSelectedItem().toString();

                unparkVehicle(plate, v);
            }
        });

        infoButton = (ImageView)findViewById(R.id.park_info);
        infoButton.setClickable(true);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // application.config holds the tariff data; when it is null a data access error is
                // shown instead of the timetable dialog.
                TariffResponse tariffResponse = application.config;

                if (tariffResponse == null) {
                    DialogUtils.showSystemError(ParkActivity.this, R.string.alert_dialog_title_data_access_error, false);
                } else {
                    showTimetableDialog(tariffResponse);
                }
            }
        });
    }

    // Rebuilds the plate list, then selects the plate named in the intent extras or, without one,
    // defaultPlateIndex. A requested plate the user does not own shows an error through
    // showErrorAndFinish and resets to EMPTY.
    protected void refreshPlateSpinnerState() {
        refreshPlates();

        // skipDefault true leaves the selection alone here, since the code below chooses it.
        refreshPlateSpinner(true);

        // Seleccionar matrícula en el spinner.
        String plate = null;
        if (intentExtras != null) {
            plate = intentExtras.getString("plate");
        }

        if ((plate != null) && (plates.contains(plate) == false)) {
            DialogUtils.showErrorAndFinish(this, R.string.alert_dialog_title_plate_access_error, R.string.error_plate_not_found, false);
            setParkState(ParkState.EMPTY, null);
        } else if (plates.size() > 0) {
            // Obtenemos la posición de la primera plaza y la
            // seleccionamos.
            int index = -1;
            // E.g. plates [hint, A, B] with extra plate B give index 2; without the extra,
            // defaultPlateIndex gives 0, the hint, which the spinner listener turns into the EMPTY
            // state.
            if (plate != null) {
                index = plates.indexOf(plate);
            }
            if (index == -1) {
                index = defaultPlateIndex();
            }
            if (index > -1) {
                plateSpinner.setSelection(index);
            }
        }
    }

    /**
     * Returns the index of the plate which should be initially selected.
     *
     * @return The plate index.
     */
    int defaultPlateIndex() {
        // 0 is the hint row when there are two or more plates and the only plate when there is
        // one.
        return 0;
    }

    void refreshPlateSpinner(boolean skipDefault) {
        // Tells the adapter that plates changed; with skipDefault false it also moves the
        // selection to defaultPlateIndex.
        plateAdapter.notifyDataSetChanged();
        if (skipDefault == false) {
            plateSpinner.setSelection(defaultPlateIndex());
        }
    }

    /**
     * Refresh the list of plates.
     *
     * <ul>
     * <li>The hint is listed first when there is more than one plate.</li>
     * </ul>
     *
     */
    private void refreshPlates() {
        // An empty or missing plateNames leaves plates as it was. Otherwise the list is rebuilt,
        // with the hint first unless there is exactly one name, and plateCount keeps the name
        // count for the adapter and listener. E.g. [A] gives [A], count 1; [A, B] gives [hint, A,
        // B], count 2.
        if ((opsUser.plateNames != null) && (opsUser.plateNames.length > 0)) {
            plates.clear();
            if (opsUser.plateNames.length != 1) plates.add(selectPlateHint);
            plateCount = opsUser.plateNames.length;
            plates.addAll(Arrays.asList(opsUser.plateNames));
        }
    }

    /**
     * Attempts to load the plate info remotely.
     *
     */
    private void loadPlateInfo(String plate) {
        // The request carries the plate and mobileUserId; the operation returned by
        // opsClient.startRefund is handed to the callback's trackOperation, with a loading message
        // shown meanwhile.
        CommonMapActivity.OperationCallback callback = new PlateLoadCallback(this, plate);
        TariffOperation.TariffRequest request = new TariffOperation.TariffRequest(plate, null, mobileUserId);

        callback.trackOperation(application.opsClient.startRefund(progressDialog, callback, R.string.alert_dialog_msg_loading, request));
    }

    /**
     * Parks the selected vehicle.
     *
     */
    private void parkVehicle(String plate, String tariff, String option, View view) {
        // Ignores the call after onDestroy, when the view fields have been nulled.
        if (destroyed) {
            return;
        }

        // With several plates the hint text can be the selected item; a case-insensitive match
        // with it stops parking without a real plate.
        if ((plate != null) && plate.equalsIgnoreCase(selectPlateHint)) {
            DialogUtils.showErrorAlert(this, R.string.alert_dialog_title_error, R.string.alert_dialog_msg_error_park_plate_selected, R.string.alert_dialog_button_ok);
            return;
        }

        // The pressed button is disabled here and passed on to the handler and callback;
        // setParkState enables renew and finish again on its next call.
        view.setEnabled(false);

        int progressId = R.string.alert_dialog_msg_confirming_parking;
        int messageId = R.string.alert_dialog_title_park_error;
        
        // showDialog returns an id for the progress dialog, which is passed to the handler and
        // callback together with the error title; cancelling the dialog runs cancelListener.
        int processDialogId = showDialog(progressId, cancelListener);
        
        ParkOperationHandler handler = new ParkOperationHandler(this, processDialogId, plate, view, tariff);

        // renew is false here, so startParkOperation sends the request through startStatus.
        startParkOperation(plate, tariff, option, handler, false, processDialogId, messageId, view);
    }

    /**
     * Unparks the selected vehicle.
     *
     */
    private void unparkVehicle(String plate, View view) {
        // Same guard as parkVehicle: nothing runs once the activity is destroyed.
        if (destroyed) {
            return;
        }

        view.setEnabled(false);

        int progressId = R.string.alert_dialog_msg_confirming_unparking;
        int messageId = R.string.alert_dialog_title_unpark_error;

        // The unpark progress dialog also uses cancelListener, so cancelling it resets the screen
        // to EMPTY.
        int processDialogId = showDialog(progressId, cancelListener);
        
        UnparkHandler handler = new UnparkHandler(this, processDialogId, plate, view);
        startUnparkOperation(plate, handler, processDialogId, messageId, view);
    }

    /**
     * Starts the park or renew operation.
     *
     */
    private void startParkOperation(String plate, String tariff, String option, DialogUtils.ResultCallback handler, boolean renew, int dialogId, int errorTitleId, View view) {
        // The handler is wrapped in ParkRetryCallback with the view, dialog id and error title.
        // renew chooses startCancel over startStatus; -1 goes in the message argument where
        // loadPlateInfo passes a string id, since the caller already shows its own progress
        // dialog.
        CommonMapActivity.OperationCallback callback = new ParkRetryCallback(this, handler, view, dialogId, errorTitleId);
        AdOperation.AdRequest request = new AdOperation.AdRequest(plate, null, tariff, option);

        callback.trackOperation(renew
                ? application.opsClient.startCancel(progressDialog, callback, -1, request)
                : application.opsClient.startStatus(progressDialog, callback, -1, request));
    }

    /**
     * Starts the unpark operation.
     *
     */
    private void startUnparkOperation(String plate, DialogUtils.ResultCallback handler, int dialogId, int errorTitleId, View view) {
        // Checked again here because this method is called separately from unparkVehicle's own
        // guard.
        if (destroyed) {
            return;
        }

        // Unlike the park path, this callback also receives the plate; the request is a detail
        // request for that plate sent through startConfirm.
        CommonMapActivity.OperationCallback callback = new ParkRetryWithCodeCallback(this, handler, view, dialogId, plate, errorTitleId);
        DetailOperation.DetailRequest request = new DetailOperation.DetailRequest(plate, null);

        callback.trackOperation(application.opsClient.startConfirm(progressDialog, callback, -1, request));
    }

    /**
     * Requests the user credit.
     *
     */
    private void loadCredit() {
        // Called from onResume only while loaded is false, so the credit is requested once per
        // activity instance.
        CommonMapActivity.OperationCallback callback = new CreditCallback(this);

        callback.trackOperation(application.opsClient.startQuickPayCheck(progressDialog, callback, R.string.alert_dialog_msg_loading));
    }

    /**
     * <ul>
     * <li>Asks for a new plate and updates the user profile with it.</li>
     * <li>On success the new plate is moved first and selected.</li>
     * </ul>
     *
     */
    private void addPlate() {
        // No dialog is opened once the activity is destroyed.
        if (destroyed) {
            return;
        }

        DialogUtils.showAddPlateDialog(this, new DialogUtils.ResultCallback() {
                @Override
                public void onHandle(final Object response) {
                    // The add-plate dialog hands back the entered plate as a String.
                    final String plate = (String) response;
                    OpsClient.Callback hCallback = new OpsClient.Callback() {
                        @Override
                        public void onCancel() {
                        }

                        @Override
                        public void onError(Object request, int code, String message, Throwable exception) {
                            // Callbacks can arrive after onDestroy; the guard keeps them from
                            // touching nulled fields.
                            if (destroyed) {
                                return;
                            }

                            handleFatalError(message, exception, -1, R.string.alert_dialog_title_update_failed);
                        }

                        @Override
                        public void onSuccess(Object result) {
                            if (destroyed) {
                                return;
                            }

                            // Only plates and platesByNumber are copied from the returned profile
                            // into the shared opsUser; its other fields stay as they were.
                            UserProfile updated = (UserProfile) result;
                            opsUser.plates = updated.plates;
                            opsUser.platesByNumber = updated.platesByNumber;

                            // Moves the new plate to the front by swapping it with the first
                            // entry; if it is not found, index stays 0 and the swap changes
                            // nothing. E.g. [X, Y, NEW] becomes [NEW, Y, X].
                            if (!opsUser.plates[0].plateNumber.equals(plate)) {
                                int index = 0;
                                for (int i = 0, l = opsUser.plates.length; i < l; ++i) {
                                    if (opsUser.plates[i].plateNumber.equals(plate)) {
                                        index = i;
                                        break;
                                    }
                                }

                                UserProfile.Plate p = opsUser.plates[0];
                                opsUser.plates[0] = opsUser.plates[index];
                                opsUser.plates[index] = p;
                            }

                            // updatePlateNames rebuilds plateNames from the reordered plates,
                            // refreshPlates rebuilds the spinner list, and
                            // refreshPlateSpinner(false) selects defaultPlateIndex, which is the
                            // hint once there are two or more plates.
                            opsUser.updatePlateNames();

                            refreshPlates();

                            refreshPlateSpinner(false);
                        }
                    };

                    try {
                        // The request is built on a clone with the new plate first in its
                        // plateNames, so opsUser keeps its names until the server answers. E.g.
                        // [A, B] plus C sends [C, A, B]; toArray allocates a new array because the
                        // list is one longer.
                        UserProfile tempUp = (UserProfile)opsUser.clone();
                        ArrayList<String> temp = new ArrayList<String>(Arrays.asList(opsUser.plateNames));
                        temp.add(0, plate);
                        tempUp.plateNames = temp.toArray(opsUser.plateNames);

                        ReceiptOperation.ReceiptRequest request = new ReceiptOperation.ReceiptRequest(tempUp);

                        // hCallback handles the answer: errors go to handleFatalError and success
                        // updates opsUser and the spinner.
                        application.opsClient.startLogout(progressDialog, hCallback, R.string.alert_dialog_msg_updating, request);
                    } catch (CloneNotSupportedException ex) {
                        // A failed clone is reported through the same onError path as a server
                        // failure.
                        hCallback.onError(null, -1, ex.getMessage(), ex);
                    }
                }
            });
    }

    /**
     * Shows a dialog which allows the user to select one of the park options.
     *
     */
    private void showParkOptionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // A ListView in single-choice mode over optionAdapter; its rows implement Checkable, so
        // the list's check state drives their radio buttons.
        final ListView list = (ListView)View.inflate(this, R.layout.custom_select_dialog_holo, null);

        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(optionAdapter);

        if (selectedOption != null) {
            // indexOf uses equals, which ParkOption does not override, so only the same instance
            // from parkOptions is pre-checked.
            int position = parkOptions.indexOf(selectedOption);
            if (position > -1) {
                list.setItemChecked(position, true);
            }
        }

        builder.setTitle(R.string.alert_dialog_title_parking_type);
        DialogUtils.setDialogContentView(builder, list);

        builder.setPositiveButton(R.string.alert_dialog_button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Nothing checked, or the same option as before, returns early and skips
                // selectOption.
                int position = list.getCheckedItemPosition();
                ParkOption po = (position > -1) ? parkOptions.get(position) : null;
                if ((po == null) || po.equals(selectedOption)) {
                    return;
                }

                selectOption(position);

                dialog.dismiss();
            }
        });

        builder.setNegativeButton(R.string.alert_dialog_button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Cancel leaves selectedOption as it was.
                dialog.cancel();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Selects a park option.
     *
     * @param position The position of the option to select.
     */
    final void selectOption(int position) {
        // INVALID_POSITION resets the opener text to the unselected string in italics and clears
        // selectedOption; the confirm button's enabled state is left as it is.
        if (position == AdapterView.INVALID_POSITION) {
            parkTypeSpinnerText.setText(getApplicationContext().getString(R.string.park_option_unselected));
            parkTypeSpinnerText.setTypeface(null, Typeface.ITALIC);
            selectedOption = null;
        } else {
            selectedOption = parkOptions.get(position);

            parkTypeSpinnerText.setText(selectedOption.label);
            // A placeholder option built from a null tariff carries the unselected label, so it is
            // shown in italics like the empty case; any chosen position, placeholder included,
            // enables confirm.
            if (selectedOption.label.equals(getApplicationContext().getString(R.string.park_option_unselected))) {
                parkTypeSpinnerText.setTypeface(null, Typeface.ITALIC);
            } else {
                parkTypeSpinnerText.setTypeface(null, Typeface.NORMAL);
            }

            confirmButton.setEnabled(true);
        }
    }

    /**
     * Show resident info dialog.
     *
     * @param dateText Date time string.
     * @param reference Parking reference.
     */
    final void showResidentInfoDialog(String dateText, String reference, boolean parked) {
        // Reminder dialog for a resident parking: date and time, the reference only when given,
        // and footer and button texts chosen by parked.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view;

        builder.setTitle(R.string.alert_dialog_title_resident_parking_remember);
        view = View.inflate(this, R.layout.parking_info_resident, null);
        DialogUtils.setDialogContentView(builder, view);

        final TextView timeView = (TextView)view.findViewById(R.id.parking_info_resident_date);
        TextView referenceView = (TextView)view.findViewById(R.id.parking_info_resident_reference);
        TextView footerView = (TextView)view.findViewById(R.id.parking_info_resident_footer);

        referenceView.setVisibility((reference != null) ? View.VISIBLE : View.GONE);

        // dateText is parsed with ApiCodec.parseDate and shown as time, then short date, through
        // the parking_info_dialog_date format.
        Date date = ApiCodec.parseDate(dateText);
        timeView.setText(String.format(getString(R.string.parking_info_dialog_date), DialogUtils.timeFormat.format(date), DialogUtils.shortDateFormat.format(date)));
        if (reference != null) {
            referenceView.setText(String.format(getString(R.string.parking_info_resident_reference), reference));
        }
        // parked selects the footer and button texts for an existing parking instead of one about
        // to be made.
        footerView.setText(parked ? R.string.parking_info_resident_footer_rot_parked : R.string.parking_info_resident_footer_rot_park);

        builder.setPositiveButton(parked ? R.string.parking_info_resident_button_rot_parked : R.string.parking_info_resident_button_rot_park, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    // Fills the timetable texts and one table per tariff group from the given response;
    // fillTariffTable hides any group with no entries.
    private void showTimetableDialog(TariffResponse tariff) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view;
        TextView textView;

        // Inflate.
        view = LayoutInflater.from(this).inflate(R.layout.parking_timetable_tariffs, null);

        // Timetable.
        textView = (TextView)view.findViewById(R.id.parking_timetable_tariffs_timetable_days);
        textView.setText(tariff.opsGslTariffs.timetable.days);
        textView = (TextView)view.findViewById(R.id.parking_timetable_tariffs_timetable_hours);
        textView.setText(tariff.opsGslTariffs.timetable.hours);
        textView = (TextView)view.findViewById(R.id.parking_timetable_tariffs_timetable_note);
        textView.setText(tariff.opsGslTariffs.timetable.note);

        // Tariffs.
        fillTariffTable(view, tariff.opsGslTariffs.fines, R.id.parking_timetable_tariffs_table_fine_cancel, R.layout.parking_timetable_tariffs_fine_tablerow);
        fillTariffTable(view, tariff.opsGslTariffs.tariffs.esro, R.id.parking_timetable_tariffs_table_esro_rot, R.layout.parking_timetable_tariffs_tablerow);
        fillTariffTable(view, tariff.opsGslTariffs.tariffs.esroRes, R.id.parking_timetable_tariffs_table_esro_res, R.layout.parking_timetable_tariffs_tablerow);
        fillTariffTable(view, tariff.opsGslTariffs.tariffs.esre, R.id.parking_timetable_tariffs_table_esre_rot, R.layout.parking_timetable_tariffs_tablerow);
        fillTariffTable(view, tariff.opsGslTariffs.tariffs.esreRes, R.id.parking_timetable_tariffs_table_esre_res, R.layout.parking_timetable_tariffs_tablerow);

        // Commission.
        TariffResponse tariffResponse = application.config;
        // Shown only when commission, its quantity and its text are all non-null. It reads
        // application.config, which is the same object as the tariff argument when called from
        // infoButton.
        if ((tariffResponse != null)
                && (tariffResponse.opsGslTariffs.commission != null)
                && (tariffResponse.opsGslTariffs.commission.quantity != null)
                && (tariffResponse.opsGslTariffs.commission.text != null)) {
            textView = (TextView)view.findViewById(R.id.parking_timetable_tariffs_commission);
            textView.setText(application.config.opsGslTariffs.commission.text);
            textView.setVisibility(View.VISIBLE);
        }

        // Setup dialog.
        DialogUtils.setDialogContentView(builder, view);
        builder.setTitle(R.string.parking_timetable_tariffs_title);
        builder.setPositiveButton(R.string.alert_dialog_button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Fill a table with tariff data.
     *
     * @param view View with the table.
     * @param tariffs Array with the tariff entries.
     * @param tableId Table id.
     * @param rowLayout Layout for the row.
     */
    private void fillTariffTable(View view, TariffResponse.FineItem[] tariffs, int tableId, int rowLayout) {
        TableLayout table;

        // Get the table and set its visibility.
        table = (TableLayout)view.findViewById(tableId);
        // The table is visible only for a non-empty array; a null array returns right after hiding
        // it.
        table.setVisibility((tariffs != null) && (tariffs.length > 0) ? View.VISIBLE : View.GONE);

        if (tariffs == null) {
            return;
        }

        // Inflate each entry.
        for (TariffResponse.TariffEntry entry : tariffs) {
            View row;
            TextView label;
            TextView text;

            // Each entry gets a fresh row: its text goes to the time label and its quantity
            // through formatCost to the amount, e.g. quantity 250 shown as formatEuros(250)
            // followed by the euro string.
            row = View.inflate(this, rowLayout, null);
            label = (TextView)row.findViewById(R.id.parking_timetable_tariffs_row_time);
            label.setText(entry.text);
            text = (TextView)row.findViewById(R.id.parking_timetable_tariffs_row_amount);
            text.setText(formatCost(entry.quantity));

            table.addView(row);
        }
    }

    /**
     * Gets the formatted cost with euro symbol appended.
     *
     * @return The formatted cost.
     */
    final String formatCost(final int cost) {
        // The unit string comes from the euro resource and is appended after the number
        // DialogUtils.formatEuros produces.
        return DialogUtils.formatEuros(cost) + getString(R.string.euro);
    }

    /**
     * Shows the unpark result and finishes the activity.
     *
     */
    final void showUnparkInfo(int dialogId, String plate, boolean withDate) {
        // Dismisses the progress dialog, then opens ParkingInfoDialogActivity with the
        // UNPARKING_OK ordinal, the plate, unparkTime and unparkCost, which must be set before
        // this call; the date is added only when withDate is true. This activity finishes after
        // the launch.
        dismissTaskDialog(dialogId);

        Intent intent = new Intent();
        intent.setClass(this, ParkingInfoDialogActivity.class);
        intent.putExtra("status", ParkingInfoDialogActivity.ParkingStatus.UNPARKING_OK.ordinal());
        intent.putExtra("plate", plate);
        intent.putExtra("time", unparkTime);
        intent.putExtra("cost", unparkCost);
        if (withDate) {
            intent.putExtra("date", unparkDate);
        }
        startActivity(intent);
        finish();
    }

    /**
     * Handles a fatal error.
     *
     */
    final void handleFatalError(final String message, final Throwable exception, final int dismissDialogId, final int errorMessageId) {
        // A fatal error is an error shown as a system error; like every handleError call it ends
        // in the EMPTY state.
        handleError(message, exception, dismissDialogId, true, errorMessageId);
    }

    /**
     * Handles an error.
     *
     */
    final void handleError(final String message, final Throwable exception, final int dismissDialogId, boolean systemError, final int errorMessageId) {
        // confirm is false here, so the activity stays open and the screen is reset to EMPTY.
        showError(message, exception, dismissDialogId, systemError, errorMessageId, false);

        setParkState(ParkState.EMPTY, null);
    }

    /**
     * Shows an error dialog as is.
     *
     * @param message Message to log.
     * @param dismissDialogId Dialog id to dismiss.
     * @param confirm Flag indicating the activity should finish after confirmation.
     */
    final void showError(String message, Throwable exception, int dismissDialogId, boolean systemError, int errorMessageId, boolean confirm) {
        // Logs only when a message is given; a dialog id of -1 means there is nothing to dismiss.
        // System errors go to DialogUtils.showSystemError with confirm; otherwise confirm true
        // finishes the activity without a dialog.
        if (message != null) {
            Log.e(getClass().getSimpleName(), message, exception);
        }

        if (dismissDialogId > -1) {
            dismissTaskDialog(dismissDialogId);
        }

        if (systemError) {
            DialogUtils.showSystemError(this, errorMessageId, confirm);
        } else {
            if (confirm) {
                finish();
            }
        }
    }

    /**
     * Centers the map on the free space when one was provided.
     *
     */
    @Override
    public void zoomToUserLocation(boolean force) {
        // With a free space, the map is centred on it at the first-location zoom, then zoomed
        // further if the current level is below the one for the configured initial resolution; a
        // failure computing that zoom is only logged, and the user's position is not used.
        if ((freeSpaceId != null) && (freeSpaceLatitude != null) && (freeSpaceLongitude != null)) {
            mapFacade.moveMap(freeSpaceLongitude, freeSpaceLatitude, "EPSG:4326", getResources().getInteger(R.integer.config_zoomLevelFirstLocation));
            try {
                int level = getResources().getInteger(R.integer.config_initial_google_zoom_level);
                int zoom = getMap().getZoomForResolution(getMap().getGoogleView().getGoogleLayer().getResolutions().get(level));
                if (getMap().getZoomLvl() < zoom) {
                    getMap().zoomTo(zoom);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }

        super.zoomToUserLocation(force);
    }

    /**
     * Updates the state of the activity.
     *
     * @param stateToSet The new state.
     * @param reach Whether to show the park type selector instead of the esro/esre options. Used only with ParkState.PARK state.
     */
    protected void setParkState(ParkState stateToSet, Boolean reach) {
        // Nothing runs once destroyed, since the views below have been nulled.
        if (destroyed) {
            return;
        }

        final ParkState state = stateToSet;

        // The map part runs now only when the map is ready; otherwise requestedState keeps the
        // state for the later applyMapState(requestedState) calls in requestLocation,
        // onSaveFinished and onRestoreFinished.
        if (streetMapReady) {
            applyMapState(state);
        }

        requestedState = state;

        if (ParkState.EMPTY.equals(state)) {
            // EMPTY only notifies the plate adapter; skipDefault true keeps the current selection.
            refreshPlateSpinner(true);
        }

        // Map height. Used for scrolling.
        final int previousScrollHeight = scrollLayout.getHeight();
        final int previousMapHeight = mapPanel.getHeight();

        bottomTable.setVisibility(ParkState.EMPTY.equals(state) ? View.GONE : View.VISIBLE);

        // Whether a free space was provided.
        final boolean shouldReach = (ParkState.PARK.equals(state)) ? ((freeSpaceId != null) && (freeSpaceLatitude != null && freeSpaceLongitude != null)) : false;
        if (ParkState.PARK.equals(state)) {
            // In PARK the ask view shows until a valid park location exists, then the thank view;
            // the other states hide both.
            if ((mapFacade != null) && mapFacade.isParkLocationValid()) {
                collabAskView.setVisibility(View.GONE);
                collabThankView.setVisibility(View.VISIBLE);
            } else {
                collabAskView.setVisibility(View.VISIBLE);
                collabThankView.setVisibility(View.GONE);
            }
        } else {
            collabAskView.setVisibility(View.GONE);
            collabThankView.setVisibility(View.GONE);
        }

        // View state.
        if (ParkState.PARK.equals(state) && reach) {
            parkTypeSpinnerText.setVisibility(View.VISIBLE);
            esroOption.setVisibility(View.GONE);
            esreOption.setVisibility(View.GONE);
        } else {
            parkTypeSpinnerText.setVisibility(View.GONE);
            esroOption.setSelected(false);
            esreOption.setSelected(false);
            if (ParkState.PARK.equals(state)) {
                // A button is shown only when its option was found, i.e. its index into
                // parkOptions is not -1, so the click handlers never read index -1 through a
                // visible button.
                if (esroIndex != -1) {
                    esroOption.setVisibility(View.VISIBLE);
                } else {
                    esroOption.setVisibility(View.GONE);
                }

                if (esreIndex != -1) {
                    esreOption.setVisibility(View.VISIBLE);
                } else {
                    esreOption.setVisibility(View.GONE);
                }
            } else {
                esroOption.setVisibility(View.GONE);
                esreOption.setVisibility(View.GONE);
            }
        }
        // The summary rows (type, reference, start time) show outside PARK; the reference edit and
        // the confirm button show only in PARK.
        parkTypeText.setVisibility(ParkState.PARK.equals(state) ? View.GONE : View.VISIBLE);
        parkReferenceText.setVisibility(ParkState.PARK.equals(state) ? View.GONE : View.VISIBLE);
        // Renew info, finish and renew show only in PARKED and only when their flags are set.
        renewInfo.setVisibility((ParkState.PARKED.equals(state) && showRenewInfo) ? View.VISIBLE : View.GONE);
        referenceEdit.setVisibility(ParkState.PARK.equals(state) ? View.VISIBLE : View.GONE);
        timeStartRow.setVisibility(ParkState.PARK.equals(state) ? View.GONE : View.VISIBLE);
        confirmButton.setVisibility(ParkState.PARK.equals(state) ? View.VISIBLE : View.GONE);

        // Show the finish button depending on some conditions.
        finishButton.setVisibility((ParkState.PARKED.equals(state) && showFinishButton) ? View.VISIBLE : View.GONE);
        renewButton.setVisibility((ParkState.PARKED.equals(state) && showRenewButton) ? View.VISIBLE : View.GONE);

        // Confirm is disabled on every call until an option is chosen; renew and finish are
        // enabled again, undoing the disable done when they were pressed.
        confirmButton.setEnabled(false);
        renewButton.setEnabled(true);
        finishButton.setEnabled(true);

        referenceEdit.setText("");

        // Without a free space, adjust the map height.
        if (shouldReach == false) {
            // Scroll view in a new task as the size is set in the child view.
            Handler handler = new Handler();
            // Posted so it runs after the layout pass caused by the visibility changes, when the
            // new heights are known.
            handler.post(new Runnable() {
                public void run() {
                    // E.g. the map height is unchanged and the scroll layout went from 600 to 400
                    // while the scroll view is 600 high: delta is 600 - 400 = 200. If it went from
                    // 400 to 700 with a 600 high scroll view: delta is 700 - 400 = 300.
                    int delta = mapPanel.getHeight() - previousMapHeight;
                    if (delta == 0) {
                        int scrollHeight = scrollLayout.getHeight();
                        int layoutHeight = scrollView.getHeight();

                        // The map height did not change, derive the change
                        // from the scroll layout height.
                        if (previousScrollHeight == scrollHeight) {
                            delta = 0;
                        } else if (previousScrollHeight == layoutHeight) {
                            delta = previousScrollHeight - scrollHeight;
                        } else {
                            delta = scrollHeight - previousScrollHeight;
                        }
                    }
                    adjustMapHeight(delta);
                }
            });
        }
        else {
            setDrawerOpen(true);
        }
    }

    /**
     * Overrides the directions to be contextual.
     *
     * {@inheritDoc}
     */
    @Override
    protected void requestDirections(View view) {
        // Routes to the park marker instead of the user, taken in MapRouteLauncher.PROJECTION;
        // getDirections receives y first, then x.
        Point resolution = mapFacade.getParkLocationInProjection(MapRouteLauncher.PROJECTION);
        super.getDirections(view, resolution.getY(), resolution.getX(), true);
    }

    /**
     * Apply the state of the map.
     *
     */
    protected void applyMapState(final ParkState state) {
        ParkState currentState = mapState;

        // On a real state change every marker and any directions are hidden before the new state
        // draws its own; reapplying the same state keeps them.
        if (!currentState.equals(state)) {
            mapFacade.hideParkLocation();
            mapFacade.hideParkUnconfirmedLocation();
            mapFacade.hideUserLocation();
            hideDirections();
        }

        mapState = state;

        // EMPTY turns tracking off and hides the user marker.
        if (ParkState.EMPTY.equals(state)) {
            setLocationTracking(false);
            mapFacade.hideUserLocation();
        } else {
            // Drawing on the map is enabled only in PARK.
            mapFacade.setDrawEnabled(ParkState.PARK.equals(state));

            // freeSpaceCrs must be non-null on this path. A CRS other than EPSG:4326 is converted
            // by projecting a zero-size extent and reading its min corner.
            if (ParkState.PARK.equals(state) && (freeSpaceId != null) && (freeSpaceLatitude != null) && (freeSpaceLongitude != null)) {
                // Free space provided, show its marker.
                Location location = new Location("");
                // Convert the free space position to EPSG:4326 if needed.
                if (freeSpaceCrs.compareTo("EPSG:4326") != 0) {
                    Extent extent = new Extent(freeSpaceLongitude, freeSpaceLatitude, freeSpaceLongitude, freeSpaceLatitude, freeSpaceCrs);
                    extent.changeProjection("EPSG:4326");

                    location.setLatitude(extent.getMinY());
                    location.setLongitude(extent.getMinX());
                } else {
                    location.setLatitude(freeSpaceLatitude);
                    location.setLongitude(freeSpaceLongitude);
                }

                // Set the park location.
                getFacade().showParkUnconfirmedLocationFromLocation(this, location, false, locateClickListener);

                // Center the marker.
                getFacade().moveMapToLocation(location, getResources().getInteger(R.integer.config_zoomLevelFirstLocation));
            } else if (getLocator() != null) {
                // Outside PARK, a stored user position is drawn as the park marker before the
                // locator answers.
                if (!ParkState.PARK.equals(state) && (userLatitude != null) && (userLongitude != null)) {
                    mapFacade.showParkLocation(getApplicationContext(), userLongitude, userLatitude, true);
                }

                // Force activation.
                getLocator().start(new BaseLocator.ResultHandler() {
                    @Override
                    public void onHandle(Object result) {
                        Location location = (Location)result;

                        if ((location == null) || (mapFacade.isLocationInExtent(location) == false) || ParkState.PARK.equals(state)) {
                            setLocating(false);
                        } else {
                            // Force the location to show as current.
                            showMarker(location, true);
                            setLocating(true);

                            // Center the marker.
                            getFacade().moveMapToLocation(location, getResources().getInteger(R.integer.config_zoomLevelFirstLocation));
                        }
                    }
                }, new BaseLocator.ResultHandler() {
                    @Override
                    public void onHandle(Object result) {
                        setLocating(false);
                    }
                });
                setLocationTracking(true);
            } else if (!ParkState.PARK.equals(state) && (userLatitude != null) && (userLongitude != null)) {
                // No locator available.
                mapFacade.setParkLocation(getApplicationContext(), userLongitude, userLatitude);
            }
        }

        // Runs after mapState is updated, because the button visibility depends on it.
        updateLocationButton();

        // mapHelpText stays null until requestLocation creates it.
        if (mapHelpText != null) {
            mapHelpText.setVisibility(ParkState.PARK.equals(state) ? View.VISIBLE : View.GONE);

            // Use the split text when the help text is too wide for the map.
            mapHelpText.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            // E.g. a 900 pixel wide map allows 675 pixels; a wider text switches to the split
            // text. Nothing here switches it back.
            if (mapHelpText.getMeasuredWidth() > (getMap().getWidth() * 3) / 4) {
                mapHelpText.setText(R.string.park_map_help_text_split);
            }
        }
    }

    /**
     * Shows the no location dialog.
     *
     * @param view The reference view.
     */
    protected void showNoLocationDialog(final View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        CheckBox checkBox;
        View chunkView;

        // Ticking the checkbox calls application.hideParkConfirmDialog, and the confirm handler
        // checks isParkConfirmDialogHidden to skip this dialog on later clicks.
        chunkView = LayoutInflater.from(this).inflate(R.layout.park_confirm_no_location, null);
        checkBox = (CheckBox)chunkView.findViewById(R.id.park_confirm_no_location_checkbox);

        DialogUtils.setDialogContentView(builder, chunkView);
        builder.setTitle(R.string.alert_dialog_title_park_confirm_no_location);
        final CheckBox cBox = checkBox;
        builder.setPositiveButton(R.string.alert_dialog_button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (cBox.isChecked()) {
                    application.hideParkConfirmDialog();
                }
                dialog.dismiss();

                String plate = plateSpinner.getSelectedItem().toString();

                // OK parks without a location, using the same selected plate and option as the
                // confirm handler.
                parkVehicle(plate, selectedOption.tariffCode, selectedOption.resourceCode, view);
            }
        });

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @Override
    protected void onMapResize(Event event) {
        super.onMapResize(event);
        // Location permission is requested only on the first map resize, when firstEvent is still
        // true.
        if (firstEvent) {
            requestLocationPermission();
            firstEvent = false;
        }
    }

    @Override
    protected void onDestroy() {
      // destroyed is set first so callbacks arriving during or after teardown return early, and
      // cancelOperations runs before the base teardown; the fields below are then nulled.
      destroyed = true;

      cancelOperations();
      super.onDestroy();

      cancelListener = null;
      requestedState = null;
      mapState = null;

      plateSpinner = null;

      // The adapter is cleared before it is released; plates is cleared again below.
      if (plateAdapter != null) {
          plateAdapter.clear();
      }
      plateAdapter = null;

      parkTypeSpinnerText = null;
      parkTypeText = null;
      parkReferenceText = null;
      renewInfoText = null;
      creditText = null;
      timeStartText = null;
      mapHelpText = null;

      referenceEdit = null;
      timeStartRow = null;

      confirmButton = null;
      finishButton = null;
      renewButton = null;
      esroOption = null;
      esreOption = null;
      renewInfo = null;
      infoButton = null;

      if (plates != null) {
          plates.clear();
      }
      plates = null;

      scrollLayout = null;
      bottomTable = null;
      collabAskView = null;
      collabThankView = null;

      intentExtras = null;

      unparkCost = null;
      unparkDate = null;
      registrationId = null;
      opsUser = null;
      userLatitude = null;
      userLongitude = null;
      parkLatitude = null;
      parkLongitude = null;
      freeSpaceLatitude = null;
      freeSpaceLongitude = null;
      freeSpaceCrs = null;
      freeSpaceId = null;
      featureTouchedEvent = null;
      mapClickedEvent = null;
      mapDoubleTapEvent = null;
      selectedOption = null;
      if (parkOptions != null) {
          parkOptions.clear();
      }
      parkOptions = null;
      optionAdapter = null;
    }

    public boolean canCenterOnLocation() {
        boolean zoom = false;
        // In PARK, true when the confirmed or the unconfirmed park marker is valid; in any other
        // state, true when a user location exists.
        switch (mapState) {
        case PARK:
            zoom = mapFacade.isParkLocationValid() || mapFacade.isParkUnconfirmedValid();
            break;
        default:
            zoom = mapFacade.hasUserLocation();
            break;
        }

        return zoom;
    }

    @Override
    protected void setupLayers() {
        super.setupLayers();

        // onMapEvent compares event types with these fields, so they are set here before the
        // listener is registered.
        featureTouchedEvent = getString(R.string.constant_wmsclient_eventFeatureTouched);
        mapClickedEvent = getString(R.string.constant_wmsclient_eventMapClicked);
        mapDoubleTapEvent = getString(R.string.constant_wmsclient_eventMapDoubleTapZoom);

        // Listener for the map events.
        ActionListener listener = new ActionListener() {
            @Override
            public boolean actionPerformed(Event event) {
                // Events are ignored unless the requested state is PARK. Only feature events carry
                // coordinates, the min corner of the feature's bounds with its projection; the
                // others pass nulls.
                if (requestedState.equals(ParkState.PARK)) {
                    Double x = null;
                    Double y = null;
                    String projection = null;
                    if (event.getObject() != null && event.getObject() instanceof Feature) {
                        Extent bounds = ((Feature) event.getObject()).getGeometry().getBounds();
                        x = bounds.getMinX();
                        y = bounds.getMinY();
                        projection = bounds.getProjection();
                    }

                    onMapEvent(event.getType(), x, y, projection);
                }
                // Returns false for every event.
                return false;
            }
        };

        // With a free space, feature touches are listened for so the free space marker can be
        // touched; without one, double taps are listened for. Clicks are listened for in both
        // cases.
        if (freeSpaceId != null) {
            // Register callback
            getFacade().getMapFacade().getMap().getEvents().register(listener, featureTouchedEvent);
        }
        else {
            // Register callback
            getFacade().getMapFacade().getMap().getEvents().register(listener, mapDoubleTapEvent);
        }
        // Register callback
        getFacade().getMapFacade().getMap().getEvents().register(listener, mapClickedEvent);
    }

    private void onMapEvent(String type, Double x, Double y, String projection) {
        // Only a feature touch with coordinates moves the park marker and brings it to the top.
        boolean updateMarker = (x != null && y != null && type.compareTo(featureTouchedEvent) == 0);
        if (updateMarker) {
            // If updating set the proper location.
            getFacade().setParkLocationInProjection(this, x, y, projection);

            getFacade().moveParkLocationToTop();
        }

        // With a free space, a click deselects it and a feature touch selects it when the touched
        // point equals the free space converted into the touched projection, compared as exact
        // doubles. E.g. free space (1.0, 2.0) in EPSG:4326 touched at (1.0, 2.0) in EPSG:4326 is
        // selected.
        if (freeSpaceId != null) {
            if (type.compareTo(mapClickedEvent) == 0) {
                freeSpaceSelected = false;
            } else if (updateMarker) {
                // Transform the free space position.
                Double l_x = freeSpaceLongitude;
                Double l_y = freeSpaceLatitude;

                if ((freeSpaceCrs != null) && (freeSpaceCrs.compareTo(projection) != 0)) {
                    Extent extent = new Extent(freeSpaceLongitude, freeSpaceLatitude, freeSpaceLongitude, freeSpaceLatitude, freeSpaceCrs);
                    extent.changeProjection(projection);
                    l_x = extent.getMinX();
                    l_y = extent.getMinY();
                }

                if ((x.doubleValue() == l_x.doubleValue()) && (y.doubleValue() == l_y.doubleValue())) {
                    // If it's the free space it's selected.
                    freeSpaceSelected = true;
                }
            }
        } else if (getFacade().isParkUnconfirmedInExtent()) {
            // We hide the position on single tap.
            getFacade().hideParkUnconfirmedLocation();
        } else if ((type.compareTo(mapDoubleTapEvent) == 0)
                && !getFacade().isParkUnconfirmedInExtent()
                && !getFacade().isParkLocationInExtent()) {
            // Show the unconfirmed marker at the last known location.
            Location location = getLocator().getLastKnownLocation();

            if (location != null) {
                mapFacade.showParkUnconfirmedLocationFromLocation(getApplicationContext(), location, true, locateClickListener);
            }
        }

        // The first event while the ask view is visible swaps it for the thank view and removes
        // the unconfirmed marker.
        if (collabAskView.getVisibility() == View.VISIBLE) {
            collabAskView.setVisibility(View.GONE);
            collabThankView.setVisibility(View.VISIBLE);
            getFacade().removeParkUnconfirmedLocation();
        }
    }

    @Override
    public void showMarker(Location location, boolean highAccuracy) {
        // In PARK a fix moves the unconfirmed marker only when highAccuracy is true and neither
        // park marker is in view, so a marker the user placed is kept. Other states draw the user
        // marker, normal or stale icon by highAccuracy, with selectStrategy.
        switch (mapState) {
        case PARK:
            // If the marker has been moved take precedence.
            if (highAccuracy && (!getFacade().isParkLocationInExtent() && !getFacade().isParkUnconfirmedInExtent())) {
                mapFacade.showParkUnconfirmedLocationFromLocation(getApplicationContext(), location, true, locateClickListener);
                mapFacade.centerMapOnLocation(location);
            }
            break;
        default:
            mapFacade.showUserLocationFromLocationWithStrategy(getApplicationContext(), location, highAccuracy ? R.drawable.ic_user_normal : R.drawable.ic_user_stale, selectStrategy, true);
            break;
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Dispatch the notification if a dialog is showing, otherwise select the plate.
        Bundle extras = intent.getExtras();
        // With a dialog open, this activity finishes and passes the extras to
        // NotificationDispatcherActivity; otherwise the plate in the extras is selected, or
        // defaultPlateIndex without one.
        if (isDialogShowing()) {
            finish();
            Intent dialogIntent = new Intent();
            dialogIntent.setClass(this, NotificationDispatcherActivity.class);
            dialogIntent.putExtras(extras);
            startActivity(dialogIntent);
        } else {
            int index = -1;
            String plate = null;
            if (extras != null) {
                plate = extras.getString("plate");
            }

            // A plate the user does not own shows the plate-not-found error through
            // DialogUtils.showError.
            if ((plate != null) && (plates.contains(plate) == false)) {
                DialogUtils.showError(this, R.string.error_plate_not_found, true);
            }

            if (plate != null) {
                index = plates.indexOf(plate);
            } else  {
                index = defaultPlateIndex();
            }

            plateSpinner.setSelection(index);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Request the credit only once.
        if (!loaded) {
            loadCredit();
            loaded = true;
        }
    }

    public void onSaveFinished() {
        // Redraws the map for the state the views already show.
        applyMapState(requestedState);
    }

    public void onRestoreFinished() {
        // Same as onSaveFinished: the map is brought back to requestedState.
        applyMapState(requestedState);
    }

    @Override
    protected void updateLocationButton() {
        // Both buttons are brought to the front. The route button shows only in PARKED with a
        // stored user position.
        if (routeButton != null) {
            routeButton.bringToFront();
            routeButton.setVisibility(((mapState.equals(ParkState.PARK) == false) && (mapState.equals(ParkState.EMPTY) == false) && (userLatitude != null) && (userLongitude != null)) ? View.VISIBLE : View.GONE);
        }

        if (locationButton != null) {
            locationButton.bringToFront();
            // The location button is hidden when location is inactive or the state is EMPTY.
            locationButton.setVisibility((isLocationActive() == false) || mapState.equals(ParkState.EMPTY) ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * <ul>
     * <li>Set the content view.</li>
     * <li>Bind the views of the park activity.</li>
     * </ul>
     *
     */
    @Override
    public void setContentView(final int layoutId) {
        // Every call binds the views again right after the layout is set.
        super.setContentView(layoutId);

        bindViews();
    }

    @Override
    protected void requestLocation() {
        // After the base request, selectable is turned off and the draw control is set up on this
        // activity.
        super.requestLocation();

        selectable = false;
        mapFacade.initDrawControl(this);
        locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean activated = false;

                // In PARKED with a valid park marker and a user location, the view fits both. With
                // the locator running, PARK moves the park marker to the last fix and other states
                // request a fresh fix; with it stopped, the park or user marker is centred, or the
                // no-location icon is shown.
                if (ParkState.PARKED.equals(mapState) && (mapFacade.isParkLocationValid()) && mapFacade.hasUserLocation()) {
                    mapFacade.fitBoundsToParkAndUser();
                } else if (getLocator().isRunning()) {
                    if (ParkState.PARK.equals(mapState)) {
                        Location lastKnownLocation = getLocator().getLastKnownLocation();
                        if (lastKnownLocation != null) {
                            // Place the marker if the location is available.
                            getFacade().setParkLocationFromLocation(ParkActivity.this, lastKnownLocation);
                            getFacade().centerMapOnLocation(lastKnownLocation);
                            // Without a free space the unconfirmed marker is dropped and the ask
                            // view gives way to the thank view; with one, moving the marker to the
                            // fix deselects the free space.
                            if (freeSpaceId == null) {
                                getFacade().removeParkUnconfirmedLocation();
                                getFacade().hideParkUnconfirmedLocation();
                                if (collabAskView.getVisibility() == View.VISIBLE) {
                                    collabAskView.setVisibility(View.GONE);
                                    collabThankView.setVisibility(View.VISIBLE);
                                }
                            } else {
                                freeSpaceSelected = false;
                            }
                        }
                    } else {
                        getLocator().fetchLocation(true);
                    }
                } else {
                    switch (mapState) {
                    case PARK:
                        if (mapFacade.isParkLocationValid()) {
                            mapFacade.centerOnParkLocation();
                            activated = true;
                        }
                        break;
                    default:
                        if (mapFacade.hasUserLocation()) {
                            mapFacade.centerOnUserLocation();
                            activated = true;
                        }
                        break;
                    }

                    if (!activated) {
                        locationButton.setImageResource(R.drawable.btn_nolocation);
                    }
                }
            }
        });
        // Hidden until updateLocationButton decides from mapState and location activity.
        locationButton.setVisibility(View.GONE);

        // Create the map help text.
        int padding = (int)getResources().getDimension(R.dimen.mapParkHelpTextMargin);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.rightMargin = padding;
        params.bottomMargin = padding;
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        mapHelpText = new TextView(this);
        mapHelpText.setText(R.string.park_map_help_text);
        mapHelpText.setTextAppearance(this, R.style.ParkMapHelpText);
        mapHelpText.setLayoutParams(params);
        mapHelpText.setGravity(Gravity.END);
        drawerContainer.addView(mapHelpText);
        addContainerView(mapHelpText);

        mapHelpText.setVisibility(View.GONE);

        // The state set while the map was loading
        applyMapState(requestedState);
    }

    // Row of the park type list. It implements Checkable by passing every call to its radio
    // button, so the single-choice ListView checks and unchecks that button.
    class ParkTypeItemView extends RelativeLayout implements Checkable {
        View view;
        RadioButton radioButton;
        TextView description;
        TextView price;
        Context context;

        public ParkTypeItemView(Context context) {
            super(context);

            this.context = context;

            // View.inflate with this as root attaches the layout to the item and returns this, so
            // bindViews searches this view.
            view = View.inflate(context, R.layout.park_type_list_item, this);

            bindViews(view);
        }

        private void bindViews(View view) {
            radioButton = (RadioButton)view.findViewById(R.id.radiobutton);
            description = (TextView)view.findViewById(R.id.park_type_list_item_desc);
            price = (TextView)view.findViewById(R.id.park_type_list_item_price);
        }

        public void setDescription(String description) {
            // The placeholder label is drawn in italics; the comparison uses the same string
            // resource as the placeholder ParkOption.
            if (description.equals(getApplicationContext().getString(R.string.park_option_unselected))) {
                this.description.setTypeface(null, Typeface.ITALIC);
            }
            this.description.setText(description);
        }

        public void setPrice(String price) {
            this.price.setText(price);
        }

        @Override
        public boolean isChecked() {
            return radioButton.isChecked();
        }

        @Override
        public void setChecked(boolean checked) {
            radioButton.setChecked(checked);
        }

        @Override
        public void toggle() {
            radioButton.toggle();
        }
    }
}
