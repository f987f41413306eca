/*
 * Lets any OoiSnippet, whatever its concrete kind, cross an Android Parcel. writeParcel first
 * records the snippet's OoiType as its ordinal. It then passes an OoiSnippetAction to the
 * snippet's apply, and the handler that runs writes the matching type-specific wrapper. readParcel
 * reads the ordinal back and maps it to an OoiType, and its switch reads the wrapper of that kind
 * and unwraps it with value(). Each kind needs both a handler that writes a wrapper and a case
 * that reads the same wrapper class.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.snippet.AccessibilityReportSnippet;
import com.zendelix.sdk.objects.ooi.snippet.AvalancheReportSnippet;
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet;
import com.zendelix.sdk.objects.ooi.snippet.ChallengeSnippet;
import com.zendelix.sdk.objects.ooi.snippet.CommentSnippet;
import com.zendelix.sdk.objects.ooi.snippet.ConditionSnippet;
import com.zendelix.sdk.objects.ooi.snippet.CustomPageSnippet;
import com.zendelix.sdk.objects.ooi.snippet.DocumentSnippet;
import com.zendelix.sdk.objects.ooi.snippet.EventSnippet;
import com.zendelix.sdk.objects.ooi.snippet.FacilitySnippet;
import com.zendelix.sdk.objects.ooi.snippet.GastronomySnippet;
import com.zendelix.sdk.objects.ooi.snippet.GuideSnippet;
import com.zendelix.sdk.objects.ooi.snippet.HutSnippet;
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet;
import com.zendelix.sdk.objects.ooi.snippet.KnowledgePageSnippet;
import com.zendelix.sdk.objects.ooi.snippet.LandingPageSnippet;
import com.zendelix.sdk.objects.ooi.snippet.LiteratureSnippet;
import com.zendelix.sdk.objects.ooi.snippet.LodgingSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OfferSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippetAction;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.OrganizationSnippet;
import com.zendelix.sdk.objects.ooi.snippet.PoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.RegionSnippet;
import com.zendelix.sdk.objects.ooi.snippet.SkiResortSnippet;
import com.zendelix.sdk.objects.ooi.snippet.SocialGroupSnippet;
import com.zendelix.sdk.objects.ooi.snippet.StorySnippet;
import com.zendelix.sdk.objects.ooi.snippet.TaskSnippet;
import com.zendelix.sdk.objects.ooi.snippet.TourSnippet;
import com.zendelix.sdk.objects.ooi.snippet.TrackSnippet;
import com.zendelix.sdk.objects.ooi.snippet.UserSnippet;
import com.zendelix.sdk.objects.ooi.snippet.WebcamSnippet;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

/**
 * A parcelable wrapper for {@link OoiSnippet}.
 * <p>
 * This class will write the proper wrapper class for the concrete type.
 *
 * @see OoiSnippetAction
 */
public class OoiSnippetWrapper extends BaseParcelableWrapper<OoiSnippet> {

    /**
     * Public entry point: callers wrap a snippet here and write the wrapper to a parcel, while
     * per-type wrappers such as OfferSnippetWrapper stay package-private.
     */
    public OoiSnippetWrapper(OoiSnippet object) {
        super(object);
    }

    /**
     * Used only by CREATOR when the wrapper is rebuilt from a parcel.
     */
    private OoiSnippetWrapper(Parcel in) {
        super(in);
    }

    /**
     * The parameters are final because the anonymous OoiSnippetAction below captures dest and
     * flags.
     */
    @Override
    protected void writeParcel(final OoiSnippet object, final Parcel dest, final int flags) {
        // The type tag goes first because readParcel must know which wrapper class to expect
        // before reading it. It is stored as the enum's ordinal, so it depends on the declaration
        // order of OoiType: reordering the constants changes what each stored number means. The
        // tag comes from getType(), while the wrapper below is picked by the handler that apply
        // runs, so the two must agree or the cast in readParcel fails.
        dest.writeInt(object.getType().ordinal());
        // Each handler below writes a single nested wrapper after the tag; which handler runs is
        // decided by the snippet's apply.
        object.apply(new OoiSnippetAction() {
            @Override
            public void handle(TourSnippet snippet) {
                // writeParcelable stores the wrapper's class name along with its data, which is
                // what lets readParcelable find TourSnippetWrapper.CREATOR again on the read side.
                dest.writeParcelable(new TourSnippetWrapper(snippet), flags);
            }

            @Override
            public void handle(TrackSnippet snippet) {
                dest.writeParcelable(new TrackSnippetWrapper(snippet), flags);
            }

            @Override
            public void handle(PoiSnippet snippet) {
                dest.writeParcelable(new PoiSnippetWrapper(snippet), flags);
            }

            @Override
            public void handle(GastronomySnippet snippet) {
                dest.writeParcelable(new GastronomySnippetWrapper(snippet), flags);
            }

            @Override
            public void handle(WebcamSnippet snippet) {
                dest.writeParcelable(new WebcamSnippetWrapper(snippet), flags);
            }

            @Override
            public void handle(RegionSnippet snippet) {
                dest.writeParcelable(new RegionSnippetWrapper(snippet), flags);
            }

            @Override
            public void handle(AvalancheReportSnippet snippet) {
                dest.writeParcelable(new AvalancheReportSnippetWrapper(snippet), flags);
            }

            @Override
            public void handle(AccessibilityReportSnippet snippet) {
                // Accessibility reports have their own wrapper, separate from
                // AvalancheReportSnippetWrapper above; this handler and the ACCESSIBILITY_REPORT
                // case must name the same class.
                dest.writeParcelable(new AccessibilityReportSnippetWrapper(snippet), flags);
            }

            @Override
            public void handle(CommentSnippet snippet) {
                dest.writeParcelable(new CommentSnippetWrapper(snippet), flags);
            }

            @Override
            public void handle(ConditionSnippet snippet) {
                dest.writeParcelable(new ConditionSnippetWrapper(snippet), flags);
            }

            @Override
            public void handle(EventSnippet snippet) {
                dest.writeParcelable(new EventSnippetWrapper(snippet), flags);
            }

            @Override
            public void handle(LodgingSnippet snippet) {
                dest.writeParcelable(new LodgingSnippetWrapper(snippet), flags);
            }

            @Override
            public void handle(OfferSnippet snippet) {
                // Offer snippets go through OfferSnippetWrapper, which writes the id, localId,
                // title, duration and its nested wrappers in turn.
                dest.writeParcelable(new OfferSnippetWrapper(snippet), flags);
            }

            @Override
            public void handle(StorySnippet snippet) {
                dest.writeParcelable(new StorySnippetWrapper(snippet), flags);
            }

            @Override
            public void handle(SkiResortSnippet snippet) {
                dest.writeParcelable(new SkiResortSnippetWrapper(snippet), flags);
            }

            @Override
            public void handle(LiteratureSnippet snippet) {
                dest.writeParcelable(new LiteratureSnippetWrapper(snippet), flags);
            }

            @Override
            public void handle(BasketSnippet snippet) {
                dest.writeParcelable(new BasketSnippetWrapper(snippet), flags);
            }

            @Override
            public void handle(HutSnippet snippet) {
                dest.writeParcelable(new HutSnippetWrapper(snippet), flags);
            }

            @Override
            public void handle(UserSnippet snippet) {
                dest.writeParcelable(new UserSnippetWrapper(snippet), flags);
            }

            @Override
            public void handle(OrganizationSnippet snippet) {
                dest.writeParcelable(new OrganizationSnippetWrapper(snippet), flags);
            }

            @Override
            public void handle(GuideSnippet snippet) {
                dest.writeParcelable(new GuideSnippetWrapper(snippet), flags);
            }

            @Override
            public void handle(CustomPageSnippet snippet) {
                dest.writeParcelable(new CustomPageSnippetWrapper(snippet), flags);
            }

            @Override
            public void handle(LandingPageSnippet snippet) {
                dest.writeParcelable(new LandingPageSnippetWrapper(snippet), flags);
            }

            @Override
            public void handle(KnowledgePageSnippet snippet) {
                dest.writeParcelable(new KnowledgePageSnippetWrapper(snippet), flags);
            }

            @Override
            public void handle(FacilitySnippet snippet) {
                dest.writeParcelable(new FacilitySnippetWrapper(snippet), flags);
            }

            @Override
            public void handle(TaskSnippet snippet) {
                dest.writeParcelable(new TaskSnippetWrapper(snippet), flags);
            }

            @Override
            public void handle(ImageSnippet snippet) {
                dest.writeParcelable(new ImageSnippetWrapper(snippet), flags);
            }

            @Override
            public void handle(DocumentSnippet snippet) {
                dest.writeParcelable(new DocumentSnippetWrapper(snippet), flags);
            }

            @Override
            public void handle(ChallengeSnippet snippet) {
                dest.writeParcelable(new ChallengeSnippetWrapper(snippet), flags);
            }

            @Override
            public void handle(OoiSnippet snippet) {
                // The handler for the plain OoiSnippet type writes OtherSnippetWrapper; readParcel
                // expects that wrapper when the tag is OTHER.
                dest.writeParcelable(new OtherSnippetWrapper(snippet), flags);
            }

            @Override
            public void handle(SocialGroupSnippet snippet) {
                // Handlers are matched by parameter type, so this one's position after the base
                // handler has no effect; what matters is that the SOCIAL_GROUP case reads
                // SocialGroupSnippetWrapper.
                dest.writeParcelable(new SocialGroupSnippetWrapper(snippet), flags);
            }
        });
    }

    @Override
    protected OoiSnippet readParcel(Parcel in) {
        // Turns the stored ordinal back into its constant; a number outside 0 to values().length -
        // 1 throws ArrayIndexOutOfBoundsException here. Example: if a tour was tagged with ordinal
        // 0, values()[0] is TOUR again, provided OoiType was not reordered in between.
        OoiType type = OoiType.values()[in.readInt()];
        // The case order differs from the handler order above and need not match, because each
        // case is chosen by constant; only the pairing of constant and wrapper class matters.
        switch (type) {
            case TOUR:
                // readParcelable rebuilds the wrapper with the given class loader, the cast checks
                // that it is the expected kind, and value() returns the snippet it holds.
                return ((TourSnippetWrapper) in.readParcelable(TourSnippetWrapper.class.getClassLoader())).value();
            case TRACK:
                return ((TrackSnippetWrapper) in.readParcelable(TrackSnippetWrapper.class.getClassLoader())).value();
            case POI:
                return ((PoiSnippetWrapper) in.readParcelable(PoiSnippetWrapper.class.getClassLoader())).value();
            case GASTRONOMY:
                return ((GastronomySnippetWrapper) in.readParcelable(GastronomySnippetWrapper.class.getClassLoader())).value();
            case WEBCAM:
                return ((WebcamSnippetWrapper) in.readParcelable(WebcamSnippetWrapper.class.getClassLoader())).value();
            case REGION:
                return ((RegionSnippetWrapper) in.readParcelable(RegionSnippetWrapper.class.getClassLoader())).value();
            case AVALANCHE_REPORT:
                return ((AvalancheReportSnippetWrapper) in.readParcelable(AvalancheReportSnippetWrapper.class.getClassLoader())).value();
            case COMMENT:
                return ((CommentSnippetWrapper) in.readParcelable(CommentSnippetWrapper.class.getClassLoader())).value();
            case CONDITION:
                return ((ConditionSnippetWrapper) in.readParcelable(ConditionSnippetWrapper.class.getClassLoader())).value();
            case EVENT:
                return ((EventSnippetWrapper) in.readParcelable(EventSnippetWrapper.class.getClassLoader())).value();
            case LODGING:
                return ((LodgingSnippetWrapper) in.readParcelable(LodgingSnippetWrapper.class.getClassLoader())).value();
            case OFFER:
                // Reads back what the OFFER handler wrote through OfferSnippetWrapper.writeParcel.
                return ((OfferSnippetWrapper) in.readParcelable(OfferSnippetWrapper.class.getClassLoader())).value();
            case STORY:
                return ((StorySnippetWrapper) in.readParcelable(StorySnippetWrapper.class.getClassLoader())).value();
            case SKIRESORT:
                return ((SkiResortSnippetWrapper) in.readParcelable(SkiResortSnippetWrapper.class.getClassLoader())).value();
            case LITERATURE:
                return ((LiteratureSnippetWrapper) in.readParcelable(LiteratureSnippetWrapper.class.getClassLoader())).value();
            case BASKET:
                return ((BasketSnippetWrapper) in.readParcelable(BasketSnippetWrapper.class.getClassLoader())).value();
            case HUT:
                return ((HutSnippetWrapper) in.readParcelable(HutSnippetWrapper.class.getClassLoader())).value();
            case USER:
                return ((UserSnippetWrapper) in.readParcelable(UserSnippetWrapper.class.getClassLoader())).value();
            case ORGANIZATION:
                return ((OrganizationSnippetWrapper) in.readParcelable(OrganizationSnippetWrapper.class.getClassLoader())).value();
            case GUIDE:
                return ((GuideSnippetWrapper) in.readParcelable(GuideSnippetWrapper.class.getClassLoader())).value();
            case CUSTOM_PAGE:
                return ((CustomPageSnippetWrapper) in.readParcelable(CustomPageSnippetWrapper.class.getClassLoader())).value();
            case LANDING_PAGE:
                return ((LandingPageSnippetWrapper) in.readParcelable(LandingPageSnippetWrapper.class.getClassLoader())).value();
            case KNOWLEDGE_PAGE:
                return ((KnowledgePageSnippetWrapper) in.readParcelable(KnowledgePageSnippetWrapper.class.getClassLoader())).value();
            case FACILITY:
                return ((FacilitySnippetWrapper) in.readParcelable(FacilitySnippetWrapper.class.getClassLoader())).value();
            case TASK:
                return ((TaskSnippetWrapper) in.readParcelable(TaskSnippetWrapper.class.getClassLoader())).value();
            case IMAGE:
                return ((ImageSnippetWrapper) in.readParcelable(ImageSnippetWrapper.class.getClassLoader())).value();
            case DOCUMENT:
                return ((DocumentSnippetWrapper) in.readParcelable(DocumentSnippetWrapper.class.getClassLoader())).value();
            case ACCESSIBILITY_REPORT:
                return ((AccessibilityReportSnippetWrapper) in.readParcelable(AccessibilityReportSnippetWrapper.class.getClassLoader())).value();
            case CHALLENGE:
                return ((ChallengeSnippetWrapper) in.readParcelable(ChallengeSnippetWrapper.class.getClassLoader())).value();
            case SOCIAL_GROUP:
                return ((SocialGroupSnippetWrapper) in.readParcelable(SocialGroupSnippetWrapper.class.getClassLoader())).value();
            case OTHER:
                // OTHER pairs with the base OoiSnippet handler that writes OtherSnippetWrapper.
                return ((OtherSnippetWrapper) in.readParcelable(OtherSnippetWrapper.class.getClassLoader())).value();
        }
        // Reached only when the tag names an OoiType constant that has no case above; the caller
        // then gets null instead of a snippet.
        return null;
    }

    /**
     * Android looks up this field when an OoiSnippetWrapper is read with readParcelable; newArray
     * serves the typed-array form.
     */
    public static final Parcelable.Creator<OoiSnippetWrapper> CREATOR = new Parcelable.Creator<OoiSnippetWrapper>() {
        public OoiSnippetWrapper createFromParcel(Parcel in) {
            return new OoiSnippetWrapper(in);
        }

        public OoiSnippetWrapper[] newArray(int size) {
            return new OoiSnippetWrapper[size];
        }
    };
}
