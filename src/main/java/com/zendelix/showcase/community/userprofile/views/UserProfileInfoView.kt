/*
 * Shows up to three rows of a user's profile (home region, outdoor qualifications, website) in a
 * table, and forwards taps on the region and website to a ProfileActionListener. The layout is
 * inflated once at construction. bind then hides the whole table and shows it again only if at
 * least one row has content, so a user with none of the three fields leaves the view gone. Region
 * taps are wired only when the travel guide boolean resource is true. Website taps are wired
 * whenever a homepage is present.
 */
package com.zendelix.showcase.community.userprofile.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zendelix.erzgebirge.R
import com.zendelix.format.FormatterFactory
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.OutdoorQualification
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.community.userprofile.ActionableProfileView
import com.zendelix.showcase.community.userprofile.ProfileAction
import com.zendelix.showcase.community.userprofile.ProfileActionListener

/**
 * Implementing ActionableProfileView lets a profile screen bind a user and set the listener that
 * receives the row taps.
 */
class UserProfileInfoView(context: Context, attrs: AttributeSet?) : TableLayout(context, attrs),
    ActionableProfileView {

    private lateinit var tableRowOne: TableRow
    private lateinit var tableRowTwo: TableRow
    private lateinit var tableRowThree: TableRow

    private lateinit var textHomebaseRegion: TextView
    private lateinit var textWebsite: TextView
    private lateinit var textOutdoorQualifications: TextView

    /**
     * Nullable, so taps made before a listener is set are ignored.
     */
    private var listener: ProfileActionListener? = null

    init {
        initViews(context)
    }

    private fun initViews(context: Context) {
        // Attaches the layout's children directly to this table, so the findViewById lookups below
        // resolve inside it and must run after this call.
        inflate(context, R.layout.user_profile_info_view, this)

        tableRowOne = findViewById(R.id.table_row_one)
        tableRowTwo = findViewById(R.id.table_row_two)
        tableRowThree = findViewById(R.id.table_row_three)

        textHomebaseRegion = findViewById(R.id.text_homebase_region)
        textOutdoorQualifications = findViewById(R.id.text_outdoor_qualifications)
        textWebsite = findViewById(R.id.text_website)

        // Hidden at runtime until bind finds content, while the layout editor still shows it.
        if (!isInEditMode) {
            visibility = View.GONE
        }
    }

    override fun setActionListener(listener: ProfileActionListener?) {
        this.listener = listener
    }

    override fun bind(oa: OAX, glideRequests: GlideRequests, formatter: FormatterFactory, user: User?) {
        // Reset first so the table ends up visible only if a branch below turns it back on; for
        // example, a user with only a homepage shows row three alone.
        visibility = View.GONE

        // A null user counts as blank in each check, so all three rows hide and the table stays
        // gone.
        if (user?.primaryRegion?.title.isNullOrBlank()) {
            tableRowOne.visibility = View.GONE
        } else {
            visibility = View.VISIBLE
            tableRowOne.visibility = View.VISIBLE
            textHomebaseRegion.text = user?.primaryRegion?.title

            // The link colour and click handling for the region apply only when this resource flag
            // is true; otherwise the region shows as plain text.
            if (context.resources.getBoolean(R.bool.travel_guide__enabled)) {
                textHomebaseRegion.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.customer_colors__link,
                    ),
                )
                textHomebaseRegion.setOnClickListener(this::onHomebaseClick)
            }
        }

        if (user?.outdoorQualifications.isNullOrEmpty()) {
            tableRowTwo.visibility = View.GONE
        } else {
            visibility = View.VISIBLE
            tableRowTwo.visibility = View.VISIBLE
            // Titles are joined with the default ", " separator, so two qualifications titled X
            // and Y become "X, Y".
            textOutdoorQualifications.text = user?.outdoorQualifications?.joinToString(transform = OutdoorQualification::getTitle)
        }

        if (user?.contact?.homepage.isNullOrBlank()) {
            tableRowThree.visibility = View.GONE
        } else {
            visibility = View.VISIBLE
            tableRowThree.visibility = View.VISIBLE
            textWebsite.text = user?.contact?.homepage
            textWebsite.setTextColor(ContextCompat.getColor(context, R.color.customer_colors__link))
            textWebsite.setOnClickListener(this::onHomepageClick)
        }
    }

    /**
     * The view parameter is unused; the signature matches View.OnClickListener so the method can
     * be passed as a method reference.
     */
    private fun onHomebaseClick(view: View) {
        listener?.onAction(ProfileAction.OPEN_HOMEBASE_REGION)
    }

    private fun onHomepageClick(view: View) {
        listener?.onAction(ProfileAction.OPEN_HOMEPAGE)
    }
}
