/*
 * Describes one input field of a form: its layout slot, data type, length and value bounds, and
 * its localized label, hint and message. Fields come either from server JSON through
 * FormFieldFactory.parseFields, ordered by displayOrder, or from two built-in lists that are
 * created once and held in static fields. Localized text and option lists are read from the
 * typeInfo string when it holds a JSON object; localized values are looked up for the current
 * default locale and cached in the field's translations map, where DataUtils' none marker records
 * keys that had no translation.
 */
package com.talratia.model;

import android.app.Application;

import com.talratia.NCIApp;
import com.talratia.valleymedlabs.R;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FormField {
    /**
     * null until createIntakeFields or setIntakeFields fills it; after that the same list is
     * shared by every caller.
     */
    private static List<FormField> intakeFields;
    private static List<FormField> waitListFields;
    public static final FormField.FormFieldFactory FACTORY = new FormField.FormFieldFactory();
    private final FormField.DisplayType displayType;
    private final String label;
    private final Integer maxLength;
    private final String maxValue;
    private final Integer minLength;
    private final String minValue;
    private final String name;
    private final String placeholder;
    private final boolean required;
    private final FormField.FieldType type;
    private final String typeInfo;
    // cached translations per locale
    private final Map<String, Map<String, Object>> translations;

    public FormField(FormField.DisplayType displayType, String label, Integer maxLength, String maxValue,
            Integer minLength, String minValue, String name, String placeholder, boolean required,
            FormField.FieldType type, String typeInfo) {
        this.displayType = displayType;
        this.label = label;
        this.maxLength = maxLength;
        this.maxValue = maxValue;
        this.minLength = minLength;
        this.minValue = minValue;
        this.name = name;
        this.placeholder = placeholder;
        this.required = required;
        this.type = type;
        this.typeInfo = typeInfo;
        this.translations = new HashMap<>();
    }

    public static final List<FormField> getIntakeFields() {
        return intakeFields;
    }

    public static final List<FormField> getWaitListFields() {
        return waitListFields;
    }

    public static final void setIntakeFields(List<FormField> fields) {
        FormField.intakeFields = fields;
    }

    public static final void setWaitListFields(List<FormField> fields) {
        FormField.waitListFields = fields;
    }

    private final Object lookupTranslation(String key) {
        JSONObject info = this.parseTypeInfo();
        // Returning the none marker instead of null lets localize cache a miss as well as a hit.
        if (info == null) {
            return DataUtils.INSTANCE.getNone();
        }
        DataUtils utils = DataUtils.INSTANCE;
        Locale locale = Locale.getDefault();
        return utils.getLocalizedValue(locale, info, key);
    }

    private final Map<String, Object> getTranslations(Locale locale) {
        // Keyed by Locale.toString(), so "fr" and "fr_FR" keep separate caches.
        Map<String, Object> values = this.translations.get(locale.toString());
        if (values == null) {
            values = new HashMap<>();
            this.translations.put(locale.toString(), values);
        }
        return values;
    }

    private final String localize(String key, String fallback) {
        Locale locale = Locale.getDefault();
        Map<String, Object> values = this.getTranslations(locale);
        Object value = values.get(key);
        // null means the key was never looked up for this locale; a stored none marker means it
        // was looked up and had no value, so typeInfo is not parsed again.
        if (value == null) {
            value = this.lookupTranslation(key);
            values.put(key, value);
        }
        // The none marker is matched by identity; any other cached value is cast to String and
        // returned instead of the fallback.
        return value != DataUtils.INSTANCE.getNone() ? (String) value : fallback;
    }

    private final List<String> readStringArray(String key) {
        JSONObject info = this.parseTypeInfo();
        if (info != null) {
            JSONArray array = info.optJSONArray(key);
            if (array != null) {
                // Each entry is read through optString, so non-string entries come back in text
                // form.
                List<String> values = new ArrayList<>(array.length());
                int length = array.length();
                for (int i = 0; i < length; i++) {
                    String value = array.optString(i);
                    if (value == null) {
                        return new ArrayList<>();
                    }
                    values.add(value);
                }
                return values;
            }
        }
        // A new mutable list is returned every time, so callers such as getSelectOptions may
        // insert into it.
        return new ArrayList<>();
    }

    private final JSONObject parseTypeInfo() {
        String typeInfo = this.typeInfo;
        JSONObject info = null;
        // Only text starting with "{" is parsed; text that has leading whitespace, is a JSON array
        // or is plain text gives null.
        if (typeInfo != null && typeInfo.startsWith("{")) {
            try {
                info = new JSONObject(this.typeInfo);
            } catch (JSONException e) {
                // not valid JSON: no type info
            }
        }
        return info;
    }

    public final List<String> getOptions() {
        return this.readStringArray("c");
    }

    public final FormField.DisplayType getDisplayType() {
        return this.displayType;
    }

    public final String getLabel() {
        // Falls back to the label given at construction when the locale has no "l" entry.
        return this.localize("l", this.label);
    }

    public final Integer getMaxLength() {
        return this.maxLength;
    }

    public final String getMaxValue() {
        return this.maxValue;
    }

    public final String getMessage() {
        // Has no fallback, so it is null when no translation exists for the locale.
        return this.localize("m", null);
    }

    public final Integer getMinLength() {
        return this.minLength;
    }

    public final String getMinValue() {
        return this.minValue;
    }

    public final String getName() {
        return this.name;
    }

    public final List<String> getSelectOptions() {
        List<String> options = this.readStringArray("o");
        // A blank first choice is put ahead of the configured ones, e.g. ["A", "B"] becomes ["",
        // "A", "B"].
        options.add(0, "");
        return options;
    }

    public final String getHint() {
        return this.localize("h", this.placeholder);
    }

    public final FormField.FieldType getType() {
        return this.type;
    }

    public final String getPattern() {
        JSONObject info = this.parseTypeInfo();
        // null only when typeInfo is not a JSON object; when it is one but lacks "k", optString
        // returns "".
        return info == null ? null : info.optString("k");
    }

    public final boolean isRequired() {
        return this.required;
    }

    public final boolean isSmall() {
        JSONObject info = this.parseTypeInfo();
        return info != null && info.optBoolean("small");
    }

    public final boolean isNotCustomerCount() {
        // True for every field except the one named "numberOfCustomers".
        return !Intrinsics.areEqual(this.name, "numberOfCustomers");
    }

    public enum DisplayType {
        /**
         * The stored ints match the declaration order; fromValue searches them linearly.
         */
        FULL(0),
        HALF(1),
        JOIN_RIGHT(2),
        JOIN_LEFT(3),
        BREAK_HALF(4);

        public static final FormField.DisplayType.DisplayTypeFactory FACTORY = new FormField.DisplayType.DisplayTypeFactory();
        private final int value;

        DisplayType(int value) {
            this.value = value;
        }

        public static final int getValue(FormField.DisplayType displayType) {
            return displayType.value;
        }

        public static final class DisplayTypeFactory {
            private DisplayTypeFactory() {
            }

            public final FormField.DisplayType fromValue(int value) {
                FormField.DisplayType[] displayTypes = FormField.DisplayType.values();
                int length = displayTypes.length;
                int i = 0;
                while (i < length) {
                    FormField.DisplayType displayType = displayTypes[i];
                    i++;
                    if (FormField.DisplayType.getValue(displayType) == value) {
                        return displayType;
                    }
                }
                // Any unmatched int falls back to FULL, e.g. 7 gives FULL.
                return FormField.DisplayType.FULL;
            }
        }
    }

    public enum FieldType {
        TEXT("text"),
        NAME("name"),
        PHONE("phone"),
        DATE("date"),
        NUMBER("number"),
        DIGITS("digits"),
        EMAIL("email"),
        CHECKBOX("checkbox"),
        SELECT("select"),
        LABEL("label");

        public static final FormField.FieldType.FieldTypeFactory FACTORY = new FormField.FieldType.FieldTypeFactory();
        private final String value;

        FieldType(String value) {
            this.value = value;
        }

        public static final String getValue(FormField.FieldType fieldType) {
            return fieldType.value;
        }

        public static final class FieldTypeFactory {
            private FieldTypeFactory() {
            }

            public final FormField.FieldType fromValue(String type) {
                FormField.FieldType[] fieldTypes = FormField.FieldType.values();
                int length = fieldTypes.length;
                int i = 0;
                while (i < length) {
                    FormField.FieldType fieldType = fieldTypes[i];
                    i++;
                    if (Intrinsics.areEqual(FormField.FieldType.getValue(fieldType), type)) {
                        return fieldType;
                    }
                }
                // The match is exact and case-sensitive, so "Phone", null or any unknown text
                // gives TEXT.
                return FormField.FieldType.TEXT;
            }
        }
    }

    public static final class FormFieldFactory {
        private FormFieldFactory() {
        }

        private final FormField parseField(JSONObject storeFormField) throws JSONException {
            // name, displayType and displayOrder sit on the outer object and the rest on its
            // "formField" child; getJSONObject, getInt and getString throw JSONException when
            // their key is missing.
            JSONObject formField = storeFormField.getJSONObject("formField");
            // -1 marks an absent length and is turned into null below.
            int maxLength = formField.optInt("maxLength", -1);
            int minLength = formField.optInt("minLength", -1);
            String maxValue = formField.optString("maxValue");
            String minValue = formField.optString("minValue");
            FormField.DisplayType displayType = FormField.DisplayType.FACTORY.fromValue(storeFormField.getInt("displayType"));
            String label = formField.optString("label");
            Integer maxLengthValue = maxLength == -1 ? null : Integer.valueOf(maxLength);
            // optString returns "null" for JSON null values
            String maxValueText = "null".equals(maxValue) ? null : maxValue;
            Integer minLengthValue = minLength == -1 ? null : Integer.valueOf(minLength);
            String minValueText = "null".equals(minValue) ? null : minValue;
            String name = storeFormField.getString("name");
            // label, placeholder and typeInfo are kept as optString returns them, "" when absent;
            // an empty typeInfo makes parseTypeInfo return null.
            String placeholder = formField.optString("placeholder");
            boolean required = formField.optBoolean("required");
            FormField.FieldType.FieldTypeFactory fieldTypeFactory = FormField.FieldType.FACTORY;
            String typeName = formField.getString("type");
            FormField.FieldType type = fieldTypeFactory.fromValue(typeName);
            String typeInfo = formField.optString("typeInfo");
            return new FormField(displayType, label, maxLengthValue, maxValueText, minLengthValue, minValueText, name,
                    placeholder, required, type, typeInfo);
        }

        public final List<FormField> createIntakeFields() {
            // Built on the first call only; later calls return the same list, so labels from
            // getString keep the language they were created in, while the typeInfo translations
            // still follow Locale.getDefault() at each read.
            if (FormField.getIntakeFields() == null) {
                Application app = NCIApp.Companion.getInstance();
                FormField[] fields = new FormField[2];
                FormField.DisplayType full = FormField.DisplayType.FULL;
                String nameLabel = app.getString(R.string.Name);
                String nameHint = app.getString(R.string.First_Last);
                // Required name of 1 to 35 characters.
                fields[0] = new FormField(full, nameLabel, 35, null, 1, null, "name", nameHint, true,
                        FormField.FieldType.NAME,
                        "{\"fr\":{\"h\":\"Pr\u00e9nom, Nom de famille\",\"l\":\"Nom\"},\"es\":{\"h\":\"Nombre, Apellido\",\"l\":\"Nombre\"}}");
                String phoneLabel = app.getString(R.string.Phone);
                // Optional phone of 7 to 10 characters, with a "(###) ###-####" placeholder.
                fields[1] = new FormField(full, phoneLabel, 10, null, 7, null, "phone", "(###) ###-####", false,
                        FormField.FieldType.PHONE,
                        "{\"fr\":{\"l\":\"T\u00e9l\u00e9phone\"},\"es\":{\"l\":\"Tel\u00e9fono\"}}");
                // ArraysKt.asList gives a fixed-size list backed by this array.
                FormField.setIntakeFields(ArraysKt.asList(fields));
            }
            return FormField.getIntakeFields();
        }

        public final List<FormField> parseFields(JSONArray array) throws JSONException {
            // sorted by display order
            TreeMap<Integer, FormField> fields = new TreeMap<>();
            int length = array.length();
            for (int i = 0; i < length; i++) {
                JSONObject object = array.getJSONObject(i);
                Integer displayOrder = object.getInt("displayOrder");
                // A later entry with the same displayOrder replaces an earlier one, so the result
                // can be shorter than the array; an empty array gives an empty list.
                fields.put(displayOrder, this.parseField(object));
            }
            // TreeMap values iterate in ascending key order, which becomes the list order.
            return new ArrayList<>(fields.values());
        }

        public final List<FormField> createWaitListFields() {
            if (FormField.getWaitListFields() != null) {
                return FormField.getWaitListFields();
            }
            Application app = NCIApp.Companion.getInstance();
            FormField[] fields = new FormField[5];
            String waitListLabel = app.getString(R.string.Your_name_will_be_added_to_the_wait_list);
            // Built directly, so the -1 lengths stay -1 here instead of becoming null as they do
            // in parseField.
            fields[0] = new FormField(FormField.DisplayType.FULL, waitListLabel, -1, null, -1, null, "label", null, false,
                    FormField.FieldType.LABEL,
                    "{\"fr\":{\"l\":\"Votre nom sera ajout\u00e9 \u00e0 la liste d'attente et \u00e0 l'\u00e9cran de l'accueil pour le point de service que vous avez s\u00e9lectionn\u00e9.\"},\"es\":{\"l\":\"Su nombre se a\u00f1adir\u00e1 a la lista de espera y a nuestro monitor de recepci\u00f3n para la cl\u00ednica que seleccion\u00f3.\"}}");
            FormField.DisplayType half = FormField.DisplayType.HALF;
            String firstNameLabel = app.getString(R.string.First_Name);
            fields[1] = new FormField(half, firstNameLabel, 35, null, 1, null, "name", null, true, FormField.FieldType.NAME,
                    "{\"fr\":{\"l\":\"Pr\u00e9nom\"},\"es\":{\"l\":\"Nombre\"}}");
            String lastInitialLabel = app.getString(R.string.Last_initial);
            fields[2] = new FormField(half, lastInitialLabel, 1, null, 1, null, "lastName", null, true,
                    FormField.FieldType.NAME,
                    "{\"fr\":{\"l\":\"Initiale du nom de famille\"},\"es\":{\"l\":\"Inicial de Apellido\"}}");
            String guestsLabel = app.getString(R.string.pound_Guests);
            // Single-character count whose value bounds are the strings "1" and "5"; this is the
            // one field for which isNotCustomerCount returns false.
            fields[3] = new FormField(half, guestsLabel, 1, "5", 1, "1", "numberOfCustomers", null, false,
                    FormField.FieldType.NUMBER,
                    "{\"fr\":{\"l\":\"# Clients\"},\"es\":{\"l\":\"# Invitados\"}}");
            String phoneLabel = app.getString(R.string.Phone_Last_4_Digits);
            // Exactly 4 digits, placed in the BREAK_HALF slot.
            fields[4] = new FormField(FormField.DisplayType.BREAK_HALF, phoneLabel, 4, null, 4, null, "phone", "####",
                    false, FormField.FieldType.DIGITS,
                    "{\"fr\":{\"l\":\"T\u00e9l\u00e9phone (derniers 4 chiffres)\"},\"es\":{\"l\":\"Tel\u00e9fono (\u00faltimos 4 d\u00edgitos)\"}}");
            FormField.setWaitListFields(ArraysKt.asList(fields));
            return FormField.getWaitListFields();
        }
    }
}
