/*
 * Extends the generated Items record with price, discount and photo-angle helpers and a
 * summaryOnly flag. Data arrives three ways. The copy constructor and loadThen copy fields by
 * reflection. populateFrom reads a search page entry through a lenient Jackson mapper and marks
 * the item summary-only. updateFromJson applies a full item and clears the flag. Callers check
 * isSummaryOnly and call loadThen before using fields a summary lacks.
 */
package com.valrato.android.shopapp.search;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valrato.android.shopapp.AppLog;
import com.valrato.android.shopapp.api.request.ResultListener;
import com.valrato.android.shopapp.context.GlobalContext;
import com.valrato.android.shopapp.tasks.BackendManager;
import com.valrato.android.shopapp.ui.shop.StoreItemPhotoAngle;
import com.valrato.autogen.shopsearch.Items;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * A shop item as the search, item details and cart pass it around: the Items record plus display
 * helpers. A search result can hold only its search summary; isSummaryOnly() is then true until
 * loadThen has fetched the full item.
 */
public class ShopItem extends Items {

    /** Reads the search summaries; unknown fields are ignored, as with the backend's mapper. */
    private static final ObjectMapper summaryMapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /** True while only the search summary is held. */
    private boolean summaryOnly = false;

    public ShopItem() {
    }

    /**
     * Copies every field of the given item (arrays and sub-objects are shared, not copied).
     */
    public ShopItem(Items item) {
        // summaryOnly stays false, so the copy counts as a full item.
        copyFrom(item);
    }

    /**
     * Walks only the fields Items declares itself, so superclass fields and ShopItem's own
     * summaryOnly are left alone. Static fields are skipped so that shared constants are not
     * overwritten.
     */
    private void copyFrom(Items item) {
        try {
            for (Field field : Items.class.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                field.setAccessible(true);
                field.set(this, field.get(item));
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The item id, the same as getId().
     */
    public String getItemId() {
        return getId();
    }

    public String getPriceText() {
        return GlobalContext.getInstance().formatPrice(getPrice());
    }

    public String getEstimatedMsrpText() {
        return GlobalContext.getInstance().formatPrice(getEstimatedMSRP());
    }

    /**
     * How far the price is below the estimated MSRP, in whole percent rounded down, e.g. 2500
     * against 10000 gives 75.
     */
    public int getDiscountPercent() {
        int msrp = getEstimatedMSRP();
        // Integer division truncates toward zero, so a price above the MSRP gives a negative
        // result rounded up: 10250 against 10000 gives -2.
        return 100 * (msrp - getPrice()) / msrp;
    }

    /**
     * The photo angles in photoSetAngles order; a name with no StoreItemPhotoAngle gives a null
     * entry. Without photoSetAngles there is one angle, the primary one.
     */
    public StoreItemPhotoAngle[] getPhotoAngles() {
        String[] names = getPhotoSetAngles();
        if (names == null) {
            // Here getPrimaryAngle finds no names and gives FRONT, so the result is {FRONT}; an
            // empty array instead gives an empty result.
            return new StoreItemPhotoAngle[] { getPrimaryAngle() };
        }
        StoreItemPhotoAngle[] angles = new StoreItemPhotoAngle[names.length];
        for (int i = 0; i < names.length; i++) {
            // Unknown names keep their slot as null, so indexes still line up with photoSetAngles.
            angles[i] = toAngle(names[i]);
        }
        return angles;
    }

    /**
     * The first known angle of photoSetAngles, else FRONT.
     */
    public StoreItemPhotoAngle getPrimaryAngle() {
        if (getPhotoSetAngles() != null) {
            for (String name : getPhotoSetAngles()) {
                StoreItemPhotoAngle angle = toAngle(name);
                if (angle != null) {
                    return angle;
                }
            }
        }
        // Reached when photoSetAngles is null or empty, or holds no known names.
        return StoreItemPhotoAngle.FRONT;
    }

    /** Matches the angle's URL piece, e.g. "front", in any case. */
    private static StoreItemPhotoAngle toAngle(String name) {
        for (StoreItemPhotoAngle angle : StoreItemPhotoAngle.values()) {
            // A null name never matches, since equalsIgnoreCase(null) is false.
            if (angle.toPieceOfUrl().equalsIgnoreCase(name)) {
                return angle;
            }
        }
        return null;
    }

    /**
     * True while only the search summary is held, so loadThen is needed for the full item; false
     * once the full item is here.
     */
    public boolean isSummaryOnly() {
        return summaryOnly;
    }

    /**
     * Fetches the full item by its id, fills this item from it and then runs then. A failed fetch
     * is logged, and this item keeps its summary.
     */
    public void loadThen(BackendManager backendManager, final Runnable then) {
        // The first Runnable is the failure path; then is not run when the fetch fails.
        backendManager.getSingleShopItem(getItemId(), new Runnable() {
            @Override
            public void run() {
                AppLog.error("Unable to load the full item " + getItemId());
            }
        }, new ResultListener() {
            @Override
            public void onResult(ShopItem item) {
                // Replaces every Items field with the fetched item's values, including any the
                // summary already had.
                copyFrom(item);
                summaryOnly = false;
                then.run();
            }
        });
    }

    /**
     * Fills this item from a search page: from the item's JSON text when the page has one, else
     * from its summary node. Either way it stays summary-only until loadThen fetches the full item.
     */
    public void populateFrom(JsonNode summary, String fullJson) throws IOException {
        if (fullJson != null && fullJson.length() > 0) {
            updateFromJson(summaryMapper, fullJson);
        } else {
            // readerForUpdating writes into this object instead of creating a new one, so fields
            // absent from the summary keep their current values.
            summaryMapper.readerForUpdating(this).readValue(summary);
        }
        // Set last because updateFromJson clears the flag; this keeps a search page entry
        // summary-only even when its full JSON was parsed.
        summaryOnly = true;
    }

    /**
     * Fills this item from one full item's JSON (an Items object).
     */
    public void updateFromJson(ObjectMapper mapper, String json) throws IOException {
        // The caller's mapper decides how unknown fields are handled, unlike populateFrom's
        // lenient summaryMapper.
        mapper.readerForUpdating(this).readValue(json);
        summaryOnly = false;
    }
}
