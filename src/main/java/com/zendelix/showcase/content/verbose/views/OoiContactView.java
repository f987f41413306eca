/*
 * Builds a contact table for organizations at run time, one row per available address line or
 * contact detail. load passes this view to ooi.apply, and only the Organization handler does any
 * work. That handler clears old rows; if the organization has contact data, it shows the view and
 * appends address rows, then titled rows for phone, cell phone, fax, email and homepage. Taps on
 * every titled row except fax are forwarded as actions to the handler set through
 * setActionHandler. For all other object types the view is left unchanged, so it stays GONE from
 * init unless an earlier organization load showed it.
 */
package com.zendelix.showcase.content.verbose.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendelix.erzgebirge.R;
import com.zendelix.format.FormatterFactory;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.objects.ooi.Address;
import com.zendelix.sdk.objects.ooi.Contact;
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
import com.zendelix.showcase.content.verbose.OoiAction;
import com.zendelix.showcase.framework.extensions.ViewExtensionsKt;

public class OoiContactView extends LinearLayout implements OoiDetailedAction, ActionHandlerAware {

	/**
	 * May be null, in which case taps are ignored.
	 */
	private DetailedCallback actionListener;

	public OoiContactView(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		setOrientation(VERTICAL);
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// Hidden until an organization with contact data is loaded.
		setVisibility(View.GONE);
	}

	private void addContactInfo(String title, Contact contact) {
		// Makes the view visible as soon as contact data exists, even if none of its fields
		// produces a row.
		setVisibility(VISIBLE);

		final Address address = contact.getAddress();
		// Address lines are written only when a title is also present. Each line needs both of its
		// parts, so a street without a house number gives no street line.
		if (title != null && address != null) {
			final String city = address.getTown();
			final String zipcode = address.getZipcode();
			final String street = address.getStreet();
			final String houseNumber = address.getHousenumber();

			if (street != null && houseNumber != null) {
				// For example, street "Main Street" and number "5" give the row "Main Street 5".
				addTextRow(street.concat(" ").concat(houseNumber));
			}

			if (zipcode != null && city != null) {
				// The leading empty string adds nothing. For example, zipcode "12345" and town
				// "Town" give "12345 Town".
				addTextRow("".concat(zipcode).concat(" ").concat(city));
			}
		}
		final String telefoneNumber = contact.getPhone();
		final String cellPhoneNumber = contact.getCellPhone();
		final String faxNumber = contact.getFax();
		final String contactEmail = contact.getEmail();
		final String homepage = contact.getHomepage();
		// Rows follow this fixed order and appear only for non-null values; an empty string still
		// makes a row.
		if (telefoneNumber != null) {
			addContactRow(R.string.poi_telefone_nr, telefoneNumber, OoiAction.CALL_PHONE);
		}
		if (cellPhoneNumber != null) {
			addContactRow(R.string.cell_phone, cellPhoneNumber, OoiAction.CALL_CELL_PHONE);
		}
		if (faxNumber != null) {
			// Fax gets no action, so its value is drawn in link color but does not react to taps.
			addContactRow(R.string.fax_nr, faxNumber, null);
		}
		if (contactEmail != null) {
			addContactRow(R.string.email, contactEmail, OoiAction.EMAIL);
		}
		if (homepage != null) {
			addContactRow(R.string.poi_webAddress, homepage, OoiAction.OPEN_HOMEPAGE);
		}
	}

	private void addContactRow(int titleId, String value, OoiAction action) {
		addContactRow(getContext().getString(titleId), value, action);
	}

	/**
	 * A plain, untitled row used for the address lines. Its bottom padding separates it from the
	 * next row.
	 */
	private void addTextRow(String value) {
		LinearLayout rowLayout = new LinearLayout(getContext());
		rowLayout.setOrientation(HORIZONTAL);
		rowLayout.setGravity(Gravity.CENTER_VERTICAL);
		rowLayout.setPaddingRelative(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.view_vertical_margin));

		TextView valueTextView = new TextView(getContext());
		valueTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		valueTextView.setText(value);
		rowLayout.addView(valueTextView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		addView(rowLayout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Builds a two-column row: a bold title in a fixed-width column taken from a dimension
	 * resource, so values in consecutive rows line up, and the value in link color beside it.
	 */
	private void addContactRow(String title, String value, OoiAction action) {
		LinearLayout rowLayout = new LinearLayout(getContext());
		rowLayout.setOrientation(HORIZONTAL);
		rowLayout.setGravity(Gravity.CENTER_VERTICAL);
		rowLayout.setPaddingRelative(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.view_vertical_margin));

		TextView titleTextView = new TextView(getContext());
		titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		ViewExtensionsKt.setBold(titleTextView);
		titleTextView.setText(title);
		rowLayout.addView(titleTextView, getContext().getResources().getDimensionPixelSize(R.dimen.ooi_contact_table_width), LayoutParams.WRAP_CONTENT);
		TextView valueTextView = new TextView(getContext());
		valueTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		valueTextView.setTextColor(getResources().getColor(R.color.customer_colors__link));
		valueTextView.setText(value);

		// Only values with an action react to taps; the click reports just the action to the
		// handler.
		if (action != null) {
			valueTextView.setOnClickListener(v -> onActionClicked(action, v));
		}

		rowLayout.addView(valueTextView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		addView(rowLayout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	private void onActionClicked(OoiAction action, View view) {
		if (actionListener != null) {
			actionListener.handleResult(action);
		}
	}

	@Override
	public void setActionHandler(DetailedCallback listener) {
		actionListener = listener;
	}

	@Override
	public void load(OAX oax, GlideRequests glide, FormatterFactory formatter, OoiDetailed ooi) {
		// Delegates to the object's apply with this view; rows are built only by
		// handle(Organization).
		ooi.apply(this);
	}

	/**
	 * Nothing is added for this type. The same holds for every handle overload except the
	 * organization one, so such loads keep the current rows and visibility.
	 */
	@Override
	public void handle(Basket basket) {

	}

	@Override
	public void handle(Condition condition) {

	}

	@Override
	public void handle(Facility facility) {

	}

	@Override
	public void handle(Gastronomy gastronomy) {

	}

	@Override
	public void handle(Hut hut) {

	}

	@Override
	public void handle(Lodging lodging) {

	}

	@Override
	public void handle(Offer offer) {

	}

	@Override
	public void handle(Poi poi) {

	}

	@Override
	public void handle(AvalancheReport avalancheReport) {

	}

	@Override
	public void handle(Event event) {

	}

	@Override
	public void handle(KnowledgePage knowledgePage) {

	}

	@Override
	public void handle(Organization organization) {
		// Clears the rows from any previous load first, so a repeated load does not append a
		// second set. With no contact the rows are cleared but the visibility is not reset.
		removeAllViews();

		final Contact contact = organization.getContact();
		if (contact != null) {
			// The title only gates the address lines; it is never displayed.
			addContactInfo(organization.getTitle(), contact);
		}
	}

	@Override
	public void handle(Story story) {

	}

	@Override
	public void handle(Task task) {

	}

	@Override
	public void handle(Tour tour) {

	}

	@Override
	public void handle(Track track) {

	}

	@Override
	public void handle(User user) {

	}

	@Override
	public void handle(Document document) {

	}

	@Override
	public void handle(Literature literature) {

	}

	@Override
	public void handle(Region region) {

	}

	@Override
	public void handle(Image image) {

	}

	@Override
	public void handle(SkiResort skiResort) {

	}

	@Override
	public void handle(Comment comment) {

	}

	@Override
	public void handle(Webcam webcam) {

	}

	@Override
	public void handle(Guide guide) {

	}

	@Override
	public void handle(SocialGroup socialGroup) {

	}

	@Override
	public void handle(Challenge challenge) {

	}

	@Override
	public void handle(AccessibilityReport accessibilityReport) {

	}

	@Override
	public void handle(LandingPage landingPage) {

	}

	@Override
	public void handle(CustomPage customPage) {

	}
}
