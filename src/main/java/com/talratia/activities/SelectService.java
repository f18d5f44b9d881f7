/*
 * Lists the store's services, sorted, for the user to pick, narrowed to those offered by the
 * chosen provider. loadItems takes the provider from the app, keeps the full list in services and
 * fills visibleServices, the list object it returns and that filterVisibleServices later clears
 * and refills. While resumed, one changeListener is registered on the store's products, hours and
 * wait times and on the provider; on any change it re-filters and refreshes. On proceed, the
 * selection is saved to the app. Appointment-based stores then fetch appointment times for the
 * provider and service ids; other stores continue the normal check-in.
 */
package com.talratia.activities;

import com.library.android.common.data.ChangeListener;
import com.library.android.common.data.LimitedSet;

import com.talratia.model.BrandingConfig;
import com.talratia.model.Customer;
import com.talratia.model.Product;
import com.talratia.model.Store;
import com.talratia.valleymedlabs.R;

import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Displays a list of services we can check into.
 *
 */
public final class
SelectService extends SelectableListActivity<Product> {

    /**
     * Set by loadItems from the app's employee; null means no provider is chosen.
     */
    private Customer selectedProvider;
    private List<Product> services = new ArrayList<>();
    private List<Product> visibleServices = new ArrayList<>();
    /**
     * A null provider counts as id 0, so it is still filtered, and with no product ids it yields
     * every service. Only a negative id skips filtering and keeps the copy made in loadItems; for
     * example, id -1 only refreshes.
     */
    private final ChangeListener changeListener = () -> {
        Customer provider = selectedProvider;
        if ((provider == null ? 0L : provider.getId()) >= 0L)
            filterVisibleServices();
        refreshItems();
    };
    /**
     * Replaced by a capacity-1 LimitedSet in loadSelectedItems unless the branding allows
     * multi-select.
     */
    private Set<Product> selectedServices = new HashSet<>();

    @Override
    protected String getStepTitle() {
        String selectLabel = getBrandingStore().getServiceSelectLabel();
        return selectLabel != null ? selectLabel : "";
    }

    @Override
    protected int getCurrentStep() {
        // One step fewer when the store is appointment based.
        int step = getStepCount();
        // SelectAppointment numbers itself getStepCount, so subtracting one leaves that last
        // number to it. For example, with 4 steps this screen shows step 3.
        Store config = getBrandingId();
        if (config != null && config.isAppointmentBased())
            --step;
        return step;
    }

    @Override
    protected void refreshItems() {
        boolean selectProvider = true;
        Customer provider = selectedProvider;

        // For non-appointment stores with a real provider (id above 0), that provider's wait is
        // shown instead of rebuilding the list. Appointment-based stores always rebuild it.
        Store config = getBrandingId();
        if (config == null || !config.isAppointmentBased())
            if (provider != null && provider.getId() > 0L) {
                selectProvider = false;
                showEmployeeWait(provider);
            }

        if (selectProvider)
            super.refreshItems();

        // Runs in both branches so the checkboxes match the current selection.
        refreshSelection();
    }

    @Override
    protected String getLogTag() {
        return "SelectService";
    }

    @Override
    protected void proceedCheckIn() {
        // Saved before the branch, so both paths see the chosen products.
        getApp().setSelectedProducts(CollectionsKt.toSet(getSelectedItems()));

        Store config = getBrandingId();
        if (config == null || !config.isAppointmentBased()) {
            super.proceedCheckIn();
            return;
        }

        List<Long> serviceIds = new ArrayList<>(getSelectedItems().size());
        // Null entries are skipped; the ids follow the selection's iteration order.
        for (Product product : getSelectedItems())
            if (product != null)
                serviceIds.add(product.getId());

        Customer provider = selectedProvider;
        // A null provider sends a null id rather than 0.
        fetchAppointmentTimes(provider == null ? null : Long.valueOf(provider.getId()), serviceIds);
    }

    @Override
    protected List<Product> loadItems() {
        Customer provider = getApp().getEmployee();
        selectedProvider = provider;

        Store config = getBrandingId();

        List temp = config == null ? null : config.getProducts();
        if (temp != null)
            temp = CollectionsKt.sorted(temp);

        List allProducts = temp;
        if (allProducts == null)
            allProducts = new ArrayList();
        services = allProducts;
        // With no provider, or a negative id, every service is visible.
        // A copy, because with no provider the change listener still filters it in place.
        if (provider == null || provider.getId() < 0L)
            visibleServices = new ArrayList<>(services);
        else {
            // A fresh list filled from services by the provider's product ids.
            visibleServices = new ArrayList();
            filterVisibleServices();
        }

        // Returns the field itself, the same object that filterVisibleServices clears and refills
        // when the change listener fires.
        return visibleServices;
    }

    @Override
    protected Set<Product> loadSelectedItems() {
        Set<Product> selected = getApp().getSelectedProducts();
        BrandingConfig brandingConfig = getBrandingStore().resolver;
        // Without multi-select branding, the stored products are copied into a new container that
        // replaces selectedServices; with multi-select they are added to the field.
        if (brandingConfig == null || !brandingConfig.isServiceMultiSelect()) {
            LimitedSet<Product> temp = new LimitedSet<>(1);
            temp.addAll(selected);
            setSelectedServices(temp);
        } else {
            selectedServices.addAll(selected);
        }

        // In the single-select case this is the new LimitedSet just installed through
        // setSelectedServices.
        return selectedServices;
    }

    @Override
    protected ResourceIds createResourceIds() {
        return new SelectServiceLayoutIds();
    }

    @Override
    protected void saveSelection(Set selectedItems) {
        getApp().setSelectedProducts(selectedItems);
    }

    @Override
    protected void initViews() {
        boolean configuredLabel = true;
        String label = getBrandingStore().getServiceSelectLabel();
        if (label != null)
            setViewText(R.id.list_header_left, label);
        else {
            configuredLabel = false;
            setViewText(R.id.list_header_left, getString(R.string.Service));
        }

        setHeaderRightWeight(configuredLabel);
    }

    protected final void filterVisibleServices() {
        // Cleared first so repeated calls do not add duplicates; services itself is never
        // modified.
        visibleServices.clear();
        Customer provider = selectedProvider;

        List providerServices = provider == null ? null : provider.getProductIds();
        if (providerServices == null)
            providerServices = new ArrayList();

        List<Long> customerServices = providerServices;
        // No provider, or a provider with no product ids, shows every service. For example, ids
        // [5, 9] keep only the services whose id is 5 or 9.
        if (customerServices.isEmpty())
            visibleServices.addAll(services);
        else {
            for (Product service : services)
                if (customerServices.contains(service.getId()))
                    visibleServices.add(service);
        }
    }

    public void setSelectedServices(Set<Product> set) {
        selectedServices = set;
    }

    @Override
    protected void onPause() {

        Store config = getBrandingId();
        // Removes each registration made in onResume, using the provider currently held in
        // selectedProvider.
        if (config != null)
            config.removeProductListener(changeListener);

        Customer provider = selectedProvider;
        if (provider != null)
            provider.removeListener(changeListener);

        config = getBrandingId();
        if (config != null)
            config.removeHoursListener(changeListener);

        config = getBrandingId();
        if (config != null)
            config.removeWaitTimeListener(changeListener);

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Store config = getBrandingId();
        if (config != null)
            config.addProductListener(changeListener);

        Customer provider = selectedProvider;
        if (provider != null)
            provider.addListener(changeListener);

        config = getBrandingId();
        if (config != null) {
            config.addHoursListener(changeListener);
        }

        config = getBrandingId();
        if (config != null)
            config.addWaitTimeListener(changeListener);

        // Fired once by hand so the list reflects anything that changed while paused, when no
        // listener was registered.
        changeListener.onChanged();
    }

    /**
     * Layout and view ids for this screen's list and cells.
     */
    private static final class SelectServiceLayoutIds implements ResourceIds {
        @Override
        public int getLayoutResId() {
            return R.layout.selectservice;
        }

        @Override
        public int getCellLayoutResId() {
            return R.layout.cell;
        }

        @Override
        public int getCheckboxResId() {
            return R.id.check;
        }

        @Override
        public int getListResId() {
            return R.id.selectservicelistview;
        }

        @Override
        public int getHeaderTextResId() {
            return R.id.label;
        }
    }
}
