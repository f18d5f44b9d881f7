/*
 * Lists appointment times passed in by the launching Intent as a single-choice list, numbered as
 * the final check-in step, with each row labelled with the current employee. onCreate prepares the
 * raw time strings and the employee before the superclass sets up the list, and loadItems parses
 * the strings into CheckInDate items. The raw strings go into the saved state, so a recreated
 * screen parses the same times. The selection is read from and written back to the app's
 * appointment time, and onResume sets the first time as the initial selection.
 */
package com.talratia.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.library.android.common.data.LimitedSet;

import com.talratia.model.CheckInDate;
import com.talratia.model.Customer;
import com.talratia.valleymedlabs.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kotlin.text.StringsKt;

/**
 * Displays a list of appointment times.
 *
 */
public final class SelectAppointment extends SelectableListActivity<CheckInDate> {
    private ArrayList<String> rawAppointmentTimes;
    /**
     * Taken from the app, or from Customer.FACTORY.getNext() when the app has none; shown in every
     * row.
     */
    private Customer employee;

    @Override
    protected String getStepTitle() {
        String selectLabel = getBrandingStore().getAppointmentSelectLabel();
        return selectLabel != null ? selectLabel : "";
    }

    @Override
    protected int getCurrentStep() {
        // Returns the total count, so this screen is numbered as the last step.
        return getStepCount();
    }

    @Override
    protected String getLogTag() {
        return "SelectAppointment";
    }

    @Override
    protected void proceedCheckIn() {
        // The chosen time is stored on the app before the superclass continues the check-in.
        saveSelection(getSelectedItems());
        super.proceedCheckIn();
    }

    @Override
    protected void onItemBound(View cellView, CheckInDate cellData) {
        // Every row gets the same text, the employee's String.valueOf form; the row's own
        // CheckInDate is not written here.
        TextView nameText = (TextView) (cellView == null ? null : cellView.findViewById(R.id.empname));
        if (nameText != null)
            nameText.setText(String.valueOf(employee));
    }

    @Override
    protected List<CheckInDate> loadItems() {
        // Parses the strings captured in onCreate into CheckInDate items.
        return CheckInDate.FACTORY.parseAll(rawAppointmentTimes);
    }

    @Override
    protected Set<CheckInDate> loadSelectedItems() {
        // Capacity 1 keeps the choice single; with no stored appointment time the set starts
        // empty.
        LimitedSet<CheckInDate> selectedItems = new LimitedSet<>(1);
        Date selectedAppointment = getApp().getAppointmentTime();
        if (selectedAppointment != null)
            selectedItems.add(new CheckInDate(selectedAppointment.getTime()));
        return selectedItems;
    }

    @Override
    protected ResourceIds createResourceIds() {
        return new SelectAppointmentLayoutIds();
    }

    @Override
    protected void saveSelection(Set selectedItems) {
        // Stores the first item of the set, cast to Date, or null when the set is empty, which
        // clears the appointment time.
        getApp().setAppointmentTime(selectedItems.isEmpty() ? null : (Date) selectedItems.iterator().next());
    }

    @Override
    protected void initViews() {
        boolean configuredLabel = true;
        String label = getBrandingStore().getAppointmentSelectLabel();
        if (label != null)
            setViewText(R.id.list_header_left, label);
        else {
            // Without a branded label, both headers come from string resources. The
            // appointment-time header has its line breaks turned into spaces so it reads on one
            // line.
            configuredLabel = false;
            setViewText(R.id.list_header_left, getString(R.string.Provider));

            String apptTime = getString(R.string.Appt__Time);
            setViewText(R.id.list_header_right, StringsKt.replace(apptTime, "\n", " ", false));
        }

        // Tells the superclass whether a branded label was used; the right header's weight depends
        // on it.
        setHeaderRightWeight(configuredLabel);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Both fields are filled before super.onCreate, ahead of any call the superclass makes
        // into loadItems or onItemBound.
        rawAppointmentTimes = savedInstanceState != null
                ? savedInstanceState.getStringArrayList("rawAppointmentTimes")
                : getIntent().getStringArrayListExtra("rawAppointmentTimes");
        employee = getApp().getEmployee();
        if (employee == null) {
            employee = Customer.FACTORY.getNext();
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Called on every resume; with no items the initial selection is null.
        setInitialSelection(getItems().isEmpty() ? null : getItems().get(0));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved so a recreated screen reads the times from the bundle rather than the Intent, as
        // onCreate does.
        outState.putStringArrayList("rawAppointmentTimes", rawAppointmentTimes);
    }

    /**
     * Layout and view ids the superclass uses to inflate this screen and its rows.
     */
    private static final class SelectAppointmentLayoutIds implements ResourceIds {
        @Override
        public int getLayoutResId() {
            return R.layout.selectappointment;
        }

        @Override
        public int getCellLayoutResId() {
            return R.layout.employeecell;
        }

        @Override
        public int getCheckboxResId() {
            return R.id.check;
        }

        @Override
        public int getListResId() {
            return R.id.selectappointmentlistview;
        }

        @Override
        public int getHeaderTextResId() {
            return R.id.empwait;
        }
    }
}
