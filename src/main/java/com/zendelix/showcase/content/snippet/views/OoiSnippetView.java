/*
 * Renders one OOI snippet as a ConstraintLayout in one of twelve layout styles. setupView inflates
 * the style's XML and then picks a BaseSnippetView content binder, using the style and, for list
 * styles, the OOI type. bind fills the shared parts itself: the main image, category icon, source
 * line, crown icon and audio guide player. It then hands the snippet to the content binder.
 * setupView always runs from a constructor before bind. When a list style was built without a
 * type, no binder exists yet, so bind creates it from the snippet's own type.
 */
package com.zendelix.showcase.content.snippet.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.target.Target;
import com.zendelix.erzgebirge.R;
import com.zendelix.format.FormatterFactory;
import com.zendelix.navigation.NavigationUtils;
import com.zendelix.sdk.GlideRequest;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAImage;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.sync.WaypointIconLoaderFactory;
import com.zendelix.sdk.objects.category.Icon;
import com.zendelix.sdk.objects.ooi.Danger;
import com.zendelix.sdk.objects.ooi.Source;
import com.zendelix.sdk.objects.ooi.snippet.AvalancheReportSnippet;
import com.zendelix.sdk.objects.ooi.snippet.BuddyBeaconSnippetData;
import com.zendelix.sdk.objects.ooi.snippet.CrossingSnippetData;
import com.zendelix.sdk.objects.ooi.snippet.GuideSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OfflineMapSnippetData;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippetData;
import com.zendelix.sdk.objects.ooi.snippet.SegmentSnippetData;
import com.zendelix.sdk.objects.ooi.snippet.WaypointSnippetData;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.utils.glide.PluggableBitmapData;
import com.zendelix.showcase.MapSnapshotBitmapLoader;
import com.zendelix.showcase.ResourceIds;
import com.zendelix.showcase.content.ContentBinder;
import com.zendelix.showcase.content.OoiSnippetUtils;
import com.zendelix.showcase.content.audioguide.player.MediaItems;
import com.zendelix.showcase.content.audioguide.ui.AudioGuideView;
import com.zendelix.showcase.content.image.ImageRequests;
import com.zendelix.showcase.content.snippet.OnSnippetClickListener;
import com.zendelix.showcase.framework.ColorUtils;
import com.zendelix.showcase.framework.LayoutBuilder;
import com.zendelix.showcase.framework.animation.ImageKeys;
import com.zendelix.showcase.framework.extensions.OoiExtensionsKt;

/**
 * ViewGroup carrying the visual representation of a {@link OoiSnippet}.
 * Utilizes a {@link BaseSnippetView} specialisation to define the OoiSnippetViews content.
 * <br>
 * Pre defined layout styles are:
 * <ul>
 * <li>1: Small list layout ({@link #LAYOUT_LIST_SMALL})</li>
 * <li>2: Large list layout ({@link #LAYOUT_LIST_LARGE})</li>
 * <li>3: Gallery tile layout ({@link #LAYOUT_GALLERY_TILE})</li>
 * <li>4: Gallery tile resizing layout ({@link #LAYOUT_GALLERY_TILE_DYNAMIC})</li>
 * <li>5: Gallery small square layout ({@link #LAYOUT_GALLERY_SMALL})</li>
 * <li>6: Gallery large square layout ({@link #LAYOUT_GALLERY_LARGE})</li>
 * <li>7: Gallery fullscreen layout (streaming) ({@link #LAYOUT_GALLERY_FULLSCREEN_STREAMING})</li>
 * <li>8: Gallery fullscreen layout with headings ({@link #LAYOUT_GALLERY_FULLSCREEN_WITH_HEADINGS})</li>
 * <li>9: Gallery fullscreen layout (single) ({@link #LAYOUT_GALLERY_FULLSCREEN_STREAMING_SINGLE})</li>
 * <li>10: Small list layout with category icon ({@link #LAYOUT_SMALL_LIST_WITH_CATEGORY})</li>
 * <li>11: Small list layout with icon and count ({@link #LAYOUT_SMALL_LIST_WITH_ICON_AND_COUNT})</li>
 * <li>12: Gallery fullscreen layout with controls detailed ({@link #LAYOUT_GALLERY_FULLSCREEN_DETAILED})</li>
 * </ul>
 */
public class OoiSnippetView extends ConstraintLayout implements ContentBinder {

	/**
	 * Values match the integer read from the XML layout-style attribute. setupView sends any other
	 * value, such as 0 or 13, to LAYOUT_LIST_LARGE.
	 */
	public static final int LAYOUT_LIST_SMALL = 1;
	public static final int LAYOUT_LIST_LARGE = 2;
	public static final int LAYOUT_GALLERY_TILE = 3;
	public static final int LAYOUT_GALLERY_TILE_DYNAMIC = 4;
	public static final int LAYOUT_GALLERY_SMALL = 5;
	public static final int LAYOUT_GALLERY_LARGE = 6;
	public static final int LAYOUT_GALLERY_FULLSCREEN_STREAMING = 7;
	public static final int LAYOUT_GALLERY_FULLSCREEN_WITH_HEADINGS = 8;
	public static final int LAYOUT_GALLERY_FULLSCREEN_STREAMING_SINGLE = 9;
	public static final int LAYOUT_SMALL_LIST_WITH_CATEGORY = 10;
	public static final int LAYOUT_SMALL_LIST_WITH_ICON_AND_COUNT = 11;
	public static final int LAYOUT_GALLERY_FULLSCREEN_DETAILED = 12;


	/**
	 * Set by setupContentBinder. It stays null when a small or large list style is set up with a
	 * null type, and bind then creates it from the snippet's type.
	 */
	private BaseSnippetView contentBinder;

	/**
	 * Selects the inflated layout and the binder choice. The four fullscreen values also set the
	 * image height and the image request used in bind.
	 */
	private int layoutStyle;
	private boolean showLabels;
	private boolean interactive;
	/**
	 * Only the six-argument constructor can set this to true; the attribute and style-only
	 * constructors pass false.
	 */
	private boolean audioGuideEnabled;

	/**
	 * These lookups return null when the inflated layout lacks the id, so bind checks each one
	 * before use.
	 */
	private TextView sourceText;
	private ImageView image;
	private ImageView categoryImage;
	private ImageView sourceImage;
	private ImageView crownIcon;

	/**
	 * Created lazily on the first bind that has an audio guide with images, and only if the layout
	 * contains the audio guide container.
	 */
	private AudioGuideView audioGuidePlayer;

	//
	// Constructors
	//

	public OoiSnippetView(final Context context, @Nullable final AttributeSet attrs) {
		super(context, attrs);
		// Used for XML inflation; style and OOI type come from the attributes.
		initFromAttributes(context, attrs);
	}

	public OoiSnippetView(final Context context, final OoiType forType, final int layoutStyle, boolean showLable,
		boolean isInteractive, boolean audioGuideEnabled) {
		super(context);
		// Programmatic setup with a known type, so list styles get their per-type binder right
		// away.
		setupView(context, forType, layoutStyle, showLable, isInteractive, audioGuideEnabled);
	}

	public OoiSnippetView(final Context context, final int layoutStyle) {
		super(context);
		// No type is known here. Labels and interaction are on and the audio guide is off. List
		// styles get their binder on the first bind.
		setupView(context, null, layoutStyle, true, true, false);
	}

	//
	// Init
	//

	private void initFromAttributes(final Context context, final AttributeSet attrs) {
		if (attrs != null) {
			// The TypedArray must be recycled after all values are read, which happens once
			// setupView returns.
			TypedArray typedArray = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.OoiSnippetView);

			OoiType ooiType =  OoiSnippetUtils.ooiTypeFromAttributes(typedArray);
			// Attribute index 0 holds the layout style. When it is absent, the default 2 gives
			// LAYOUT_LIST_LARGE.
			int layoutStyle = typedArray.getInt(0, 2);

			setupView(context, ooiType, layoutStyle, true, true, false);

			typedArray.recycle();
		} else {
			// Without attributes the view falls back to the large list style with no type.
			setupView(context, null, 2, true, true, false);
		}
	}

	private void setupView(Context context, OoiType forType, int layoutStyle, boolean showLables, boolean isInteractive,
		boolean audioGuideEnabled) {
		// The fields are stored before inflation because setupContentBinder reads layoutStyle,
		// showLabels and interactive.
		this.layoutStyle = layoutStyle;

		this.interactive = isInteractive;

		this.showLabels = showLables;
		this.audioGuideEnabled = audioGuideEnabled;

		// Each style inflates its own layout directly into this view, with this view as the
		// parent.
		switch (layoutStyle) {

			case LAYOUT_LIST_SMALL:
				inflate(context, R.layout.ooi_snippet_view_list_small, this);
				break;

			case LAYOUT_SMALL_LIST_WITH_CATEGORY:
				inflate(context, R.layout.ooi_snippet_view_list_small_with_category, this);
				break;

			case LAYOUT_GALLERY_TILE:
				inflate(context, R.layout.ooi_snippet_view_gallery_tile, this);
				break;

			case LAYOUT_GALLERY_TILE_DYNAMIC:
				inflate(context, R.layout.ooi_snippet_view_gallery_tile_dynamic, this);
				break;

			case LAYOUT_GALLERY_SMALL:
				inflate(context, R.layout.ooi_snippet_view_gallery_small, this);
				break;

			case LAYOUT_GALLERY_LARGE:
				inflate(context, R.layout.ooi_snippet_view_gallery_large, this);
				break;

			case LAYOUT_GALLERY_FULLSCREEN_STREAMING:
				inflate(context, R.layout.ooi_snippet_view_gallery_fullscreen, this);
				break;

			case LAYOUT_GALLERY_FULLSCREEN_WITH_HEADINGS:
				inflate(context, R.layout.ooi_snippet_view_gallery_fullscreen_with_titles, this);
				break;

			case LAYOUT_GALLERY_FULLSCREEN_STREAMING_SINGLE:
				inflate(context, R.layout.ooi_snippet_view_gallery_fullscreen_single, this);
				break;

			case LAYOUT_GALLERY_FULLSCREEN_DETAILED:
				inflate(context, R.layout.ooi_snippet_view_gallery_fullscreen_detailed, this);
				break;

			case LAYOUT_SMALL_LIST_WITH_ICON_AND_COUNT:
				inflate(context, R.layout.ooi_snippet_view_list_small_with_icon_and_count, this);
				break;

			// Also the fallback for any style value outside 1 to 12.
			case LAYOUT_LIST_LARGE:
			default:
				inflate(context, R.layout.ooi_snippet_view_list_large, this);
				break;
		}

		// Must follow inflation, because the per-type content layouts are inflated into the
		// content container found inside the layout just inflated.
		setupContentBinder(context, forType);

		// These lookups run after both the outer and the content layouts exist, so views from
		// either layout can be found.
		sourceText = findViewById(R.id.text_source);
		image = findViewById(com.zendelix.erzgebirge.R.id.image);
		categoryImage = findViewById(R.id.image_category);
		sourceImage = findViewById(R.id.image_source);
		crownIcon = findViewById(R.id.crown_icon);

		// The same four fullscreen styles get a screen-height image here and a full object image
		// request in bind.
		if (layoutStyle == LAYOUT_GALLERY_FULLSCREEN_STREAMING
			|| layoutStyle == LAYOUT_GALLERY_FULLSCREEN_WITH_HEADINGS
			|| layoutStyle == LAYOUT_GALLERY_FULLSCREEN_STREAMING_SINGLE
			|| layoutStyle == LAYOUT_GALLERY_FULLSCREEN_DETAILED) {
			LayoutBuilder.setImageHeightToScreen(image);
		}

	}

	/**
	 * Builds the player only when the layout has an audio guide container. Otherwise
	 * audioGuidePlayer stays null and bind skips the player.
	 */
	private void setupAudioGuide(@NonNull Context context) {
		ConstraintLayout audioPlayerContent = findViewById(R.id.audio_guide_content);
		if (audioPlayerContent != null) {
			this.audioGuidePlayer = new AudioGuideView(context, audioPlayerContent, AudioGuideView.PlayerType.REMOTE_AND_LOCAL);
		}
	}

	private void setupContentBinder(Context context, OoiType forType) {
		// Large list and fullscreen single depend on the OOI type. Styles 10 to 12 and the gallery
		// styles bind the whole view no matter what the type is.
		switch (layoutStyle) {
			case LAYOUT_LIST_SMALL:
				inflateSmallContent(context, forType);
				break;

			case LAYOUT_LIST_LARGE:
			case LAYOUT_GALLERY_FULLSCREEN_STREAMING_SINGLE:
				inflateLargeContent(context, forType);
				break;

			// The icon-and-count and detailed fullscreen styles use a fixed binder built on this
			// whole view rather than on a content container.
			case LAYOUT_SMALL_LIST_WITH_ICON_AND_COUNT:
				contentBinder = new BasketSnippetView2(this);
				break;

			case LAYOUT_GALLERY_FULLSCREEN_DETAILED:
				contentBinder = new ChallengeSnippetView2(this);
				break;
			
			// The gallery styles fall through to the default, so every style without its own case
			// gets an ImageSnippetView with the label and interaction flags.
			case LAYOUT_GALLERY_TILE:
			case LAYOUT_GALLERY_TILE_DYNAMIC:
			case LAYOUT_GALLERY_SMALL:
			case LAYOUT_GALLERY_LARGE:
			case LAYOUT_GALLERY_FULLSCREEN_STREAMING:
			case LAYOUT_GALLERY_FULLSCREEN_WITH_HEADINGS:

			default:
				contentBinder = new ImageSnippetView(this, showLabels, interactive);
				break;
		}
	}

	/**
	 * Inflates the type-specific content layout into the content container and creates the
	 * matching binder. A null type returns early and leaves contentBinder null.
	 */
	private void inflateLargeContent(Context context, OoiType ooiType) {
		if (ooiType == null) {
			return;
		}
		// The binder receives the container, not this view, so it can only find views from the
		// type-specific content layout.
		ConstraintLayout content = findViewById(com.zendelix.erzgebirge.R.id.content);
		switch (ooiType) {
			
			case TOUR:
				inflate(context, R.layout.ooi_snippet_view_list_large_content_tour, content);
				contentBinder = new TourSnippetView(content);
				break;

			case TRACK:
				inflate(context, R.layout.ooi_snippet_view_list_large_content_track, content);
				contentBinder = new TrackSnippetView(content);
				break;
				
			case POI:
				inflate(context, R.layout.ooi_snippet_view_list_large_content_poi, content);
				contentBinder = new PoiSnippetHolder(content);
				break;
				
			case GASTRONOMY:
				inflate(context, R.layout.ooi_snippet_view_list_large_content_gastronomy, content);
				contentBinder = new GastronomySnippetView(content);
				break;
				
			case WEBCAM:
				inflate(context, R.layout.ooi_snippet_view_list_large_content_webcam, content);
				contentBinder = new WebcamSnippetView(content);
				break;
				
			case REGION:
				inflate(context, R.layout.ooi_snippet_view_list_large_content_region, content);
				contentBinder = new RegionSnippetHolder(content);
				break;
				
			case AVALANCHE_REPORT:
				inflate(context, R.layout.ooi_snippet_view_list_large_content_avalanche_report, content);
				contentBinder = new AvalancheReportSnippetView(content);
				break;
				
			case CONDITION:
				inflate(context, R.layout.ooi_snippet_view_list_large_content_condition, content);
				contentBinder = new ConditionSnippetView(content);
				break;
				
			case EVENT:
				inflate(context, R.layout.ooi_snippet_view_list_large_content_event, content);
				contentBinder = new EventSnippetView(content);
				break;
				
			case LODGING:
				inflate(context, R.layout.ooi_snippet_view_list_large_content_lodging, content);
				contentBinder = new LodgingSnippetView(content);
				break;
				
			case OFFER:
				inflate(context, R.layout.ooi_snippet_view_list_large_content_offer, content);
				contentBinder = new OfferSnippetView(content);
				break;
				
			case STORY:
				inflate(context, R.layout.ooi_snippet_view_list_large_content_story, content);
				contentBinder = new StorySnippetView(content);
				break;
				
			case SKIRESORT:
				inflate(context, R.layout.ooi_snippet_view_list_large_content_skiresort, content);
				contentBinder = new SkiResortSnippetHolder(content);
				break;
				
			case LITERATURE:
				inflate(context, R.layout.ooi_snippet_view_list_large_content_literature, content);
				contentBinder = new LiteratureSnippetView(content);
				break;

			case BASKET:
				inflate(context, R.layout.ooi_snippet_view_list_large_content_basket, content);
				contentBinder = new BasketSnippetView(content);
				break;

			case HUT:
				inflate(context, R.layout.ooi_snippet_view_list_large_content_hut, content);
				contentBinder = new HutSnippetView(content);
				break;

			case COMMENT:
				inflate(context, R.layout.ooi_snippet_view_list_large_content_comment, content);
				contentBinder = new CommentSnippetView(content);
				break;

			case USER:
				inflate(context, R.layout.ooi_snippet_view_list_large_content_user, content);
				contentBinder = new UserSnippetView(content);
				break;

			case ORGANIZATION:
				inflate(context, R.layout.ooi_snippet_view_list_large_content_organization, content);
				contentBinder = new OrganizationSnippetView(content);
				break;

			case GUIDE:
				inflate(context, R.layout.ooi_snippet_view_list_large_content_guide, content);
				contentBinder = new GuideSnippetView(content);
				break;

			case LANDING_PAGE:
				inflate(context, R.layout.ooi_snippet_view_list_large_content_landing_page, content);
				contentBinder = new LandingPageSnippetView(content);
				break;

			case CUSTOM_PAGE:
				inflate(context, R.layout.ooi_snippet_view_list_large_content_custom_page, content);
				contentBinder = new CustomPageSnippetView(content);
				break;

			case FACILITY:
				inflate(context, R.layout.ooi_snippet_view_list_large_content_facility, content);
				contentBinder = new FacilitySnippetView(content);
				break;

			case TASK:
				inflate(context, R.layout.ooi_snippet_view_list_large_content_task, content);
				contentBinder = new TaskSnippetView(content);
				break;
			case IMAGE:
				inflate(context, R.layout.ooi_snippet_view_list_large_content_image, content);
				contentBinder = new ImageSnippetView2(content);
				break;
			case CHALLENGE:
				inflate(context, R.layout.ooi_snippet_view_list_large_content_challenge, content);
				contentBinder = new ChallengeSnippetView(content);
				break;

			case SOCIAL_GROUP:
				inflate(context, R.layout.ooi_snippet_view_list_large_content_socialgroup, content);
				contentBinder = new SocialGroupSnippetView(content);
				break;

			// Types without their own case, such as OTHER or ACCESSIBILITY_REPORT, use the generic
			// content layout.
			default:
				inflate(context, R.layout.ooi_snippet_view_list_large_content_other, content);
				contentBinder = new OtherSnippetHolder(content);
				break;
				
		}
	}

	/**
	 * Only USER, CHALLENGE and SOCIAL_GROUP get dedicated small content. A null type returns early
	 * and leaves contentBinder null for bind to fill.
	 */
	private void inflateSmallContent(Context context, OoiType ooiType) {
		if (ooiType == null) {
			return;
		}
		ConstraintLayout content = findViewById(com.zendelix.erzgebirge.R.id.content);
		switch (ooiType) {
			
			case USER:
				inflate(context, R.layout.ooi_snippet_view_list_small_content_user, content);

				contentBinder = new UserSnippetView(content);
				break;

			case CHALLENGE:
				inflate(context, R.layout.ooi_snippet_view_list_small_content_challenge, content);
				contentBinder = new ChallengeSnippetView(content);
				break;

			case SOCIAL_GROUP:
				inflate(context, R.layout.ooi_snippet_view_list_small_content_socialgroup, content);
				contentBinder = new SocialGroupSnippetView(content);
				break;

			// Unlike the other cases, this binder is built on the whole view through the
			// single-argument constructor, after the generic content is inflated.
			default:
				inflate(context, R.layout.ooi_snippet_view_list_small_content_other, content);
				contentBinder = new ImageSnippetView(this);
				break;
		}
	}

	//
	// Interface
	//

	public void setDebugShowIds(boolean showIds) {
		// Does nothing while contentBinder is null. For list views built without a type, it only
		// takes effect after the first bind.
		if (contentBinder != null) contentBinder.setShowIds(showIds);
	}

	//
	// Binding
	//

	@Override
	public void bind(@NonNull OAX oaxClient, @NonNull GlideRequests requestManager,
			@NonNull FormatterFactory formatterFactory, @NonNull OoiSnippet ooiSnippet) {

		if (image != null) {
			// The transition name is built from the snippet id and primary image, so
			// shared-element transitions can match this image with the same keys elsewhere.
			ViewCompat.setTransitionName(image, ImageKeys.imageKey(ooiSnippet.getId(), ooiSnippet.getPrimaryImage()));
			String cacheBuster = null;
			// The client change timestamp acts as the cache buster. It stays null when meta or
			// timestamp is missing.
			if (ooiSnippet.getMeta() != null && ooiSnippet.getMeta().getTimestamp() != null) {
				cacheBuster = ooiSnippet.getMeta().getTimestamp().getChangedByClientAt();
			}

			GlideRequest<Drawable> imageRequest = null;

			// The image request depends first on the layout: fullscreen styles load the full
			// object image whatever the type. The later branches go by snippet type and other-data
			// subtype.
			if (layoutStyle == LAYOUT_GALLERY_FULLSCREEN_STREAMING || layoutStyle == LAYOUT_GALLERY_FULLSCREEN_WITH_HEADINGS
				|| layoutStyle == LAYOUT_GALLERY_FULLSCREEN_STREAMING_SINGLE
				|| layoutStyle == LAYOUT_GALLERY_FULLSCREEN_DETAILED) {
				imageRequest = ImageRequests.createImageRequestForObject(getContext(), requestManager, ooiSnippet.getId(), cacheBuster, ooiSnippet.getPrimaryImage());

			} else if (ooiSnippet.getType() == OoiType.USER || ooiSnippet.getType() == OoiType.ORGANIZATION || OoiExtensionsKt.isOtherOfType(ooiSnippet, OtherSnippetData.Type.BUDDY_BEACON)) {
				// Users and buddy beacons use the profile preview width, and organizations use the
				// logo width. Example: an ORGANIZATION snippet ends with size equal to
				// organization_logo_image_size.
				int size = getContext().getResources().getDimensionPixelSize(R.dimen.user_image_preview_size);
				if (ooiSnippet.getType() == OoiType.ORGANIZATION) {
					size = getContext().getResources().getDimensionPixelSize(R.dimen.organization_logo_image_size);
				}

				// The server image is requested at the chosen width, with alpha only for
				// organizations. The SIZE_ORIGINAL override keeps Glide from resizing the returned
				// bitmap again.
				imageRequest = requestManager.load(OAImage.builder(ooiSnippet.getPrimaryImage())
						.alpha(ooiSnippet.getType() == OoiType.ORGANIZATION)
						.maintainAspectWidth(size)
						.build())
					.priority(Priority.LOW)
					.override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
					.transition(DrawableTransitionOptions.withCrossFade());

				if (ooiSnippet.getType() == OoiType.ORGANIZATION) {
					// ARGB_8888 keeps the alpha channel that was requested for the organization
					// logo.
					imageRequest.format(DecodeFormat.PREFER_ARGB_8888);
				} else {
					// Users and buddy beacons get the default profile image as placeholder and
					// error image, and they are cropped to a circle.
					imageRequest.placeholder(R.drawable.user_profile_image_default)
						.error(R.drawable.user_profile_image_default)
						.transition(DrawableTransitionOptions.withCrossFade());

					imageRequest.circleCrop();
				}

			} else if (ooiSnippet.getType() == OoiType.AVALANCHE_REPORT) {
				// The danger band's top becomes the minimum level and its bottom the maximum, and
				// both are 0 without a main danger. The request takes the maximum before the
				// minimum.
				Danger danger = OoiExtensionsKt.getMainDanger((AvalancheReportSnippet) ooiSnippet);
				int dangerLevelMin = danger != null ? danger.getDangerLevels().getTop() : 0;
				int dangerLevelMax = danger != null ? danger.getDangerLevels().getBottom() : 0;

				imageRequest = ImageRequests.createAvalancheIconRequest(getContext(), requestManager, dangerLevelMax, dangerLevelMin, null);

			} else if (ooiSnippet.getType() == OoiType.OTHER && ooiSnippet instanceof OtherSnippet &&
					((OtherSnippet) ooiSnippet).getData() != null && ((OtherSnippet) ooiSnippet).getData().getType() == OtherSnippetData.Type.OFFLINE_MAP) {
				// The offline map snapshot is loaded through a URI. When buildUri returns null,
				// imageRequest stays null and nothing is loaded into the image.
				OfflineMapSnippetData data = (OfflineMapSnippetData) ((OtherSnippet) ooiSnippet).getData();

				Uri mapUri = MapSnapshotBitmapLoader.buildUri(getContext(), data.getOfflineMap());
				if (mapUri != null) {
					imageRequest = requestManager.load(PluggableBitmapData.builder().uri(mapUri.toString()).build())
							.priority(Priority.LOW)
							.transition(DrawableTransitionOptions.withCrossFade());
				}
			} else if (OoiExtensionsKt.isOtherOfType(ooiSnippet, OtherSnippetData.Type.CROSSING)) {
				// Crossings show the navigation sign drawable for the announcement. When data,
				// crossing or announcement is missing, no request is made.
				CrossingSnippetData data = (CrossingSnippetData) ((OtherSnippet) ooiSnippet).getData();

				if (data != null && data.getCrossing() != null && data.getCrossing().getAnnouncement() != null) {
					int icon = NavigationUtils.drawableForSign(data.getCrossing().getAnnouncement().getSign());

					Drawable drawable = ContextCompat.getDrawable(getContext(), icon);
					imageRequest = requestManager.load(drawable)
							.priority(Priority.LOW);
				}
			} else {
				// Every remaining case uses the standard object image request, with the same cache
				// buster.
				imageRequest = ImageRequests.createImageRequest(getContext(), requestManager, ooiSnippet.getId(), cacheBuster, ooiSnippet.getPrimaryImage());
			}

			// Profile, logo and avalanche images are fitted whole with no background. These types,
			// like BASKET, get no type-specific placeholder below.
			if (ooiSnippet.getType() == OoiType.USER || ooiSnippet.getType() == OoiType.ORGANIZATION || ooiSnippet.getType() == OoiType.AVALANCHE_REPORT ||
					OoiExtensionsKt.isOtherOfType(ooiSnippet, OtherSnippetData.Type.BUDDY_BEACON)) {
				image.setScaleType(ImageView.ScaleType.FIT_CENTER);
				image.setBackground(null);
			} else if (ooiSnippet.getType() == OoiType.BASKET) {
				// Baskets are cropped but keep their background and get no placeholder or error
				// drawable.
				image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			} else {
				// All other types get a gray background and a placeholder and error icon by type:
				// a pin for POI, info for accessibility reports, an image icon otherwise.
				image.setScaleType(ImageView.ScaleType.CENTER_CROP);
				image.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.oa_gray_background));

				if (imageRequest != null) {
					if (ooiSnippet.getType() == OoiType.POI) {
						imageRequest = imageRequest.placeholder(R.drawable.ic_pin_snippet_fg_48dp)
							.error(R.drawable.ic_pin_snippet_fg_48dp)
							.transition(DrawableTransitionOptions.withCrossFade());
					} else if (ooiSnippet.getType() == OoiType.ACCESSIBILITY_REPORT) {
						imageRequest = imageRequest.placeholder(R.drawable.ic_info_snippet_fg_48dp)
							.error(R.drawable.ic_info_snippet_fg_48dp)
							.transition(DrawableTransitionOptions.withCrossFade());
					} else if (ooiSnippet.getType() == OoiType.OTHER) {
						// For OTHER snippets only location-like subtypes get the pin. Other
						// subtypes, or missing data, leave the request with no placeholder.
						OtherSnippetData otherData = ((OtherSnippet) ooiSnippet).getData();
						OtherSnippetData.Type type = otherData != null ? otherData.getType() : null;

						if (type == OtherSnippetData.Type.LOCATION || type == OtherSnippetData.Type.SEGMENT_POINT ||
								type == OtherSnippetData.Type.SEGMENT || type == OtherSnippetData.Type.WAYPOINT) {
							imageRequest = imageRequest.placeholder(R.drawable.ic_pin_snippet_fg_48dp)
									.error(R.drawable.ic_pin_snippet_fg_48dp)
									.transition(DrawableTransitionOptions.withCrossFade());
						}
					} else {
						imageRequest = imageRequest.placeholder(R.drawable.ic_image_snippet_fg_48dp)
							.error(R.drawable.ic_image_snippet_fg_48dp)
							.transition(DrawableTransitionOptions.withCrossFade());
					}

				}
			}

			// Null when a branch above made no request, such as an offline map without a URI or a
			// crossing without an announcement.
			if (imageRequest != null) {
				imageRequest.into(image);
			}
		}

		GlideRequest<Drawable> iconRequest = null;
		if (categoryImage != null) {
			// Waypoints use their own icon, drawn white on black, instead of the category icon.
			if (OoiExtensionsKt.isOtherOfType(ooiSnippet, OtherSnippetData.Type.WAYPOINT)
					&& ((WaypointSnippetData) ((OtherSnippet) ooiSnippet).getData()).getWaypoint() != null) {
				OtherSnippet waypointSnippet = (OtherSnippet) ooiSnippet;
				WaypointSnippetData waypointSnippetData = (WaypointSnippetData) waypointSnippet.getData();

				// A waypoint without an icon hides the category image and clears its transition
				// name so no transition targets it.
				if (waypointSnippetData != null &&waypointSnippetData.getWaypoint() != null
						&& waypointSnippetData.getWaypoint().getIcon() != null) {

					ViewCompat.setTransitionName(categoryImage, ImageKeys.categoryIconKey(ooiSnippet));
					categoryImage.setVisibility(VISIBLE);
					categoryImage.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.oa_black));

					WaypointIconLoaderFactory.OAWaypointIcon waypointIcon = WaypointIconLoaderFactory.OAWaypointIcon.builder()
							.from(waypointSnippetData.getWaypoint())
							.color(ColorUtils.toHexString(ContextCompat.getColor(getContext(), R.color.oa_white)))
							.build();
					iconRequest = requestManager.load(waypointIcon)
							.priority(Priority.LOW);
				} else {
					categoryImage.setVisibility(GONE);
					ViewCompat.setTransitionName(categoryImage, null);
				}
			} else if (OoiExtensionsKt.isOtherOfType(ooiSnippet, OtherSnippetData.Type.SEGMENT)) {
				// Segments load a waypoint icon by name, also white on black. Without a name the
				// category image is hidden.
				OtherSnippet segmentSnippet = (OtherSnippet) ooiSnippet;
				SegmentSnippetData segmentSnippetData = (SegmentSnippetData) segmentSnippet.getData();

				if (segmentSnippetData != null && segmentSnippetData.getWaypointIconName() != null) {

					ViewCompat.setTransitionName(categoryImage, ImageKeys.categoryIconKey(ooiSnippet));
					categoryImage.setVisibility(VISIBLE);
					categoryImage.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.oa_black));

					WaypointIconLoaderFactory.OAWaypointIcon waypointIcon = WaypointIconLoaderFactory.OAWaypointIcon.builder()
							.iconName(segmentSnippetData.getWaypointIconName())
							.color(ColorUtils.toHexString(ContextCompat.getColor(getContext(), R.color.oa_white)))
							.build();
					iconRequest = requestManager.load(waypointIcon)
							.priority(Priority.LOW);
				} else {
					categoryImage.setVisibility(GONE);
					ViewCompat.setTransitionName(categoryImage, null);
				}
			} else {
				// The category icon is the default. A guide category, or the category of an
				// offline map's related object, replaces it when present.
				Icon icon = null;
				if (ooiSnippet.getCategory() != null) {
					icon = ooiSnippet.getCategory().getIcon();
				}

				if (ooiSnippet.getType() == OoiType.GUIDE && ((GuideSnippet) ooiSnippet).getGuideCategory() != null) {
					icon = ((GuideSnippet) ooiSnippet).getGuideCategory().getIcon();
				} else if (ooiSnippet.getType() == OoiType.OTHER && ooiSnippet instanceof OtherSnippet &&
						((OtherSnippet) ooiSnippet).getData() != null && ((OtherSnippet) ooiSnippet).getData().getType() == OtherSnippetData.Type.OFFLINE_MAP) {
					OfflineMapSnippetData data = (OfflineMapSnippetData) ((OtherSnippet) ooiSnippet).getData();

					if (data != null && data.getOfflineMap() != null  &&
							data.getOfflineMap().getRelatedObject() != null && data.getOfflineMap().getRelatedObject().getCategory() != null) {
						icon = data.getOfflineMap().getRelatedObject().getCategory().getIcon();
					}
				}
				// Icon
				if (shouldShowIcon(ooiSnippet) && icon != null && icon.getId() != null) {
					// The icon is shown only when shouldShowIcon allows the type and the icon has
					// an id. Otherwise the view is hidden and its transition name cleared.
					ViewCompat.setTransitionName(categoryImage, ImageKeys.categoryIconKey(ooiSnippet));
					categoryImage.setVisibility(VISIBLE);
					iconRequest = requestManager
						.load(OAImage.builder(icon.getId())
							.build())
						.priority(Priority.LOW);

					// Set color
					if (icon.getColor() != null) {
						// The background takes the icon's color only when one is set. Otherwise
						// this branch leaves the background unchanged.
						categoryImage.setBackgroundColor(ColorUtils.parseColor(icon.getColor()));
					}
				} else {
					categoryImage.setVisibility(GONE);
					ViewCompat.setTransitionName(categoryImage, null);
				}
			}

			// Null when the icon was hidden, so no load is started into a gone view.
			if (iconRequest != null) {
				iconRequest.into(categoryImage);
			}
		}

		// Set source if not a challenge
		if (sourceText != null && sourceImage != null) {
			// The source comes from the snippet meta. For buddy beacons, the source of the buddy's
			// own meta replaces it.
			Source source = null;
			if (ooiSnippet.getMeta() != null) {
				source = ooiSnippet.getMeta().getSource();
			}

			if (OoiExtensionsKt.isOtherOfType(ooiSnippet, OtherSnippetData.Type.BUDDY_BEACON)) {
				source = ((BuddyBeaconSnippetData) ((OtherSnippet) ooiSnippet).getData()).getBuddyBeacon()
						.getMessage().getBuddy().getMeta().getSource();
			}
			// Without a named source, or for CHALLENGE snippets, the favicon is hidden and the
			// text set to empty. The text view's own visibility is not changed.
			if (source == null || source.getName() == null || !shouldShowSource(ooiSnippet)) {
				sourceImage.setVisibility(GONE);
				sourceText.setText("");

			} else {
				sourceText.setText(source.getName());

				// The name alone is shown when no favicon id exists. A favicon is loaded with
				// alpha so transparent parts stay transparent.
				String faviconId = source.getFavicon() != null ? source.getFavicon().getId() : null;
				if (faviconId != null) {
					sourceImage.setVisibility(VISIBLE);

					requestManager
						.load(OAImage.builder(faviconId)
							.alpha(true)
							.build())
						.priority(Priority.LOW)
						.into(sourceImage);
				} else {
					sourceImage.setVisibility(GONE);

				}
			}
		}

		if (crownIcon != null) {
			// The crown shows only for classified POIs and is hidden for everything else.
			crownIcon.setVisibility(OoiExtensionsKt.isClassifiedPoi(ooiSnippet) ? VISIBLE : GONE);
		}

		// Both the constructor flag and the audioguide__enabled resource must be true. Only
		// detailed snippets that are audio guides and have audio images reach the player.
		if (audioGuideEnabled && getResources().getBoolean(R.bool.audioguide__enabled)) {
			if (MediaItems.isAudioGuideSnippet(ooiSnippet) && ooiSnippet instanceof OoiDetailed) {
				OoiDetailed ooiDetailed = (OoiDetailed) ooiSnippet;

				if (MediaItems.hasAudioImages(ooiDetailed)) {
					// The player is created at most once per view. Later binds reuse it and only
					// swap the OOI it plays.
					if (audioGuidePlayer == null) {
						setupAudioGuide(getContext());
					}

					if (audioGuidePlayer != null) {
						audioGuidePlayer.setOoiDetailed(ooiDetailed);
					}
				}
			}
		}

		if (contentBinder == null) {
			// Covers list styles built without a type: the binder is chosen from the first bound
			// snippet's type and kept for later binds.
			setupContentBinder(getContext(), ooiSnippet.getType());
		}

		if (contentBinder != null) {
			// Type-specific fields are filled last, after the shared image, icon and source views
			// are set up.
			contentBinder.bind(oaxClient, requestManager, formatterFactory, ooiSnippet);
		}
	}

	public void setSnippetEventListener(OnSnippetClickListener listener) {
		// Forwarded only when a binder exists. Views that create their binder lazily must have
		// bind called before this.
		if (this.contentBinder != null) {
			this.contentBinder.onSnippetReady(listener);
		}
	}

	//
	// Settings
	//

	private boolean shouldShowSource(OoiSnippet ooiSnippet) {
		// Only CHALLENGE snippets hide the source name and favicon.
		return ooiSnippet.getType() != OoiType.CHALLENGE;
	}

	private boolean shouldShowIcon(OoiSnippet ooiSnippet) {
		// Users, organizations, avalanche reports, baskets and challenges never show the category
		// icon, even when their category has one.
		return ooiSnippet.getType() != OoiType.USER &&
				ooiSnippet.getType() != OoiType.ORGANIZATION &&
				ooiSnippet.getType() != OoiType.AVALANCHE_REPORT &&
				ooiSnippet.getType() != OoiType.BASKET &&
				ooiSnippet.getType() != OoiType.CHALLENGE;
	}

}
