/*
 * Shows a project page's logo, title and description, hiding each part that has no data. The whole
 * section hides itself when all three parts are gone. The view stays gone after inflation until
 * bind finds something to show. A click on the description's read-more reaches the action listener
 * as OPEN_DESCRIPTION. The listener is read only at click time, so it may be set before or after
 * bind.
 */
package com.zendelix.showcase.content.projectpage.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.zendelix.format.FormatterFactory;
import com.zendelix.erzgebirge.R;
import com.zendelix.sdk.OAGlide;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.objects.project.ProjectPage;
import com.zendelix.showcase.content.DescriptionTextView;
import com.zendelix.showcase.content.image.ImageRequests;
import com.zendelix.showcase.content.projectpage.ProjectPageAction;
import com.zendelix.showcase.content.projectpage.ProjectPageActionListener;
import com.zendelix.showcase.content.projectpage.ProjectPageSection;
import com.zendelix.showcase.framework.TextViewUtils;

/**
 * View to display a simple project page description consisting of an optional image, a short title, and a short
 * and/or long description. This component is not a regular {@link android.widget.TextView} but derived from a {@code LinearLayout}.
 *
 * @see ProjectPageSection
 * @see DescriptionTextView
 */
public class ProjectPageDescriptionTextView extends LinearLayout implements ProjectPageSection
{
	private ImageView logoView;

	private TextView titleView;

	private DescriptionTextView descriptionView;

	/**
	 * Null means description clicks are ignored.
	 */
	private ProjectPageActionListener actionListener;

	public ProjectPageDescriptionTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initView(context, attrs);
	}

	private void initView(Context context, AttributeSet attrs)
	{
		// Inflates into this LinearLayout itself, so the findViewById calls below find the
		// layout's children.
		inflate(context, R.layout.project_page_description_text_view, this);
		setOrientation(LinearLayout.VERTICAL);

		logoView = findViewById(R.id.image_logo);
		titleView = findViewById(R.id.text_title);
		descriptionView = findViewById(R.id.description_text_view);

		// Skipped in the layout editor so the preview still shows the content.
		if (!isInEditMode()) {
			// Hidden by default, made visible once contents are bound.
			setVisibility(GONE);
		}
	}

	@Override
	public void bind(OAX backend, FormatterFactory formatters, ProjectPage projectPage)
	{
		if (projectPage.getLogo() != null) {
			// The logo loads asynchronously by id, and the view is made visible at once rather
			// than after loading.
			ImageRequests.createImageRequestForId(getContext(), OAGlide.with(this), null, null, projectPage.getLogo().getId())
				.transition(DrawableTransitionOptions.withCrossFade()).into(logoView);
			logoView.setVisibility(VISIBLE);
		}
		else {
			logoView.setVisibility(GONE);
		}

		final String title = projectPage.getTitle();
		if (title != null) {
			titleView.setVisibility(VISIBLE);
			titleView.setText(title);
		}
		else {
			titleView.setVisibility(GONE);
		}

		// A page with no texts object is treated like one with neither a short nor a long text.
		String textShort = projectPage.getTexts() != null ? projectPage.getTexts().getShort() : null;
		String textLong = projectPage.getTexts() != null ? projectPage.getTexts().getLong() : null;

		// Try the short description first.
		if (TextViewUtils.setDescriptionOrHideDefault(descriptionView, textShort)) {
			descriptionView.setVisibility(VISIBLE);
			// "Read more" is only offered if a long text is available.
			descriptionView.configureReadMore(createClickListener(), textLong != null && !textLong.isEmpty(), false);
		}
		// Fall back to the long description.
		else if (TextViewUtils.setDescriptionOrHideDefault(descriptionView, textLong)) {
			// The long text is already the one on screen, so no read-more link is offered.
			descriptionView.setVisibility(VISIBLE);
			descriptionView.configureReadMore(createClickListener(), false, false);
		}
		else {
			descriptionView.setVisibility(GONE);
		}

		// Example: a page with only a title leaves the logo and description gone but the title
		// visible, so the section becomes visible.
		if (logoView.getVisibility() == GONE && titleView.getVisibility() == GONE && descriptionView.getVisibility() == GONE) {
			setVisibility(GONE);
		}
		else {
			setVisibility(VISIBLE);
		}
	}

	@Override
	public void setActionListener(ProjectPageActionListener listener)
	{
		this.actionListener = listener;
	}

	private View.OnClickListener createClickListener()
	{
		// Calls back into this view, so a click uses whatever listener is set at that moment.
		return this::onDescriptionClick;
	}

	private void onDescriptionClick(View clickedView)
	{
		if (actionListener != null) {
			actionListener.onAction(ProjectPageAction.OPEN_DESCRIPTION);
		}
	}
}
