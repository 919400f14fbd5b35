/*
 * Keeps a document's rows keyed by product id and tells one onDocDataChange listener after each
 * change. put, remove and clear notify at once unless startUpdate has set the batch flag.
 * stopUpdate clears the flag and notifies once, so bulk edits go between startUpdate and
 * stopUpdate. Totals are not cached: each getter rescans every row. The table is Parcelable,
 * written as a count followed by key/item pairs.
 */
package org.elvovex.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

import org.elvovex.interfaces.onDocDataChange;

public class DocumentTable implements Parcelable {
    /**
     * put never stores an item whose quantity is zero; it deletes that key instead.
     */
    private HashMap<String, ProductItem> map = new HashMap<String, ProductItem>();
    private float sum;
    private float discountSum;
    private onDocDataChange dataChange = null;
    private boolean bUpdateFlag;

    public static final Parcelable.Creator<DocumentTable> CREATOR
            = new Parcelable.Creator<DocumentTable>() {
        public DocumentTable createFromParcel(Parcel in) {
            return new DocumentTable(in);
        }

        public DocumentTable[] newArray(int size) {
            return new DocumentTable[size];
        }
    };

    public DocumentTable(Parcel in) {
        readFromParcel(in);
    }

    public DocumentTable() {
    }

    public DocumentTable(onDocDataChange ddc) {
        dataChange = ddc;
    }

    public void setOnDocDataChange(onDocDataChange ddc) {
       dataChange = ddc;
    }

    /**
     * A zero quantity acts as a deletion: an item with quantity 0 under key "a" removes "a". Any
     * other quantity, including a negative one, replaces the stored item for that key.
     */
    public void put(String product_id, ProductItem productItem) {
        if (productItem.quantity != 0.0f) {
            map.put(product_id, productItem);
        } else {
            map.remove(product_id);
        }

        if (dataChange != null && !bUpdateFlag) dataChange.onDataChange();

    }

    public ProductItem get(String product_id) {
        return map.get(product_id);
    }

    /**
     * Resets both totals and sums every row again, so the fields are only current right after a
     * getter has called this.
     */
    private void RecalcTotals() {
        discountSum = 0.0f;
        sum = 0.0f;

        for ( ProductItem val : map.values() ) {
            discountSum += val.getDiscountSum();
            sum += val.getSum();
        }
    }

    public int getRowCount() {
        return map.size();
    }

    public float getDiscountSum() {
       RecalcTotals();
       return discountSum;
    }

    public float getSum() {
        RecalcTotals();
        return sum;
    }

    public void remove(String product_id) {
        map.remove(product_id);
        if (dataChange != null && !bUpdateFlag) dataChange.onDataChange();
    }

    public void clear() {
        map.clear();
        if (dataChange != null && !bUpdateFlag) dataChange.onDataChange();
    }

    /**
     * While the flag is set, put, remove and clear leave the listener silent.
     */
    public void startUpdate() {
        bUpdateFlag = true;
    }

    public void stopUpdate() {
        bUpdateFlag = false;
        if (dataChange != null) dataChange.onDataChange();
    }

    /**
     * Returns the live map, not a copy, so edits made through it skip the listener and the
     * zero-quantity rule.
     */
    public Map<String, ProductItem> getValues() {
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(map.size());

        for ( String key : map.keySet() ) {
            dest.writeString(key);
            dest.writeParcelable(map.get(key), flags);
        }
    }

    /**
     * Mirrors writeToParcel: reads the count, then that many key/item pairs, loading each item
     * with ProductItem's class loader.
     */
    private void readFromParcel(Parcel in) {
        map.clear();

        int s = in.readInt();

        for (int i = 0; i < s; i++) {
            String key = in.readString();
            ProductItem value = in.readParcelable(ProductItem.class.getClassLoader());
            map.put(key, value);
        }

    }

}
