package com.talratia.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talratia.model.FormField;
import com.talratia.model.Product;
import com.talratia.model.Store;
import com.talratia.valleymedlabs.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Step 1 of a check-in: the guest's details, as the store's form fields ask for them. What the
 * guest types is kept in the guest's form values, keyed by field name, which go out with the
 * check-in.
 */
public final class CheckIn extends CheckInStepActivity {
    private List<FormField> fields = new ArrayList<>();
    private final Map<String, Object> values = new HashMap<>();

    @Override
    protected int getCurrentStep() {
        return 1;
    }

    @Override
    protected String getStepTitle() {
        String label = getBrandingStore().getPersonalInfoLabel();
        return label != null ? label : "";
    }

    @Override
    protected String getLogTag() {
        return "CheckIn";
    }

    /**
     * A required field is missing while it is empty, or unchecked for a checkbox. The toast gives
     * the field's own message, or names the field.
     */
    @Override
    protected boolean isReadyToCheckIn(boolean showToast) {
        for (FormField field : fields) {
            Object value = values.get(field.getName());
            boolean missing = value == null || Boolean.FALSE.equals(value) || value.toString().trim().isEmpty();
            if (field.isRequired() && field.getType() != FormField.FieldType.LABEL && missing) {
                if (showToast) {
                    String message = field.getMessage();
                    Toast.makeText(this, message != null ? message : getString(R.string.field_is_required, field.getLabel()),
                            Toast.LENGTH_LONG).show();
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Goes on to the next step that the store needs (see getStepCount), or checks in when this is
     * the only one.
     */
    @Override
    protected void proceedCheckIn() {
        getApp().getGuest().setExtras(new HashMap<>(values));
        getApp().saveGuestState();
        Store store = getBrandingId();
        if (store != null && store.isChooseEmployee()) {
            startActivityForResult(new Intent(this, SelectEmployee.class), 1);
            refreshUi();
        } else if (store != null && store.getProducts().size() > 1) {
            startActivityForResult(new Intent(this, SelectService.class), 1);
            refreshUi();
        } else {
            List<Product> products = store == null ? new ArrayList<>() : store.getProducts();
            getApp().setSelectedProducts(new HashSet<>(products));
            if (store != null && store.isAppointmentBased()) {
                List<Long> productIds = new ArrayList<>(products.size());
                for (Product product : products)
                    productIds.add(product.getId());
                fetchAppointmentTimes(null, productIds);
            } else {
                super.proceedCheckIn();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.checkin);
        // The values the guest gave last time are offered again.
        values.putAll(getApp().getGuest().getExtras());
        Store store = getBrandingId();
        if (store != null)
            fields = store.getFormFields(getBrandingStore().getCategory());
        LinearLayout form = findViewById(R.id.checkin_form);
        for (FormField field : fields)
            form.addView(createFieldView(field));
    }

    /** Each input is tagged with its field name. */
    private View createFieldView(FormField field) {
        final String name = field.getName();
        if (field.getType() == FormField.FieldType.LABEL) {
            TextView text = new TextView(this);
            text.setText(field.getLabel());
            return text;
        }
        if (field.getType() == FormField.FieldType.CHECKBOX) {
            CheckBox box = new CheckBox(this);
            box.setTag(name);
            box.setText(field.getLabel());
            box.setChecked(Boolean.TRUE.equals(values.get(name)));
            box.setOnCheckedChangeListener((view, checked) -> setValue(name, checked));
            return box;
        }
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        TextView label = new TextView(this);
        label.setText(field.getLabel());
        row.addView(label);
        EditText edit = new EditText(this);
        edit.setTag(name);
        edit.setHint(field.getHint());
        edit.setSingleLine(true);
        edit.setInputType(inputTypeOf(field.getType()));
        Integer maxLength = field.getMaxLength();
        if (maxLength != null && maxLength > 0)
            edit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
        Object value = values.get(name);
        if (value != null)
            edit.setText(value.toString());
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                setValue(name, s.toString().trim());
            }
        });
        row.addView(edit);
        return row;
    }

    private void setValue(String name, Object value) {
        values.put(name, value);
        updateCheckInButton();
    }

    private static int inputTypeOf(FormField.FieldType type) {
        switch (type) {
            case PHONE:
                return InputType.TYPE_CLASS_PHONE;
            case NUMBER:
            case DIGITS:
                return InputType.TYPE_CLASS_NUMBER;
            case DATE:
                return InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE;
            case EMAIL:
                return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
            case NAME:
                return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_CAP_WORDS;
            default:
                return InputType.TYPE_CLASS_TEXT;
        }
    }
}
