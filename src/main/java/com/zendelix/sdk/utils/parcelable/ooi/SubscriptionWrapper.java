/*
 * Parcels a Subscription as eight strings for the order, the paid content, the dates, the foreign
 * key and the buy place, then two enum ordinals for platform and status, then a nested
 * PriceInfoWrapper. readParcel reads them in the same order and rebuilds the value with
 * Subscription.builder(). Each enum travels as its ordinal, with -1 standing for null.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.Subscription;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class SubscriptionWrapper extends BaseParcelableWrapper<Subscription> {

  SubscriptionWrapper(Subscription subscription) {
    super(subscription);
  }

  private SubscriptionWrapper(Parcel in) {
    super(in);
  }

  @Override
  protected void writeParcel(Subscription toWrite, Parcel out, int flags) {
    out.writeString(toWrite.getOrderId());
    out.writeString(toWrite.getPayedContentId());
    out.writeString(toWrite.getPayedContentTitle());
    out.writeString(toWrite.getPaymentDate());
    out.writeString(toWrite.getNextBillingDate());
    out.writeString(toWrite.getForeignKey());
    out.writeString(toWrite.getBuyPlace());
    out.writeString(toWrite.getBuyPlaceDisplayName());
    // A null platform or status is written as -1 so that readParcel can restore it as null.
    out.writeInt(toWrite.getPlatform() != null ? toWrite.getPlatform().ordinal() : -1);
    out.writeInt(toWrite.getStatus() != null ? toWrite.getStatus().ordinal() : -1);

    // The price info is written last as a parcelable that carries its class name, and readParcel
    // reads it last through PriceInfoWrapper's class loader.
    out.writeParcelable(new PriceInfoWrapper(toWrite.getPriceInfo()), flags);

  }

  @Override
  protected Subscription readParcel(Parcel in) {
    String orderId = in.readString();
    String payedContentId = in.readString();
    String payedContentTitle = in.readString();
    String paymentDate = in.readString();
    String nextBillingDate = in.readString();
    String foreignKey = in.readString();
    String buyPlace = in.readString();
    String buyPlaceDisplayName = in.readString();

    // The ordinal is accepted only in the range 0 to values().length - 1. For example, the -1
    // written for a null platform, or any index past the last constant, gives a null platform
    // instead of an ArrayIndexOutOfBoundsException.
    int pOrdinal = in.readInt();
    Subscription.Platform platform = pOrdinal >= 0 && pOrdinal < Subscription.Platform.values().length ? Subscription.Platform.values()[pOrdinal] : null;

    int sOrdinal = in.readInt();
    // Status goes through the same range check as platform, so an ordinal outside the range also
    // becomes null.
    Subscription.Status status = sOrdinal >= 0 && sOrdinal < Subscription.Status.values().length ? Subscription.Status.values()[sOrdinal] : null;

    PriceInfoWrapper priceInfo = in.readParcelable(PriceInfoWrapper.class.getClassLoader());

    return Subscription.builder()
        .orderId(orderId)
        .payedContentId(payedContentId)
        .payedContentTitle(payedContentTitle)
        .paymentDate(paymentDate)
        .nextBillingDate(nextBillingDate)
        .foreignKey(foreignKey)
        .buyPlace(buyPlace)
        .buyPlaceDisplayName(buyPlaceDisplayName)
        .platform(platform)
        .status(status)
        .priceInfo(priceInfo.value())
        .build();
  }

  /**
   * Returns 0 because no file descriptors are written into the parcel.
   */
  @Override
  public int describeContents() {
    return 0;
  }

  public static final Parcelable.Creator<SubscriptionWrapper> CREATOR = new Parcelable.Creator<SubscriptionWrapper>() {
    @Override
    public SubscriptionWrapper createFromParcel(Parcel in) {
      return new SubscriptionWrapper(in);
    }

    @Override
    public SubscriptionWrapper[] newArray(int size) {
      return new SubscriptionWrapper[size];
    }
  };

}
