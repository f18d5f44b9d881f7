/*
 * Lists the configured service filters and lets the user pick one; a tap stores the chosen entry
 * through setSelectedAddress and opens LocatorActivity. On creation, a stored visit type is
 * applied without asking when the guest is identified, has a non-empty note, and the note's window
 * has not yet passed: the note is stored the same way and LocatorActivity starts at once.
 */
package com.talratia.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.talratia.model.CheckInState;
import com.talratia.valleymedlabs.R;

import java.util.List;

public final class VisitType extends BrandedActivity {
    private final void setupServiceList() {
        final List services = this.getApp().getConfigFor(null).getServiceFilters(null);
        // ArrayAdapter renders each entry with its toString() in the visittype_listview row
        // layout.
        ArrayAdapter adapter = new ArrayAdapter<>(this, R.layout.visittype_listview, services);
        ListView listView = (ListView) this.findViewById(R.id.visitTypeListView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView parent, View view, int position, long id) {
                // position indexes the same captured list the adapter shows, so each entry must be
                // a String or this cast throws.
                VisitType.this.getApp().setSelectedAddress((String) services.get(position));
                Intent intent = new Intent(VisitType.this.getApplicationContext(), LocatorActivity.class);
                VisitType.this.startActivity(intent);
            }
        });
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.visittype);
        // The header keeps its layout space but is not drawn.
        this.getTitleBackButton().setVisibility(View.INVISIBLE);
        this.setTitle(R.string.Visit_Type_Title);
        // The list is built before the auto-forward check, so this screen is complete underneath
        // if the forwarded activity is left.
        this.setupServiceList();
        CheckInState guest = this.getApp().getGuest();
        // a stored visit type is reused for six hours
        long expiresAt = guest.getWaitMinutes() + 21600000L;
        // All three conditions must hold; an empty note or an elapsed window keeps the user on
        // this list.
        if (guest.isIdentified() && guest.getNote().length() > 0 && expiresAt > System.currentTimeMillis()) {
            this.getApp().setSelectedAddress(guest.getNote());
            Intent intent = new Intent(this.getApplicationContext(), LocatorActivity.class);
            this.startActivity(intent);
        }
    }
}
