/*
 * Builds and runs an editor screen for one contribution (review, question, answer, image or post)
 * attached to a related object. The companion factory packs the type, optional comment id, related
 * object, rating, referred label and text, and a nested "initial_args" bundle into the fragment
 * arguments. onCreate reads and checks these, and onCreateView shows only the widgets that fit the
 * type. Rating, text and date input flow into the view model as update lambdas on Comment.Builder,
 * and bindDetailed writes loaded data back into the views. When the loaded data belongs to a
 * different editor, it closes itself and starts a new instance through create.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.lifecycle.ViewModelProvider
import com.zendelix.erzgebirge.R
import com.zendelix.format.DateFormatter
import com.zendelix.format.FormatterFactory
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.framework.views.SelectionButton
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.RelatedOoi
import com.zendelix.sdk.objects.ooi.snippet.CommentSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Comment
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.framework.DebouncedTextWatcher
import com.zendelix.showcase.framework.AppReviewRequestFragment as RatingDialogFactory
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.framework.dialog.DatePickerFragment
import com.zendelix.showcase.framework.extensions.isFragmentSafe
import com.zendelix.showcase.framework.extensions.orNewBuilder
import com.zendelix.showcase.framework.views.RatingView
import com.zendelix.showcase.viewmodel.AssessmentViewModel
import com.zendelix.showcase.viewmodel.CommentViewModel
import com.zendelix.showcase.viewmodel.EditOoiViewModel

class CommentEditFragment : OoiEditModule<Comment, Comment.Builder>(), DatePickerFragment.OnDateChangedListener {

    /**
     * Chooses which widgets are shown, which header and hint strings are used, the title and the
     * label in initial_args; only IMAGES cannot be combined with an existing comment id.
     */
    enum class ContributionType {
        REVIEW, QUESTION, ANSWER, IMAGES, POST
    }

    /**
     * Read from the "type" argument in onCreate, so every later lifecycle method can rely on it
     * being set.
     */
    private lateinit var contributionType: ContributionType

    /**
     * The object the contribution belongs to; its id keys the assessment lookup and its type gates
     * the question text and the experienced-at date.
     */
    private lateinit var relatedOoi: RelatedOoi

    /**
     * Compared by identity with Label.QUESTION to choose between answer and plain comment strings
     * for ANSWER contributions.
     */
    private var relatedCommentLabel: Label? = null

    private var relatedCommentText: String? = null

    /**
     * Created in onCreate; it renders experiencedAt in bindDetailed and turns picked milliseconds
     * into a date string in onDateSelected.
     */
    private lateinit var dateFormatter: DateFormatter

    /**
     * The view fields are nullable because they exist only after onCreateView and layout lookups
     * may return null.
     */
    private var ratingView: RatingView? = null

    private var commentEditText: EditText? = null

    private var experiencedAtButton: SelectionButton? = null

    /**
     * Separate from the editor view model; it only watches any existing assessment of relatedOoi
     * for reviews.
     */
    private lateinit var ooiAssessmentViewModel: AssessmentViewModel

    override val staticMapEnabled: Boolean
        get() = false

    @get:LayoutRes
    override val contentLayoutRes: Int get() {
        return R.layout.layout_edit_comment
    }

    @get:StringRes
    override val deleteMessageRes: Int get() {
        return R.string.alert_delete_text
    }

    override val titleEditable: Boolean get() {
        return false
    }

    @get:StringRes
    override val resetMessageRes: Int get() {
        return R.string.alert_discard_comment
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing arguments, a missing key and an invalid object all end in
        // IllegalArgumentException, because requireNotNull throws that type.
        relatedOoi = requireNotNull(arguments?.let { BundleUtils.getRelatedOoi(it, "relatedOoi") }) { "Must not be started without relatedOoi argument" }
        if (!relatedOoi.isValid) {
            throw IllegalArgumentException("Must not be started with invalid relatedOoi argument")
        }
        // The safe cast yields null both when the key is missing and when it holds another type,
        // so either case throws.
        contributionType = arguments?.getSerializable("type") as? ContributionType ?: throw IllegalArgumentException("Must not be started without type argument")
        relatedCommentLabel = arguments?.getSerializable("related_comment_label") as? Label
        relatedCommentText = arguments?.getString("related_comment_text")
        // The nested bundle must carry its own valid relatedOoi as well; create always writes one.
        validateInitialArgs()
        ooiAssessmentViewModel = ViewModelProvider(this).get(AssessmentViewModel::class.java)
        dateFormatter = FormatterFactory.create(requireContext()).createDateFormatter()
    }

    /**
     * Checks only the relatedOoi inside "initial_args"; the label and assessment stored there are
     * not checked.
     */
    private fun validateInitialArgs() {
        val initialArgs = arguments?.getBundle("initial_args")

        val relatedOoi = if (initialArgs != null) BundleUtils.getRelatedOoi(initialArgs, "relatedOoi") else null
        requireNotNull(relatedOoi) { "Must not be started without relatedOoi initialArgs argument" }

        if (!relatedOoi.isValid) {
            throw IllegalArgumentException("Invalid InitialArgs provided")
        }
    }

    override fun createViewModel(): EditOoiViewModel<Comment, Comment.Builder> {
        return ViewModelProvider(this).get(CommentViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Wraps the base layout so children of the content layout can be looked up by id.
        val layoutHolder = LayoutHolder(super.onCreateView(inflater, container, savedInstanceState))

        rightButton?.visibility = View.GONE

        val ratingLayout = layoutHolder.findView<View>(R.id.rating_layout)
        ratingView = layoutHolder.findView(R.id.rating_view)

        if (contributionType == ContributionType.REVIEW) {
            ratingLayout?.visibility = View.VISIBLE
            // create stores 0.0 for every non-review and for a review without rating, so a new
            // review starts with no stars set.
            val initialRating = arguments?.getDouble("assessment", 0.0) ?: 0.0
            ratingView?.updateStars(initialRating, false)
            // Each star change goes straight into the builder; no debounce is applied here, unlike
            // the text field.
            ratingView?.setOnRatingChangedListener { rating -> updateAssessment(rating) }
        } else {
            ratingLayout?.visibility = View.GONE
        }

        val relatedCommentTextStr = arguments?.getString("related_comment_text")

        val relatedCommentTextView = layoutHolder.findView<TextView>(R.id.question_text)
        // The referred text appears only for answers to a comment; an answer whose related object
        // is of another type, or whose text is blank, hides it.
        if (contributionType == ContributionType.ANSWER && !relatedCommentTextStr.isNullOrBlank() && relatedOoi.type == OoiType.COMMENT) {
            relatedCommentTextView?.visibility = View.VISIBLE
            relatedCommentTextView?.text = relatedCommentTextStr
        } else {
            relatedCommentTextView?.visibility = View.GONE
        }

        val commentHint = layoutHolder.findView<TextView>(R.id.header_edit_text_comment)
        commentEditText = layoutHolder.findView(R.id.edit_text_comment)

        // Image contributions get no text field and no text watcher, so this screen never sets
        // their texts.
        if (contributionType == ContributionType.IMAGES) {
            commentHint?.visibility = View.GONE
            commentEditText?.visibility = View.GONE
        } else {
            commentHint?.visibility = View.VISIBLE
            commentHint?.setText(
                when (contributionType) {
                    ContributionType.REVIEW -> R.string.comment_optional
                    ContributionType.QUESTION -> R.string.question_edit_header
                    // The else branch would cover IMAGES, which is handled above; an ANSWER with
                    // no referred label falls back to the plain comment header.
                    ContributionType.ANSWER -> if (relatedCommentLabel === Label.QUESTION) R.string.answer_edit_header else R.string.comment
                    ContributionType.POST -> R.string.socialgroups_Comment_field
                    else -> 0
                }
            )

            commentEditText?.setHint(
                when (contributionType) {
                    ContributionType.REVIEW -> R.string.comment_hint
                    ContributionType.QUESTION -> R.string.question_text_required
                    ContributionType.ANSWER -> if (relatedCommentLabel === Label.QUESTION) R.string.answer_text_required else R.string.comment_text_required
                    ContributionType.POST -> R.string.socialgroups_post_hint_text
                    else -> 0
                }
            )

            commentEditText?.visibility = View.VISIBLE

            // The same typed string is written as both the long text and the teaser text;
            // orNewBuilder starts from the current texts when they exist, so other text fields are
            // kept.
            addTextWatcher(
                commentEditText,
                object : DebouncedTextWatcher() {
                    override fun onDebouncedTextChanged(editable: Editable) {
                        viewModel.update { builder: Comment.Builder, currentData: Comment ->
                            builder.texts(
                                orNewBuilder(currentData.texts)
                                    .longText(editable.toString())
                                    .build()
                            )
                            builder.teaserText(editable.toString())
                        }
                    }
                }
            )
        }

        experiencedAtButton = layoutHolder.findView(R.id.btn_experienced_at)

        val experiencedAtLayout = layoutHolder.findView<ViewGroup>(R.id.new_comment_details_layout)
        // The date row needs both a REVIEW and a related object of type TOUR; every other
        // combination hides it.
        if (contributionType == ContributionType.REVIEW) {
            // Only reviews of tours offer an experienced-at date
            if (relatedOoi.type == OoiType.TOUR) {
                experiencedAtLayout.visibility = View.VISIBLE
                experiencedAtButton?.setStartImage(R.drawable.ic_date_range_24dp)
                experiencedAtButton?.setOnClickListener { showDatePicker(it) }
            } else {
                experiencedAtLayout.visibility = View.GONE
            }
        } else {
            experiencedAtLayout.visibility = View.GONE
        }

        setBottomBehavior(false)

        return layoutHolder.view
    }

    private fun updateAssessment(rating: Double) {
        // Only the assessment changes; the current data argument is ignored.
        viewModel.update { builder: Comment.Builder, _: Comment -> builder.assessment(rating) }
    }

    private fun showDatePicker(v: View?) {
        // The current time is passed twice, and its role as maximum date keeps future
        // experienced-at dates out of reach.
        val dialog = DatePickerFragment.newInstanceWithMaxDate(System.currentTimeMillis(), System.currentTimeMillis())
        showDialog(dialog, DatePickerFragment::class.java.name)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Only reviews observe the assessment, because only they can clash with an existing rating
        // of the same object.
        if (contributionType == ContributionType.REVIEW) {
            ooiAssessmentViewModel.observeAssessment(relatedOoi.id)
                .observe(lifecycleOwner) { assessment -> onAssessmentChanged(assessment) }
        }
    }

    private fun onAssessmentChanged(assessment: AssessmentViewModel.Assessment) {
        // A false result means this fragment was closed and a new editor started, so the stars
        // must not be touched.
        if (!handleAssessment(assessment)) {
            return
        }
        val defaultRating = arguments?.getDouble("assessment", 0.0) ?: 0.0
        // A null rating falls back to the rating passed in the arguments, which is 0.0 for a new
        // review without one.
        ratingView?.updateStars(assessment.assessment ?: defaultRating, false)
    }

    override fun onSaved() {
        val comment = viewModel.data.value
        // A missing assessment counts as 0.0; for example a saved rating of 3.0 shows the rating
        // dialog and 2.5 does not, and the dialog also needs isFragmentSafe.
        if ((comment?.assessment ?: 0.0) >= 3.0 && isFragmentSafe(this)) {
            showDialog(RatingDialogFactory.create(), "javaClass")
        }
        super.onSaved()
    }

    override fun bindDetailed(comment: Comment?) {
        if (comment == null) {
            return
        }
        // Storing the loaded id once lets handleAssessment and redirectIfQuestion compare against
        // it even when the editor was opened without one.
        if (arguments?.containsKey("ooi_id") == false) {
            arguments?.putString("ooi_id", comment.id)
        }
        // A false result means the editor already closed and reopened as a question editor, so
        // nothing more is bound.
        if (!redirectIfQuestion(comment)) {
            // This Ooi is a question, redirect to question editor
            return
        }
        if (comment.experiencedAt != null) {
            experiencedAtButton?.setSubText(
                dateFormatter.parseDate(comment.experiencedAt)
                    .formatDateTime(131092)
            )
        } else {
            experiencedAtButton?.setSubText(null)
        }
        // Stars and text are refreshed from the loaded comment on each bind; a null experiencedAt
        // clears the sub text above.
        ratingView?.updateStars(comment.assessment, false)
        TextViewUtils.setTextIfUnfocused(commentEditText, comment.texts?.getLong())
    }

    override fun onDateSelected(dialog: DatePickerFragment, dateMillis: Long) {
        // The picked milliseconds become a formatted date string before they reach the builder.
        viewModel.update { builder: Comment.Builder, _: Comment -> builder.experiencedAt(dateFormatter.dateFromMillis(dateMillis).format()) }
    }

    private fun handleAssessment(assessment: AssessmentViewModel.Assessment): Boolean {
        // An absent ooi_id also differs from any non-null assessment id; for example a new review
        // of an object already rated under id "x" closes and reopens as an editor for "x" with
        // that rating.
        if (assessment.id != null && assessment.id != arguments?.getString("ooi_id")) {
            // Reopen the editor for the existing assessment
            val currentRating = assessment.assessment ?: 0.0
            close()
            hostCallbacks.startActivityWithElements(
                create(assessment.id, ContributionType.REVIEW, relatedOoi, currentRating), null
            )
            return false
        }
        return true
    }

    private fun redirectIfQuestion(comment: Comment): Boolean {
        // Applies to any type but QUESTION, so a review or post that the loaded data labels as a
        // question is reopened with type QUESTION and the same id and related object.
        if (comment.labels?.contains(Label.QUESTION) == true && contributionType != ContributionType.QUESTION) {
            // This Ooi is actually a question, redirect to question editor.
            close()
            hostCallbacks.startActivityWithElements(
                create(
                    arguments?.getString("ooi_id"), ContributionType.QUESTION, relatedOoi
                ), null
            )
            return false
        }
        return true
    }

    override val recentlyViewedEnabled: Boolean get() {
        return false
    }

    override fun openGeometryEditor() {
    }

    companion object FACTORY {

        @JvmStatic
        fun fromSnippet(comment: CommentSnippet): CommentEditFragment {
            // The QUESTION label is checked before POST, so a snippet carrying both opens as a
            // question; anything else opens as a review.
            val type = when {
                comment.labels?.contains(Label.QUESTION) == true -> ContributionType.QUESTION
                comment.labels?.contains(Label.POST) == true -> ContributionType.POST
                else -> ContributionType.REVIEW
            }
            // Only reviews carry the snippet's rating forward; other types pass null, which create
            // turns into 0.0.
            val assessment = if (type == ContributionType.REVIEW) comment.assessment else null
            return create(comment.id, type, comment.`for`, assessment)
        }

        @JvmStatic
        fun create(
            commentId: String? = null,
            type: ContributionType,
            relatedOoi: RelatedOoi,
            assessment: Double? = null,
            relatedCommentLabel: Label? = null,
            commentText: String? = null
        ): CommentEditFragment {
            // An IMAGES contribution may only be new; passing any comment id with it throws before
            // the fragment is built.
            if (type == ContributionType.IMAGES && commentId != null) {
                throw IllegalArgumentException("Images (image-comments) can not be edited")
            }
            val fragment = CommentEditFragment()
            val bundle = Bundle()
            bundle.putSerializable("type", type)

            if (commentId != null) {
                bundle.putString("ooi_id", commentId)
            }

            bundle.putInt("module_title_id", getTitleResId(type))

            BundleUtils.put(bundle, "relatedOoi", relatedOoi)

            // The same rule is used in both bundles: for example a QUESTION passed 4.0 stores 0.0,
            // and a REVIEW passed null also stores 0.0.
            bundle.putDouble("assessment", if (type == ContributionType.REVIEW && assessment != null) assessment else 0.0)
            bundle.putSerializable("related_comment_label", relatedCommentLabel)
            bundle.putString("related_comment_text", commentText)

            // This nested bundle is what validateInitialArgs checks in onCreate; it repeats the
            // related object and adds the label for the new contribution.
            val initialArgs = Bundle()
            BundleUtils.put(initialArgs, "relatedOoi", relatedOoi)
            val label = getLabelFor(type)
            // IMAGES has no label, so the key is left out rather than stored as null.
            if (label != null) {
                initialArgs.putSerializable("label", label)
            }
            initialArgs.putDouble("assessment", if (type == ContributionType.REVIEW && assessment != null) assessment else 0.0)

            bundle.putBundle("initial_args", initialArgs)

            fragment.arguments = bundle
            return fragment
        }

        @JvmStatic
        fun newInstance(type: ContributionType, relatedOoi: RelatedOoi): CommentEditFragment {
            // A new contribution: no id, no rating, no referred label or text.
            return create(null, type, relatedOoi)
        }

        /** Edits the given comment. */
        @JvmStatic
        fun newInstance(comment: CommentSnippet): CommentEditFragment = fromSnippet(comment)

        /** An answer or comment that refers to another comment's label and text. */
        @JvmStatic
        fun newInstance(
            id: String?,
            type: ContributionType,
            relatedOoi: RelatedOoi,
            label: Label?,
            prefilledArticleText: String?
        ): CommentEditFragment = create(id, type, relatedOoi, null, label, prefilledArticleText)

        /** A contribution without rating or referred comment. */
        @JvmStatic
        fun createDefault(commentId: String?, type: ContributionType, relatedOoi: RelatedOoi): CommentEditFragment =
            create(commentId, type, relatedOoi)

        private fun getTitleResId(type: ContributionType): Int {
            // The when has no else branch, so a new ContributionType value fails to compile until
            // it gets a title here and a label below.
            return when (type) {
                CommentEditFragment.ContributionType.REVIEW -> R.string.contribution_review
                CommentEditFragment.ContributionType.QUESTION -> R.string.contribution_question
                CommentEditFragment.ContributionType.ANSWER -> R.string.answerOn
                CommentEditFragment.ContributionType.IMAGES -> R.string.contribution_photo
                CommentEditFragment.ContributionType.POST -> R.string.socialGroup_post
            }
        }

        private fun getLabelFor(type: ContributionType): Label? {
            return when (type) {
                CommentEditFragment.ContributionType.REVIEW -> Label.REVIEW
                CommentEditFragment.ContributionType.QUESTION -> Label.QUESTION
                CommentEditFragment.ContributionType.ANSWER -> Label.ANSWER
                CommentEditFragment.ContributionType.IMAGES -> null
                CommentEditFragment.ContributionType.POST -> Label.POST
            }
        }
    }
}
