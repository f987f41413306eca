/*
 * Moves a Texts object through an Android Parcel as a flat run of forty-two strings, one per text
 * field, and rebuilds it with the Texts builder. The stream carries no field names or count, so
 * position alone identifies each value. writeParcel and readParcel must list the fields in exactly
 * the same order, and a new field must be inserted at the same position in both methods.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class TextsWrapper extends BaseParcelableWrapper<Texts> {

    public static final Parcelable.Creator<TextsWrapper> CREATOR = new Parcelable.Creator<TextsWrapper>() {
        @Override
        public TextsWrapper createFromParcel(Parcel in) {
            return new TextsWrapper(in);
        }

        @Override
        public TextsWrapper[] newArray(int size) {
            return new TextsWrapper[size];
        }
    };

    TextsWrapper(Texts value) {
        super(value);
    }

    private TextsWrapper(Parcel in) {
        super(in);
    }

    @Override
    protected void writeParcel(Texts value, Parcel dest, int flags) {
        // Short and long come first. readParcel stores them in locals named shortText and longText
        // because short and long are Java keywords and cannot be variable names.
        dest.writeString(value.getShort());
        dest.writeString(value.getLong());
        dest.writeString(value.getDirections());
        dest.writeString(value.getPublicTransit());
        dest.writeString(value.getGettingThere());
        dest.writeString(value.getParking());
        dest.writeString(value.getStartingPoint());
        dest.writeString(value.getSafetyGuidelines());
        dest.writeString(value.getEquipment());
        dest.writeString(value.getTip());
        dest.writeString(value.getAdditionalInformation());
        dest.writeString(value.getDestination());
        dest.writeString(value.getGroundDescription());
        dest.writeString(value.getCrestDescription());
        dest.writeString(value.getBusinessHours());
        // Fields from here down must keep the same relative order in readParcel. For example,
        // nordicText is the sixteenth string written and must be the sixteenth string read.
        dest.writeString(value.getNordicText());
        dest.writeString(value.getSkiText());
        dest.writeString(value.getRecommendedMaps());
        dest.writeString(value.getRecommendedLiterature());
        dest.writeString(value.getAboutMe());
        dest.writeString(value.getKeyDesc());
        dest.writeString(value.getSeminarDesc());
        dest.writeString(value.getWinterRoomDesc());
        dest.writeString(value.getFee());
        dest.writeString(value.getWelcomeText());
        dest.writeString(value.getLocationDescription());
        dest.writeString(value.getPricing());
        dest.writeString(value.getTerms());
        dest.writeString(value.getServices());
        dest.writeString(value.getMenuTitle());
        dest.writeString(value.getWeatherDescription());
        dest.writeString(value.getRiskDescription());
        dest.writeString(value.getHeadline());
        dest.writeString(value.getAvalancheDanger());
        dest.writeString(value.getHighlights());
        dest.writeString(value.getSnowpackStructure());
        dest.writeString(value.getTrend());
        dest.writeString(value.getRules());
        dest.writeString(value.getWellnessDescription());
        dest.writeString(value.getSurroundingsDescription());
        dest.writeString(value.getKitchenDescription());
        // roomsDescription is the forty-second and last string written, so readParcel must stop
        // after exactly forty-two reads; any further read would consume data that follows in the
        // parcel.
        dest.writeString(value.getRoomsDescription());
    }

    @Override
    protected Texts readParcel(Parcel in) {
        String shortText = in.readString();
        String longText = in.readString();
        String directions = in.readString();
        String publicTransit = in.readString();
        String gettingThere = in.readString();
        String parking = in.readString();
        String startingPoint = in.readString();
        String safetyGuidelines = in.readString();
        String equipment = in.readString();
        String tip = in.readString();
        String additionalInformation = in.readString();
        String destination = in.readString();
        String groundDescription = in.readString();
        String crestDescription = in.readString();
        String businessHours = in.readString();
        String nordicText = in.readString();
        String skiText = in.readString();
        String recommendedMaps = in.readString();
        String recommendedLiterature = in.readString();
        String aboutMe = in.readString();
        String keyDesc = in.readString();
        String seminarDesc = in.readString();
        String winterRoomDesc = in.readString();
        String fee = in.readString();
        String welcomeText = in.readString();
        String locationDescription = in.readString();
        String pricing = in.readString();
        String terms = in.readString();
        String services = in.readString();
        String menuTitle = in.readString();
        String weatherDescription = in.readString();
        String riskDescription = in.readString();
        String headline = in.readString();
        String avalancheDanger = in.readString();
        String highlights = in.readString();
        String snowpackStructure = in.readString();
        String trend = in.readString();
        String rules = in.readString();
        String wellnessDescription = in.readString();
        String surroundingsDescription = in.readString();
        String kitchenDescription = in.readString();
        // kitchenDescription is read before roomsDescription here, matching the write order, even
        // though the builder call below sets them the other way round.
        String roomsDescription = in.readString();

        // The builder uses shortText and longText for the values written from getShort and
        // getLong; every other setter matches its getter's name.
        return Texts.builder()
                .shortText(shortText)
                .longText(longText)
                .directions(directions)
                .publicTransit(publicTransit)
                .gettingThere(gettingThere)
                .parking(parking)
                .startingPoint(startingPoint)
                .safetyGuidelines(safetyGuidelines)
                .equipment(equipment)
                .tip(tip)
                .additionalInformation(additionalInformation)
                .destination(destination)
                .groundDescription(groundDescription)
                .crestDescription(crestDescription)
                .businessHours(businessHours)
                .nordicText(nordicText)
                .skiText(skiText)
                .recommendedMaps(recommendedMaps)
                .recommendedLiterature(recommendedLiterature)
                .aboutMe(aboutMe)
                .keyDesc(keyDesc)
                .seminarDesc(seminarDesc)
                .winterRoomDesc(winterRoomDesc)
                .fee(fee)
                .welcomeText(welcomeText)
                .locationDescription(locationDescription)
                .pricing(pricing)
                .terms(terms)
                .services(services)
                .menuTitle(menuTitle)
                .weatherDescription(weatherDescription)
                .riskDescription(riskDescription)
                .headline(headline)
                .avalancheDanger(avalancheDanger)
                .highlights(highlights)
                .snowpackStructure(snowpackStructure)
                .trend(trend)
                .rules(rules)
                .wellnessDescription(wellnessDescription)
                .surroundingsDescription(surroundingsDescription)
                .roomsDescription(roomsDescription)
                .kitchenDescription(kitchenDescription)
                .build();
    }
}
