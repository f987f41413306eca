/*
 * Shows a detail object's title as selectable text, hidden until bind decides otherwise. load
 * casts the detailed object to a snippet and delegates to bind, which picks the text by type:
 * accessibility reports stay hidden, challenges use a formatted template title or the plain title,
 * social groups and all others use the snippet title, and the others hide when it is empty.
 * Organizations are centered, and a verified one gets a badge whose click reports through the
 * callback given to setActionHandler.
 */
package com.zendelix.showcase.content.verbose.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.zendelix.erzgebirge.R;
import com.zendelix.format.FormatterFactory;
import com.zendelix.framework.display.DisplayUtils;
import com.zendelix.framework.display.DownloadTask;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.snippet.ChallengeSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.OrganizationSnippet;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.showcase.content.ContentBinder;
import com.zendelix.showcase.content.OoiSnippetUtils;
import com.zendelix.showcase.content.challenge.ChallengeFormatter;
import com.zendelix.showcase.content.verbose.DetailedCallback;
import com.zendelix.showcase.content.verbose.OoiAction;
import com.zendelix.showcase.framework.TextViewUtils;
import com.zendelix.showcase.framework.extensions.ViewExtensionsKt;

public class TitleView extends AppCompatTextView implements ContentBinder, ActionHandlerAware
{

	private DetailedCallback detailedCallback;

	public TitleView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// In the layout editor preview the view stays visible; at runtime it is GONE until bind
		// shows it.
		hideIfNotEditing();
	}

	private void hideIfNotEditing()
	{
		if (!isInEditMode())
		{
			setVisibility(View.GONE);
		}
	}

	@Override
	public void setActionHandler(DetailedCallback detailedCallback)
	{
		this.detailedCallback = detailedCallback;
	}

	@Override
	public void load(OAX oax, GlideRequests glide, FormatterFactory formatterFactory, OoiDetailed ooi)
	{
		// Assumes every detailed object is also an OoiSnippet; any other object fails the cast.
		bind(oax, glide, formatterFactory, (OoiSnippet) ooi);
	}

	@Override
	public void bind(OAX oax, GlideRequests glide, FormatterFactory formatterFactory, OoiSnippet ooi)
	{
		if (ooi.getType() == OoiType.ACCESSIBILITY_REPORT)
		{
			setVisibility(GONE);
			return;
		}
		else if (ooi.getType() == OoiType.CHALLENGE)
		{
			// A CHALLENGE type is taken to mean the snippet is a ChallengeSnippet.
			ChallengeSnippet challengeSnippet = (ChallengeSnippet) ooi;
			if (challengeSnippet.getTemplateTitle() != null)
			{
				setText(new ChallengeFormatter(getContext()).formatTitle(challengeSnippet.getTemplateTitle(), challengeSnippet.getGoal()));
			}
			else
			{
				setText(ooi.getTitle());
			}

			if (challengeSnippet.getSponsoredBy() != null && !challengeSnippet.getSponsoredBy().isEmpty())
			{
				// A non-empty sponsoredBy adds the sponsored label in the premium gold and black
				// colors.
				TextViewUtils.setLabelSimple(getContext(), this,
					getContext().getString(R.string.sponsored),
					ContextCompat.getColor(getContext(), R.color.oa_premium_gold),
					ContextCompat.getColor(getContext(), R.color.oa_black),
					-1);
			}

			setTextAlignment(TEXT_ALIGNMENT_CENTER);
		}
		else if (ooi.getType() == OoiType.SOCIAL_GROUP)
		{
			setText(OoiSnippetUtils.getSnippetTitle(getContext(), ooi));
			setTextAlignment(TEXT_ALIGNMENT_CENTER);
		}
		else
		{
			String title = OoiSnippetUtils.getSnippetTitle(getContext(), ooi);
			// The view is hidden and the method returns when the title is null or empty; otherwise
			// the title is set as text.
			if (DownloadTask.isNullOrEmpty(title))
			{
				setVisibility(View.GONE);
				return;
			}
			else
			{
				setText(title);
			}
		}

		// Only the challenge, social group and non-empty title paths reach here; the early returns
		// above leave the view GONE.
		ViewExtensionsKt.setMediumTypeface(this);

		setVisibility(View.VISIBLE);
		setTextIsSelectable(true);

		if (ooi.getType() == OoiType.ORGANIZATION)
		{
			setGravity(Gravity.CENTER_HORIZONTAL);
			setTextAlignment(TEXT_ALIGNMENT_CENTER);
			// Width is reset to WRAP_CONTENT so the view is only as wide as its text, keeping the
			// verified icon beside the title.
			ViewGroup.LayoutParams layoutParams = getLayoutParams();
			layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			setLayoutParams(layoutParams);

			if (((OrganizationSnippet) ooi).hasLabel(Label.VERIFIED))
			{
				setCompoundDrawablePadding(DisplayUtils.dpToPixelSize(getContext(), 6));
				setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_verified, 0);
				setOnClickListener(this::onVerifiedPartnerClicked);
			}
		}
	}

	private void onVerifiedPartnerClicked(View v)
	{
		// detailedCallback is only set by setActionHandler, so that call must come before a
		// verified badge can be clicked.
		detailedCallback.handleResult(OoiAction.SHOW_KNOWLEDGE_PAGE_VERIFIED_PARTNER);
	}

}
