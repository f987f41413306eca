/*
 * Builds the contact module of a detail screen. The static hasContact decides whether the module
 * applies, onAddNewClick creates the fragment with its title resource, and the type-specific
 * handle overloads add views for the item. Poi, Gastronomy, Lodging and SkiResort show a header
 * and contact rows. Hut adds its landlord name to the address block and then a holder section.
 * Every section goes through addContactInfo or addHolderSection, which render HTML strings through
 * LayoutBuilder or plain rows through addLabeledRow, all appended to the container in call order.
 */
package com.zendelix.showcase.content.verbose.detail;

import android.os.Bundle;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.zendelix.erzgebirge.R;
import com.zendelix.sdk.objects.ooi.Address;
import com.zendelix.sdk.objects.ooi.Contact;
import com.zendelix.sdk.objects.ooi.HolderInfo;
import com.zendelix.sdk.objects.ooi.LandlordInfo;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy;
import com.zendelix.sdk.objects.ooi.verbose.Hut;
import com.zendelix.sdk.objects.ooi.verbose.Lodging;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.ooi.verbose.Poi;
import com.zendelix.sdk.objects.ooi.verbose.SkiResort;
import com.zendelix.showcase.content.verbose.OoiDetailedUtils;
import com.zendelix.showcase.framework.LayoutBuilder;
import com.zendelix.showcase.framework.extensions.OoiExtensionsKt;
import com.zendelix.showcase.framework.extensions.ViewExtensionsKt;

public class ContactFragment extends OoiDetailBaseFragment {
    /**
     * True only when OoiDetailedUtils reports contact data and the item is not an unclassified
     * POI, so such a POI gets no contact module even when it has contact data.
     */
    public static boolean hasContact(OoiDetailed ooi) {
        return OoiDetailedUtils.hasContact(ooi) && !OoiExtensionsKt.isNotClassifiedPoi((OoiSnippet) ooi);
    }

    public static ContactFragment onAddNewClick() {
        Bundle arguments = new Bundle();
        // The title goes in as a string resource id under the module_title_id key, not as resolved
        // text.
        arguments.putInt("module_title_id", R.string.contact);
        ContactFragment fragment = new ContactFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void handle(Poi ooi) {
        addContactSection(ooi.getTitle(), ooi.getContact());
    }

    @Override
    public void handle(Gastronomy ooi) {
        addContactSection(ooi.getTitle(), ooi.getContact());
    }

    @Override
    public void handle(Hut ooi) {
        // Huts call addContactInfo directly so the landlord name can go into the address block;
        // the holder section is appended after all contact rows.
        addContactInfo(ooi.getTitle(), ooi.getContact(), ooi.getLandlordInfo());
        addHolderSection(ooi.getHolderInfo());
    }

    @Override
    public void handle(Lodging ooi) {
        addContactSection(ooi.getTitle(), ooi.getContact());
    }

    @Override
    public void handle(SkiResort ooi) {
        addContactSection(ooi.getTitle(), ooi.getContact());
    }

    private void addContactSection(String title, Contact contact) {
        // A null landlord means no bold name line is put before the address.
        addContactInfo(title, contact, null);
    }

    private void addContactInfo(String title, Contact contact, LandlordInfo landlordInfo) {
        // With no Contact nothing is added at all, not even the header.
        if (contact != null) {
            Address address = contact.getAddress();
            // The header needs both a title and an address; if either is missing, only the contact
            // rows below are shown.
            if (!(title == null || address == null)) {
                String formattedAddress = "";
                if (!(landlordInfo == null || landlordInfo.getName() == null)) {
                    // For a landlord named N the block starts with "<strong>N</strong><br>", and
                    // the formatted address, its lines joined by "<br>", follows on the next line.
                    formattedAddress = "" + "<strong>" + landlordInfo.getName() + "</strong><br>";
                }
                LayoutBuilder.addHeaderWithStrings(requireContext(), getContainer(), title, formattedAddress.concat(OoiExtensionsKt.formatAddress(address, "<br>")), false);
            }
            String phone = contact.getPhone();
            String cellPhone = contact.getCellPhone();
            String faxPhone = contact.getFax();
            String email = contact.getEmail();
            String homepage = contact.getHomepage();
            // Rows appear in a fixed order: phone, cell phone, fax, email, homepage. Each is added
            // only when its value is non-null, so an empty string still yields a row.
            if (phone != null) {
                addContactRow(R.string.poi_telefone_nr, phone);
            }
            if (cellPhone != null) {
                addContactRow(R.string.cell_phone, cellPhone);
            }
            if (faxPhone != null) {
                addContactRow(R.string.fax_nr, faxPhone);
            }
            if (email != null) {
                addContactRow(R.string.email, email);
            }
            if (homepage != null) {
                addContactRow(R.string.poi_webAddress, homepage);
            }
        }
    }

    private void addHolderSection(HolderInfo holderInfo) {
        // A null HolderInfo adds nothing. Otherwise the header is always added, even when neither
        // club nor section is set, in which case its description is empty.
        if (holderInfo != null) {
            String description = "";
            if (holderInfo.getAlpineClub() != null) {
                String clubName = holderInfo.getAlpineClub().getName();
                if (holderInfo.getAlpineClub().getUrl() != null) {
                    // With a URL u and a name n this appends "<a href='u'>n</a><br>"; without a
                    // URL only "n<br>" is appended.
                    description = description.concat("<a href='").concat(holderInfo.getAlpineClub().getUrl()).concat("'>").concat(clubName).concat("</a><br>");
                } else {
                    description = description.concat(clubName).concat("<br>");
                }
            }
            // The section line is built the same way as the club line and always comes after it.
            if (holderInfo.getSection() != null) {
                String sectionName = holderInfo.getSection().getName();
                if (holderInfo.getSection().getUrl() != null) {
                    description = description.concat("<a href='").concat(holderInfo.getSection().getUrl()).concat("'>").concat(sectionName).concat("</a><br>");
                } else {
                    description = description.concat(sectionName).concat("<br>");
                }
            }
            // The holder header is drawn with the oa_gray_e7 color resource.
            LayoutBuilder.addHeaderWithDescription(requireContext(), getContainer(), R.string.holder, description, R.color.oa_gray_e7);
        }
    }

    private void addContactRow(@StringRes int titleResId, String value) {
        // Resolves the label resource to text before building the row.
        addLabeledRow(getString(titleResId), value);
    }

    private void addLabeledRow(String label, String value) {
        // Each row is a horizontal LinearLayout, padded with the activity horizontal margin on
        // both sides and the small vertical margin above and below.
        LinearLayout ll = new LinearLayout(getContext());
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        int horizontalMargin = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
        int verticalMargin = getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin_small);
        ll.setPaddingRelative(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin);
        TextView labelTextView = new TextView(getContext());
        ViewExtensionsKt.setBold(labelTextView);
        // Labels align to the start edge in RTL too.
        labelTextView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        labelTextView.setGravity(Gravity.START);
        labelTextView.setText(label);
        // The label gets the fixed width ooi_contact_table_width, so the values of all rows start
        // at the same column.
        ll.addView(labelTextView, requireContext().getResources().getDimensionPixelSize(R.dimen.ooi_contact_table_width), LinearLayout.LayoutParams.WRAP_CONTENT);
        TextView valueTextView = new TextView(getContext());
        // Values get the link color before Linkify runs, so text that does not become a link still
        // shows in that color.
        valueTextView.setTextColor(getResources().getColor(R.color.customer_colors__link));
        valueTextView.setText(value);
        ll.addView(valueTextView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Web URLs, emails, phone numbers and map addresses become clickable.
        Linkify.addLinks(valueTextView, Linkify.ALL);
        // The row stretches to the container width and is appended after any views already there.
        addToContainer(ll, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    }
}
