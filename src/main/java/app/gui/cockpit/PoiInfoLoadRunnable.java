package app.gui.cockpit;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import campingplus.poibase.de.R;

import app.poi.model.PoiAttribute;
import app.poi.model.PoiDetails;
import de.calrenix.poibase.gui.PoiInfoFragment;

import java.util.concurrent.CountDownLatch;

public class PoiInfoLoadRunnable implements Runnable {

    public final PoiInfoLoader owner;
    public final PoiDetails info;

    public PoiInfoLoadRunnable(PoiInfoLoader owner, PoiDetails info) {
        this.owner = owner;
        this.info = info;
    }

    @Override
    public void run() {
        int dataCount = 0;
        boolean hasAddress = false;
        for (PoiAttribute at : info.attributes) {
            if (at.poiNode.contains("/*[")) dataCount++;
        }

        // If every attribute has that marker, including an empty list where 0 is not below 0,
        // nothing is added and the latch is counted down.
        if (dataCount < info.attributes.size()) {
            // add attributes to list
            if (info.name != null && info.name.length() > 0) {
                PoiInfoFragment.addNameView(owner.fragment, owner.context, info.name);

            }

            for (PoiAttribute at : info.attributes) {
                if (!at.poiNode.contains("/*[")) PoiInfoFragment.addAttributeView(owner.fragment, owner.context, at);
            }

            // Creates the address first so the street, city and zip checks below have an object to
            // read.
            if (owner.fragment.poi.address == null) owner.fragment.poi.createAddress();
            // All three fields must have text; otherwise the list is searched for an address
            // attribute.
            if (owner.fragment.hasText(owner.fragment.poi.getAddressOrDefault().mStreet) && owner.fragment.hasText(owner.fragment.poi.getAddressOrDefault().city) && owner.fragment.hasText(owner.fragment.poi.getAddressOrDefault().mZip)) {
                // address complete
                owner.fragment.loadLatch.countDown();
            } else {
                // address not in details, search list items
                LinearLayout listLayout = owner.fragment.rootView.findViewById(R.id.poiInfoTextContent);
                int listItems = listLayout.getChildCount();
                for (int i = 0; i < listItems; i++) {
                    View listItem = listLayout.getChildAt(i);
                    if (listItem instanceof EditText) {
                        EditText view = ((EditText) listItem);

                        // check tags
                        Object tag = view.getTag();
                        if (tag != null) {
                            // Any non-null tag on an EditText in this list is expected to be a
                            // PoiAttribute.
                            PoiAttribute at = (PoiAttribute) tag;
                            // address attribute ids
                            if (at.id == 4 || at.id == 7 || at.id == 5) {
                                hasAddress = true;
                                break;
                            }
                        }
                    }
                }

                if (hasAddress) {
                    // Installs a fresh latch with count one before refreshContent runs again; this
                    // path does not count down the old latch.
                    owner.fragment.loadLatch = new CountDownLatch(1);
                    owner.fragment.refreshContent();
                } else {
                    owner.fragment.loadLatch.countDown();
                }
            }

        } else {
            // No attribute to show, so loading counts as finished.
            owner.fragment.loadLatch.countDown();
        }
    }
}
