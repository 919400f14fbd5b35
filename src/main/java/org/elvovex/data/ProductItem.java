/*
 * One document row: a quantity, a price, a unit that is either a single piece or a pack of
 * caseSize pieces, and a discount percent. priceByBase keeps the per-piece price so that
 * nextCaseType can switch units and rescale the price. Each money step is rounded to two decimals:
 * price, then quantity times price, then the discount share, then their difference. Six fields
 * travel through a Parcel in a fixed order.
 */
package org.elvovex.data;

import android.os.Parcel;
import android.os.Parcelable;

public class ProductItem implements Parcelable {
    public static final Parcelable.Creator<ProductItem> CREATOR
            = new Parcelable.Creator<ProductItem>() {
        public ProductItem createFromParcel(Parcel in) {
            return new ProductItem(in);
        }

        public ProductItem[] newArray(int size) {
            return new ProductItem[size];
        }
    };

    public float quantity;
    private float price;
    private CaseTypes caseType;
    private float caseSize;
    public float discountPercent;
    private float priceByBase;

    public ProductItem(float quantity, float price,
                       CaseTypes casetype, float caseSize, float discount) {
        this.quantity = quantity;
        this.price = price;
        this.caseType = casetype;
        this.caseSize = caseSize;
        this.discountPercent = discount;
        // Runs after caseType and caseSize are set because getCaseSize reads both; a Pack priced
        // 120 with caseSize 12 gives 10 per piece.
        priceByBase = price / getCaseSize();

    }

    public ProductItem(Parcel in) {
        readFromParcel(in);
    }

    public enum CaseTypes {
        Base,
        Pack,
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(quantity);
        dest.writeFloat(price);
        dest.writeString(caseType.name());
        dest.writeFloat(caseSize);
        dest.writeFloat(discountPercent);
        dest.writeFloat(priceByBase);
    }

    private void readFromParcel(Parcel in) {
        quantity = in.readFloat();
        price = in.readFloat();
        // The enum travels as its name; valueOf throws if no constant matches.
        caseType = CaseTypes.valueOf(in.readString());
        caseSize = in.readFloat();
        discountPercent = in.readFloat();
        priceByBase = in.readFloat();
    }

    public float getCaseSize() {
        // caseSize counts only for packs; a Base item reports 1 whatever caseSize holds.
        return (caseType == CaseTypes.Pack ? caseSize : 1);
    }

    public float getPrice() {
        return Math.round(price * 100f) / 100f;
    }

    public void setPrice(float p) {
        price = p;
        priceByBase = price / getCaseSize();
    }

    public float getWithoutDiscountSum() {
        return Math.round(quantity * getPrice() * 100f) / 100f;
    }

    /**
     * getWithoutDiscountSum is already rounded to cents; 250.00 at 7 percent gives round(1750)/100
     * = 17.50.
     */
    public float getDiscountSum() {
        return Math.round(getWithoutDiscountSum()*discountPercent)/100f;
    }

    /**
     * Both operands are already rounded, so 250.00 - 17.50 gives 232.50.
     */
    public float getSum() {
        return getWithoutDiscountSum() - getDiscountSum();
    }

    public static CaseTypes getCaseTypeByID(String id) {
        return CaseTypes.valueOf(id);
    }

    public String getCaseTypeView() {
        return (caseType == CaseTypes.Base ? "шт" : (caseType == CaseTypes.Pack ? "уп" : "<>"));
    }

    public CaseTypes getCaseType() {
        return caseType;
    }

    public String getCaseTypeID() {
        return caseType.name();
    }

    /**
     * Toggles the unit and rebuilds price from priceByBase: 10 per piece with caseSize 12 becomes
     * 120 as a Pack and returns to 10 as Base; quantity stays as it is.
     */
    public void nextCaseType() {
        if (caseType == CaseTypes.Base) {
            caseType = CaseTypes.Pack;
            price = priceByBase * caseSize;
        } else if (caseType == CaseTypes.Pack) {
            caseType = CaseTypes.Base;
            price = priceByBase;
        }
    }

}
