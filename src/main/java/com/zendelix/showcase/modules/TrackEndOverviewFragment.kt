/*
 * Shows a bottom sheet that summarises a finished track and lets the user either keep recording or
 * finish. newInstance copies the track's length, duration, ascent and descent into the argument
 * bundle, along with maximum sheet heights derived from the screen size. onCreateView reads those
 * values back and fills the first two quick-facts columns. Each of the two buttons tells the
 * optional listener what the user chose and then dismisses the sheet.
 */
package com.zendelix.showcase.modules

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.zendelix.erzgebirge.R
import com.zendelix.format.FormatterFactory
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.dialog.BottomSheetFragment
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.framework.views.ThreeColumnQuickFactsView

/** A dialog to show a quick summary of a recorded track and let the user choose the next interaction. */
class TrackEndOverviewFragment : BottomSheetFragment() {

    /**
     * Callbacks for the two outcomes the sheet offers; neither is called when the sheet is closed
     * through the toolbar's back icon.
     */
    interface TrackEndOverviewListener {
        fun onContinueRecording()
        fun onFinishRecording()
    }

    /**
     * Nullable, so when nothing is attached the buttons simply dismiss the sheet without reporting
     * a choice.
     */
    @BaseFragment.FragmentDependency
    private var listener: TrackEndOverviewListener? = null

    private var quickFactsView: ThreeColumnQuickFactsView? = null
    private var leftButton: StandardButton? = null
    private var rightButton: StandardButton? = null

    /**
     * Each value falls back to zero when the bundle is missing, and Bundle getters also return
     * zero for absent keys, so a track without metrics shows zeros rather than failing.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val viewHolder = LayoutHolder.inflate(R.layout.fragment_end_track_overview, inflater.context, container)

        val toolbar = viewHolder.findView<Toolbar>(R.id.toolbar).apply {
            setNavigationIcon(R.drawable.ic_arrow_back_24dp)
            setNavigationContentDescription(R.string.back)
            setTitle(R.string.finish_tracking_title_shortfacts)
            setTitleTextColor(ContextCompat.getColor(requireContext(), R.color.customer_colors__app_bar_text))
            setNavigationOnClickListener(::onNavigationClick)
        }

        leftButton = viewHolder.findView<StandardButton?>(R.id.button_left)?.apply {
            setOnClickListener(::onLeftButtonClick)
        }

        rightButton = viewHolder.findView<StandardButton?>(R.id.button_right)?.apply {
            setOnClickListener(::onRightButtonClick)
        }

        // Only two columns are filled below, so the third is hidden to avoid an empty slot.
        quickFactsView = viewHolder.findView<ThreeColumnQuickFactsView?>(R.id.quick_facts)?.apply {
            hideThirdColumn()
        }

        val length = arguments?.getInt(KEY_LENGTH) ?: 0
        val duration = arguments?.getDouble(KEY_DURATION) ?: 0.0
        val ascent = arguments?.getInt(KEY_ASCENT) ?: 0
        val descant = arguments?.getInt(KEY_DESCANT) ?: 0

        val formatters = FormatterFactory.FACTORY.create(requireContext())
        val coordinateFormatter = formatters.createTimeFormatter()
        val distanceFormatter = formatters.createDistanceFormatter()

        // The first column pairs the track length with its duration, which is read as minutes by
        // fromMinutes and formatted with units.
        quickFactsView?.let { quickFactsView ->
            quickFactsView.setColumnDoubleLineText(
                ThreeColumnQuickFactsView.ColumnPosition.FIRST,
                R.drawable.ic_arrow_left_right_16dp,
                java.lang.String.format(distanceFormatter.formatInt(length)),
                null,
                false,
                R.drawable.ic_clock_moving_time_16dp,
                coordinateFormatter.fromMinutes(duration).formatDurationWithUnits(true),
                null,
                false,
                false,
            )
        }

        // The second column shows ascent above descant, using the same distance formatter as the
        // length.
        quickFactsView?.let { quickFactsView ->
            quickFactsView.setColumnDoubleLineText(
                ThreeColumnQuickFactsView.ColumnPosition.SECOND,
                R.drawable.ic_caret_up,
                java.lang.String.format(distanceFormatter.formatInt(ascent)),
                null,
                false,
                R.drawable.ic_caret_down,
                java.lang.String.format(distanceFormatter.formatInt(descant)),
                null,
                false,
            )
        }

        return viewHolder.view
    }

    /**
     * Closes the sheet without calling the listener.
     */
    private fun onNavigationClick(view: View) = dismiss()

    /**
     * The listener is notified before dismiss so it reacts while the sheet still exists.
     */
    private fun onLeftButtonClick(view: View) {
        listener?.onContinueRecording()
        dismiss()
    }

    private fun onRightButtonClick(view: View) {
        listener?.onFinishRecording()
        dismiss()
    }

    companion object {

        private val KEY_LENGTH: String = "length"
        private val KEY_DURATION: String = "duration"
        private val KEY_ASCENT: String = "ascent"
        private val KEY_DESCANT: String = "descant"

        @JvmStatic
        fun newInstance(
            context: Context,
            track: Track?,
        ): TrackEndOverviewFragment {
            val args = Bundle()

            // Portrait height is capped at half the screen height, rounded with rint; for example,
            // 1921 px gives 960.5, which rounds to the even value 960.
            val metrics = context.resources.displayMetrics
            args.putInt("max_height_portrait", Math.rint((metrics.heightPixels / 2f).toDouble()).toFloat().toInt())
            // Landscape height is capped at the smaller screen dimension; for example, 1080 by
            // 1920 gives 1080.
            args.putInt("max_height_landscape", Math.rint(Math.min(metrics.heightPixels, metrics.widthPixels).toFloat().toDouble()).toFloat().toInt())

            // Each metric is stored only when the track and the metrics object along its path are
            // present; otherwise onCreateView falls back to zero.
            track?.getMetrics()?.let { args.putInt(KEY_LENGTH, it.getLength()) }
            track?.getMetrics()?.getDuration()?.let { args.putDouble(KEY_DURATION, it.getMinimal()) }
            track?.getMetrics()?.getElevation()?.let { args.putInt(KEY_ASCENT, it.getAscent()) }
            track?.getMetrics()?.getElevation()?.let { args.putInt(KEY_DESCANT, it.getDescent()) }

            return TrackEndOverviewFragment().also {
                it.arguments = args
            }
        }
    }
}
