/*
 * Displays the image for a detail object: an organization logo, a challenge's first badge image,
 * or a fixed social-group icon, and stays hidden for every other type. load keeps the Glide
 * requests and then lets the object call back the handle overload for its own type, so image
 * requests run after glideRequests is set. The organization path goes through loadLogo, which
 * ignores non-organization types and loads at most once per view instance through the logoLoaded
 * flag.
 */
package com.zendelix.showcase.content.verbose.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.zendelix.erzgebirge.R;
import com.zendelix.format.FormatterFactory;
import com.zendelix.framework.display.DisplayUtils;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAImage;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.verbose.AccessibilityReport;
import com.zendelix.sdk.objects.ooi.verbose.AvalancheReport;
import com.zendelix.sdk.objects.ooi.verbose.Basket;
import com.zendelix.sdk.objects.ooi.verbose.Challenge;
import com.zendelix.sdk.objects.ooi.verbose.Comment;
import com.zendelix.sdk.objects.ooi.verbose.Condition;
import com.zendelix.sdk.objects.ooi.verbose.CustomPage;
import com.zendelix.sdk.objects.ooi.verbose.Document;
import com.zendelix.sdk.objects.ooi.verbose.Event;
import com.zendelix.sdk.objects.ooi.verbose.Facility;
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy;
import com.zendelix.sdk.objects.ooi.verbose.Guide;
import com.zendelix.sdk.objects.ooi.verbose.Hut;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.objects.ooi.verbose.KnowledgePage;
import com.zendelix.sdk.objects.ooi.verbose.LandingPage;
import com.zendelix.sdk.objects.ooi.verbose.Literature;
import com.zendelix.sdk.objects.ooi.verbose.Lodging;
import com.zendelix.sdk.objects.ooi.verbose.Offer;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedAction;
import com.zendelix.sdk.objects.ooi.verbose.Organization;
import com.zendelix.sdk.objects.ooi.verbose.Poi;
import com.zendelix.sdk.objects.ooi.verbose.Region;
import com.zendelix.sdk.objects.ooi.verbose.SkiResort;
import com.zendelix.sdk.objects.ooi.verbose.SocialGroup;
import com.zendelix.sdk.objects.ooi.verbose.Story;
import com.zendelix.sdk.objects.ooi.verbose.Task;
import com.zendelix.sdk.objects.ooi.verbose.Tour;
import com.zendelix.sdk.objects.ooi.verbose.Track;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.sdk.objects.ooi.verbose.Webcam;
import com.zendelix.showcase.content.verbose.DetailedCallback;
import com.zendelix.showcase.framework.animation.ImageKeys;

public class OoiLogoImageView extends ConstraintLayout implements OoiDetailedAction, LogoImageLoader, ActionHandlerAware
{

	private ImageView imageView;
	/**
	 * Set on the first organization logo request and never cleared, so any later loadLogo call on
	 * this view returns without loading.
	 */
	private boolean logoLoaded;
	/**
	 * Assigned in load before dispatch; the Challenge handler and the organization path both use
	 * it, so neither may run before load.
	 */
	private GlideRequests glideRequests;

	public OoiLogoImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs)
	{
		inflate(context, R.layout.view_logo_image, this);
		imageView = findViewById(R.id.ooi_logo_image_image);
		// Starts hidden; Organization and Challenge make it visible only when an image id is
		// found, SocialGroup always does.
		setVisibility(GONE);
		logoLoaded = false;
	}

	@Override
	public void setActionHandler(DetailedCallback detailedCallback)
	{

	}

	@Override
	public void load(OAX oax, GlideRequests glide, FormatterFactory formatterFactory, OoiDetailed ooi)
	{
		glideRequests = glide;
		// The object calls back the handle overload matching its own type, which is why
		// glideRequests must be stored first.
		ooi.apply(this);
	}

	@Override
	public void handle(Organization organization)
	{
		// A missing primary image gives a null id and the view stays hidden; both host arguments
		// are passed as null, and loadLogo does not read them.
		String imageId = organization.getPrimaryImage() == null ? null : organization.getPrimaryImage().getId();
		if (imageId != null)
		{
			loadLogo(glideRequests, null, null, organization.getType(), imageId, organization.getPoint());
		}
	}

	@Override
	public void handle(Challenge challenge)
	{
		// The short-circuit checks make the get(0) calls below safe: a null or empty badge list,
		// or a first badge without images, leaves the view hidden.
		if (challenge.getProfileBadges() == null
			|| challenge.getProfileBadges().isEmpty()
			|| challenge.getProfileBadges().get(0).getImages() == null
			|| challenge.getProfileBadges().get(0).getImages().isEmpty())
		{
			return;
		}

		String imageId = challenge.getProfileBadges().get(0).getImages().get(0).getId();
		if (imageId != null)
		{
			setVisibility(View.VISIBLE);
			// This path neither checks nor sets logoLoaded, so each call issues a new
			// low-priority, circle-cropped request with the default badge as placeholder.
			glideRequests.load(OAImage.builder(imageId).build())
				.placeholder(R.drawable.ic_badge_default)
				.circleCrop()
				.priority(Priority.LOW)
				.into(imageView);
		}
	}

	@Override
	public void handle(SocialGroup socialGroup)
	{
		setVisibility(View.VISIBLE);
		imageView.setImageResource(R.drawable.ic_social_group_users);

		// The existing layout params are changed in place, so requestLayout is what makes the new
		// height take effect.
		ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
		layoutParams.height = DisplayUtils.dpToPixelSize(getContext(), 44);
		imageView.requestLayout();
	}

	@Override
	public void loadLogo(GlideRequests glideRequests, String host, String staticHost, OoiType ooiType, String logoImageId, ApiLocation coordinate)
	{
		// logos are only loaded for organizations
		if (ooiType != OoiType.ORGANIZATION)
		{
			return;
		}

		// The flag is set before the request starts, so a second organization call on the same
		// view returns here even if the first load has not finished.
		if (!logoLoaded)
		{
			logoLoaded = true;

			setVisibility(View.VISIBLE);
			// The transition name comes from the logo id through ImageKeys, so a transition
			// elsewhere keyed on the same id can match this view.
			ViewCompat.setTransitionName(imageView, ImageKeys.imageKey(null, logoImageId));

			// ARGB_8888 keeps the logo's transparency, and an override of Integer.MIN_VALUE is
			// Glide's original-size marker, so Glide does not scale the result to the view's
			// bounds; the width passed to the builder comes from the organization logo size
			// dimension.
			glideRequests.load(OAImage.builder(logoImageId).alpha(true).maintainAspectWidth(getContext().getResources().getDimensionPixelSize(R.dimen.organization_logo_image_size)).build())
				.priority(Priority.LOW)
				.format(DecodeFormat.PREFER_ARGB_8888)
				.override(Integer.MIN_VALUE, Integer.MIN_VALUE)
				.transition(DrawableTransitionOptions.withCrossFade())
				.into(imageView);
		}
	}

	/**
	 * This and each handler below do nothing, so for these types the view keeps the GONE state set
	 * in init.
	 */
	@Override
	public void handle(AccessibilityReport accessibilityReport)
	{

	}

	@Override
	public void handle(AvalancheReport avalancheReport)
	{

	}

	@Override
	public void handle(Basket basket)
	{

	}

	@Override
	public void handle(Comment comment)
	{

	}

	@Override
	public void handle(Condition condition)
	{

	}

	@Override
	public void handle(CustomPage customPage)
	{

	}

	@Override
	public void handle(Document document)
	{

	}

	@Override
	public void handle(Event event)
	{

	}

	@Override
	public void handle(Facility facility)
	{

	}

	@Override
	public void handle(Gastronomy gastronomy)
	{

	}

	@Override
	public void handle(Guide guide)
	{

	}

	@Override
	public void handle(Hut hut)
	{

	}

	@Override
	public void handle(Image image)
	{

	}

	@Override
	public void handle(KnowledgePage knowledgePage)
	{

	}

	@Override
	public void handle(LandingPage landingPage)
	{

	}

	@Override
	public void handle(Literature literature)
	{

	}

	@Override
	public void handle(Lodging lodging)
	{

	}

	@Override
	public void handle(Offer offer)
	{

	}

	@Override
	public void handle(Poi poi)
	{

	}

	@Override
	public void handle(Region region)
	{

	}

	@Override
	public void handle(SkiResort skiResort)
	{

	}

	@Override
	public void handle(Story story)
	{

	}

	@Override
	public void handle(Task task)
	{

	}

	@Override
	public void handle(Tour tour)
	{

	}

	@Override
	public void handle(Track track)
	{

	}

	@Override
	public void handle(User user)
	{

	}

	@Override
	public void handle(Webcam webcam)
	{

	}

}
