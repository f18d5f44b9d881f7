/*
 * A product with an id, a display name and a primary flag, built from JSON by ProductParser.
 * Sorting puts primary products first and then orders by name, while equality and hashing use id
 * and name.
 */
package com.talratia.model;

import com.library.android.common.data.Updatable;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class Product implements Comparable<Product>, Updatable<Product> {

    // Primary products sort first, then by name.
    @Override
    public int compareTo(Product other) {
        Intrinsics.checkNotNullParameter(other, "other");

        // Negated so true sorts before false: A primary and B not gives compare(true, false) = 1,
        // negated to -1, so A comes first.
        int result = -Boolean.compare(this.primary, other.primary);

        // Name order is String.compareTo, which is case-sensitive.
        return result == 0 ? this.name.compareTo(other.name) : result;
    }

    private final long id;
    private final String name;
    private final boolean primary;

    public final long getId() {
        return this.id;
    }


    @Override
    public boolean update(Product newValue) {
        Intrinsics.checkNotNullParameter(newValue, "newValue");

        // Always reports no change and leaves this product as it is.
        boolean result = false;

        return result;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (other == null) {
            return false;
        } else if (!(other instanceof Product)) {
            return false;
        } else {
            long ownId = this.id;
            Product otherProduct = (Product)other;
            if (ownId != otherProduct.id) {
                return false;
            } else {
                return Intrinsics.areEqual(this.name, otherProduct.name);
            }
        }
    }

    @Override
    public int hashCode() {
        // Uses the standard long fold of id with the name's hash; primary is left out, matching
        // equals.
        return ((int)(this.id ^ this.id >>> 32) + 31) * 31 + this.name.hashCode();
    }

    @Override
    public String toString() {
        return this.name;
    }

    public static final class ProductParser {
        private ProductParser() {
        }

        public ProductParser(DefaultConstructorMarker marker) {
            this();
        }

        private final String getLocalizedProductName(JSONObject json) {
            // productInfo is expected as a JSON string holding an object; if it is missing or JSON
            // null there is no localized name.
            Object productInfo = json.opt("productInfo");
            if (productInfo != null && productInfo != JSONObject.NULL) {
                // A non-string value throws ClassCastException here.
                String infoText = (String) productInfo;
                JSONObject infoJson;
                try {
                    infoJson = new JSONObject(infoText);
                } catch (JSONException e) {
                    // Malformed productInfo text gives null, so the plain name is kept.
                    return null;
                }

                DataUtils dataUtils = DataUtils.INSTANCE;
                Locale locale = Locale.getDefault();
                Intrinsics.checkNotNullExpressionValue(locale, "getDefault()");
                // Looks up the "l" key for the current default locale.
                Object localizedName = dataUtils.getLocalizedValue(locale, infoJson, "l");
                return localizedName != JSONObject.NULL ? (String)localizedName : null;
            } else {
                return null;
            }
        }

        /**
         * Requires "primary", "name" and objectId.idSnapshot.id; a missing or mistyped field
         * throws JSONException.
         */
        public final Product parseProduct(JSONObject jsonProduct) throws JSONException {
            Intrinsics.checkNotNullParameter(jsonProduct, "jsonProduct");

            boolean primary = jsonProduct.getBoolean("primary");

            String name = jsonProduct.getString("name");

            String localeName = this.getLocalizedProductName(jsonProduct);
            JSONObject snapshot = DataUtils.INSTANCE.getNestedJson(jsonProduct, "objectId.idSnapshot");
            long id = snapshot.getLong("id");

            // The localized name replaces the plain one when present.
            if (localeName != null) {
                name = localeName;
            }

            return new Product(id, name, primary);
        }
    }

    /**
     * Named Companion but holds a ProductParser, so callers parse through
     * Product.Companion.parseProduct.
     */
    public static final ProductParser Companion = new ProductParser(null);

    /**
     * name must be non-null.
     */
    public Product (long id, String name, boolean isPrimary) {
        Intrinsics.checkNotNullParameter(name, "name");
        this.id = id;
        this.name = name;
        this.primary = isPrimary;
    }
}
