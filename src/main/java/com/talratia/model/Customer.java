/*
 * Models a customer read from JSON: the id and names are fixed at construction, while the active,
 * deleted and checked-in flags, next appointment and product ids change through setters or
 * update(). update() merges a newer copy of the same customer into this instance, and registered
 * ChangeListeners are called only when the product id list differs. A shared placeholder with id
 * -1 stands for the next available customer and sorts by id ahead of real customers.
 */
package com.talratia.model;

import com.library.android.common.data.ChangeListener;
import com.library.android.common.data.Updatable;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ordering, equality and hashing use only id, firstName and lastName; the other fields are mutable
 * state merged by update().
 */
public final class Customer implements Comparable<Customer>, Updatable<Customer> {
    public static final Customer.CustomerFactory FACTORY = new Customer.CustomerFactory();
    /**
     * compareTo falls back to id order whenever either id is negative, so this -1 entry sorts
     * before any customer whose id is 0 or more.
     */
    private static final Customer NEXT = new Customer(-1L, "Next", "Available");
    private boolean active;
    private boolean deleted;
    private boolean checkedIn;
    private Date nextAppointment;
    /**
     * Held as the list reference passed to setProductIds or taken over in update; it is not copied
     * here.
     */
    private List<Long> productIds;
    private final long id;
    private final String firstName;
    private final String lastName;
    /**
     * Called only from update, and only when the product ids change.
     */
    private final List<ChangeListener> listeners;

    public Customer(long id, String firstName, String lastName) {
        this.id = id;
        this.firstName = firstName;
        this.lastName = lastName;
        this.listeners = new ArrayList<>(1);
    }

    public static final Customer getNextCustomer() {
        return NEXT;
    }

    public final void addListener(ChangeListener listener) {
        this.listeners.add(listener);
    }

    @Override
    public int compareTo(Customer other) {
        long id = this.id;
        // Two real ids compare by last name alone, falling back to the full name when a last name
        // is null; String.compareTo is case-sensitive, so "adams" sorts after "Zed", and two
        // customers with the same last name compare as 0 whatever their ids or first names.
        if (id >= 0L && other.id >= 0L) {
            String lastName = this.lastName;
            String name = lastName == null ? this.getFullName() : lastName;
            String otherLastName = other.lastName;
            return name.compareTo(otherLastName == null ? other.getFullName() : otherLastName);
        }
        // Reached when either id is negative; the result is -1, 0 or 1 by numeric id.
        return Intrinsics.compare(id, other.id);
    }

    public final String getFullName() {
        Customer.CustomerFactory factory = FACTORY;
        StringBuilder builder = new StringBuilder(50);
        Customer.CustomerFactory.appendIfNotNull(factory, builder, this.firstName);
        // The space is always added, so a missing first or last name leaves a stray leading or
        // trailing space for the trim below. Example: first null and last "Lee" gives " Lee",
        // which trims to "Lee"; both null gives " ", which trims to "".
        builder.append(' ');
        Customer.CustomerFactory.appendIfNotNull(factory, builder, this.lastName);
        CharSequence fullName = builder.toString();

        // trim leading and trailing characters up to ' '
        int end = fullName.length() - 1;
        int start = 0;
        boolean startFound = false;
        while (start <= end) {
            // Every char at or below the space counts as blank.
            boolean isBlank = Intrinsics.compare(fullName.charAt(startFound ? end : start), ' ') <= 0;
            // The loop first walks start forward past blanks, then switches to walking end
            // backward, stopping at the first non-blank from each side.
            if (!startFound) {
                if (!isBlank) {
                    startFound = true;
                    continue;
                }
                start++;
                continue;
            }
            if (!isBlank) {
                break;
            }
            end--;
        }
        // end is an inclusive index, hence end + 1; once start passes end, as with an all-blank
        // string, this yields "".
        return fullName.subSequence(start, end + 1).toString();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null) {
            return false;
        }
        // Requires the exact runtime class rather than an instanceof match.
        if (!Intrinsics.areEqual(Customer.class, other.getClass())) {
            return false;
        }
        Customer customer = (Customer) other;
        String firstName = this.firstName;
        if (firstName == null) {
            if (customer.firstName != null) {
                return false;
            }
        } else if (!Intrinsics.areEqual(firstName, customer.firstName)) {
            return false;
        }
        if (this.id != customer.id) {
            return false;
        }
        String lastName = this.lastName;
        String otherLastName = customer.lastName;
        if (lastName == null) {
            if (otherLastName != null) {
                return false;
            }
        } else if (!Intrinsics.areEqual(lastName, otherLastName)) {
            return false;
        }
        return true;
    }

    public final long getId() {
        return this.id;
    }

    public final Date getNextAppointment() {
        return DataUtils.copy(this.nextAppointment);
    }

    public final List<Long> getProductIds() {
        return this.productIds;
    }

    @Override
    public int hashCode() {
        String firstName = this.firstName;
        // Combines the same three fields as equals. Example: id 5 with both names null gives ((0 +
        // 31) * 31 + 5) * 31 + 0 = 29946.
        int result = ((firstName == null ? 0 : firstName.hashCode()) + 31) * 31;
        long id = this.id;
        String lastName = this.lastName;
        // id ^ id >>> 32 folds the high 32 bits into the low ones before the cast to int drops
        // them.
        return (result + (int) (id ^ id >>> 32)) * 31 + (lastName != null ? lastName.hashCode() : 0);
    }

    public final void removeListener(ChangeListener listener) {
        this.listeners.remove(listener);
    }

    public final void setActive(boolean active) {
        this.active = active;
    }

    public final void setCheckedIn(boolean checkedIn) {
        this.checkedIn = checkedIn;
    }

    public final void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public final void setNextAppointment(Date date) {
        this.nextAppointment = DataUtils.copy(date);
    }

    public final void setProductIds(List<Long> productIds) {
        this.productIds = productIds;
    }

    /** Copies the changed state from newValue; listeners are told when the product ids change. */
    @Override
    public boolean update(Customer newValue) {
        // Each flag and the next appointment are compared and taken over separately; the product
        // ids are handled last.
        boolean changed = false;
        if (newValue.active != this.active) {
            this.active = newValue.active;
            changed = true;
        }
        if (newValue.checkedIn != this.checkedIn) {
            this.checkedIn = newValue.checkedIn;
            changed = true;
        }
        if (newValue.deleted != this.deleted) {
            this.deleted = newValue.deleted;
            changed = true;
        }
        if (!DataUtils.equals(this.nextAppointment, newValue.nextAppointment)) {
            // Assigned directly rather than through DataUtils.copy as setNextAppointment does, so
            // both instances now refer to the same Date object.
            this.nextAppointment = newValue.nextAppointment;
            changed = true;
        }
        // areEqual compares the lists element by element; a null list against an empty one counts
        // as a change.
        if (!Intrinsics.areEqual(newValue.productIds, this.productIds)) {
            this.productIds = newValue.productIds;
            for (ChangeListener listener : this.listeners) {
                listener.onChanged();
            }
            // Returns true at once; any flag or date changes above have already been applied.
            return true;
        }
        return changed;
    }

    @Override
    public String toString() {
        return this.getFullName();
    }

    public static final class CustomerFactory {
        private CustomerFactory() {
        }

        /**
         * A static entry point that takes the factory explicitly and forwards to its private
         * appendPart.
         */
        public static final StringBuilder appendIfNotNull(CustomerFactory factory, StringBuilder builder, String text) {
            factory.appendPart(builder, text);
            return builder;
        }

        private final StringBuilder appendPart(StringBuilder builder, String text) {
            if (text != null) {
                builder.append(text);
            }
            return builder;
        }

        private final List<Long> parseIds(JSONArray array) throws JSONException {
            int length = array.length();
            ArrayList<Long> ids = new ArrayList<>();
            for (int i = 0; i < length; i++) {
                // getLong throws JSONException for an entry that cannot be read as a number, which
                // aborts fromJson.
                ids.add(Long.valueOf(array.getLong(i)));
            }
            return ids;
        }

        public final Customer fromJson(JSONObject json) throws JSONException {
            // The id is read from the nested object at "objectId.idSnapshot"; missing names come
            // back from optString as "", not null.
            Customer customer = new Customer(DataUtils.INSTANCE.getNestedJson(json, "objectId.idSnapshot").getLong("id"),
                    json.optString("firstName"), json.optString("lastName"));
            // active, deleted, checkedIn and productIds are required: getBoolean and getJSONArray
            // throw JSONException when a key is missing.
            customer.setActive(json.getBoolean("active"));
            customer.setDeleted(json.getBoolean("deleted"));
            customer.setCheckedIn(json.getBoolean("checkedIn"));
            JSONArray productIds = json.getJSONArray("productIds");
            customer.setProductIds(this.parseIds(productIds));
            customer.setNextAppointment(DataUtils.parseDateTime(json.optString("nextAppointmentTime")));
            return customer;
        }

        public final Customer getNext() {
            return Customer.getNextCustomer();
        }
    }
}
