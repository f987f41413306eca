/*
 * Lists the destinations a user profile screen can open and routes each one to its screen.
 * isAvailable decides from the user's data, and for some actions a feature flag in the app
 * resources, whether an action should be offered. open then turns the action into a navigation
 * step on the given fragment. Most branches build a target fragment and pass it, with the shared
 * element pairs for the transition, to the host callbacks' startActivityWithElements. The homepage
 * and social profile actions instead hand a link to OoiAction.openUri, and the login action shows
 * a community dialog.
 */
package com.zendelix.showcase.community.userprofile

import android.content.Context
import android.view.View
import androidx.core.util.Pair
import com.zendelix.erzgebirge.R
import com.zendelix.sdk.api.community.query.content.BasketsContentQuery
import com.zendelix.sdk.api.community.query.content.CommentsContentQuery
import com.zendelix.sdk.api.community.query.content.ConditionsContentQuery
import com.zendelix.sdk.api.community.query.content.ToursContentQuery
import com.zendelix.sdk.api.sync.BasketsRepository
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.content.EmptyViewConfiguration
import com.zendelix.showcase.content.challenge.CompletedChallengesFragment
import com.zendelix.showcase.content.image.ImageFullscreenFragment
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.content.verbose.OoiAction
import com.zendelix.showcase.content.verbose.OoiDetailedUtils
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.navigation.NavigationHelper
import com.zendelix.showcase.modules.AuthModules
import com.zendelix.showcase.modules.MapListModuleFragment
import com.zendelix.showcase.modules.OoiDetailFragment
import com.zendelix.showcase.modules.OoiListModuleFragment
import com.zendelix.showcase.modules.UserProfileModule

/**
 * List of action items tapped by the user.
 */
enum class ProfileAction {
    /**
     * The three OPEN_BASKET_* actions open local baskets picked by fixed
     * BasketsRepository.BasketId values and do not read the user given to open, while OPEN_BASKETS
     * lists that user's baskets through a query on the user id.
     */
    OPEN_BASKET_DONE,
    OPEN_BASKET_PLANNED,
    OPEN_BASKET_SAVED,
    OPEN_BASKETS,
    OPEN_COMMENTS,
    OPEN_CONDITIONS,
    OPEN_FAVORITE_REGIONS,
    OPEN_GALLERY,
    OPEN_HOMEBASE_REGION,
    OPEN_HOMEPAGE,
    OPEN_LOGIN,
    OPEN_PROFILE,
    OPEN_PURCHASES,
    OPEN_REGISTER,
    /**
     * Each OPEN_SOCIAL_PROFILE_* action opens the matching link from user.webProfile;
     * OPEN_HOMEPAGE reads user.contact instead.
     */
    OPEN_SOCIAL_PROFILE_FACEBOOK,
    OPEN_SOCIAL_PROFILE_GOOGLE,
    OPEN_SOCIAL_PROFILE_INSTAGRAM,
    OPEN_SOCIAL_PROFILE_LINKED_IN,
    OPEN_SOCIAL_PROFILE_TWITTER,
    OPEN_SOCIAL_PROFILE_XING,
    OPEN_SOCIAL_PROFILE_YOUTUBE,
    OPEN_SOURCE,
    OPEN_TOURS,

    /**
     * The completed challenges of a user.
     */
    OPEN_COMPLETED_CHALLENGES;

    /**
     * Check if the action should be available for the given user.
     */
    fun isAvailable(context: Context, user: User?): Boolean {
        // Only the five actions below depend on the user or on resources; every other action
        // returns true, even for a null user. For example, a user with a primaryRegion while the
        // travel_guide__enabled resource is false gets false for OPEN_HOMEBASE_REGION.
        return when (this) {
            // The safe cast passes null for a user that is not an OoiDetailed; performOpen calls
            // the same helper in the same way, so this check and the gallery branch agree.
            OPEN_GALLERY -> OoiDetailedUtils.getProfileImages(user as? OoiDetailed).isNotEmpty()
            // A source name alone is not enough; without a source id this returns false, which is
            // also what makes SourceView drop its click listeners.
            OPEN_SOURCE -> user?.meta?.source?.id != null
            OPEN_HOMEBASE_REGION -> user?.primaryRegion != null && context.resources.getBoolean(R.bool.travel_guide__enabled)
            // Comparing with true turns a null regions list into false, so only a non-empty list
            // passes.
            OPEN_FAVORITE_REGIONS -> user?.regions?.isNotEmpty() == true && context.resources.getBoolean(R.bool.travel_guide__enabled)
            OPEN_COMPLETED_CHALLENGES -> user?.achievements?.isNotEmpty() == true && context.resources.getBoolean(R.bool.challenges__enabled)
            else -> true
        }
    }


    /**
     * Public entry point that accepts only a UserProfileModule; the work is done in performOpen,
     * which needs only the ModuleFragment features of it.
     */
    fun open(fragment: UserProfileModule, userProfile: User, sharedElements: List<Pair<View, String>>) {
        performOpen(fragment, userProfile, sharedElements)
    }

    private fun performOpen(fragment: ModuleFragment, user: User, sharedElements: List<Pair<View, String>>) {
        when (this) {
            OPEN_GALLERY -> {
                // An empty list here returns without navigating, so a gallery action for a user
                // with no profile images does nothing.
                val images = OoiDetailedUtils.getProfileImages(user as? OoiDetailed)
                if (images.isEmpty()) {
                    return
                }
                // One image opens the fullscreen viewer directly; with two or more, say three, a
                // gallery list is opened instead, with long clicks off and no action ids passed.
                val fragmentToStart = if (images.size == 1) {
                    ImageFullscreenFragment.newInstance(images)
                } else {
                    OoiListModuleFragment.newInstance(
                        R.string.gallery,
                        SnippetListFragment.builder()
                            .setMode(4)
                            .setImages(images)
                            .setItemsLongClickable(false)
                            .actions(*IntArray(0))
                    )
                }

                // Both gallery targets are started by this one call with the same shared elements.
                fragment.hostCallbacks.startActivityWithElements(fragmentToStart, sharedElements)
            }

            // Nothing happens when the user has no meta or no source; the inner id check repeats
            // the condition used by isAvailable.
            OPEN_SOURCE -> user.meta?.source?.let { ooiPointer ->
                if (ooiPointer.id != null) {
                    fragment.hostCallbacks.startActivityWithElements(
                        OoiDetailFragment.newInstance(ooiPointer),
                        sharedElements
                    )
                }
            }

            OPEN_HOMEBASE_REGION -> fragment.hostCallbacks.startActivityWithElements(
                OoiDetailFragment.newInstance(user.primaryRegion),
                sharedElements
            )

            // Favorite regions are listed from the ids of user.regions rather than from a server
            // query.
            OPEN_FAVORITE_REGIONS -> fragment.hostCallbacks.startActivityWithElements(
                MapListModuleFragment.newInstance(
                    fragment.getString(R.string.regions),
                    SnippetListFragment.builder()
                        .withIds(CollectionUtils.asIdList(user.regions))
                ),
                sharedElements
            )

            OPEN_COMPLETED_CHALLENGES -> fragment.hostCallbacks.startActivityWithElements(
                CompletedChallengesFragment.newInstance(user.id, false),
                sharedElements
            )

            // Tours, baskets, comments and conditions follow one pattern: a content query filtered
            // by user.id plus an empty view with an image and a hint shown when the query returns
            // nothing.
            OPEN_TOURS -> fragment.hostCallbacks.startActivityWithElements(
                MapListModuleFragment.newInstance(
                    fragment.getString(R.string.tours),
                    SnippetListFragment.builder()
                        .query(ToursContentQuery.builder().userId(user.id).build())
                        .emptyView(
                            EmptyViewConfiguration.builder()
                                .imageResId(R.drawable.tours_empty)
                                .hint(fragment.getString(R.string.tours_no_content))
                                .build()
                        ),
                ),
                sharedElements
            )

            OPEN_BASKETS -> fragment.hostCallbacks.startActivityWithElements(
                OoiListModuleFragment.newInstance(
                    fragment.getString(R.string.lists),
                    SnippetListFragment.builder()
                        .query(BasketsContentQuery.builder().userId(user.id).build())
                        .emptyView(
                            EmptyViewConfiguration.builder()
                                .imageResId(R.drawable.lists_empty)
                                .hint(fragment.getString(R.string.empty_list))
                                .build()
                        ),
                ),
                sharedElements
            )

            OPEN_COMMENTS -> fragment.hostCallbacks.startActivityWithElements(
                MapListModuleFragment.newInstance(
                    fragment.getString(R.string.comments),
                    SnippetListFragment.builder()
                        .query(CommentsContentQuery.builder().userId(user.id).build())
                        .emptyView(
                            EmptyViewConfiguration.builder()
                                .imageResId(R.drawable.comments_empty)
                                .hint(fragment.getString(R.string.notice_no_comments))
                                .build()
                        )
                ),
                sharedElements
            )

            // The registration screen is built from the fragment's oax instance; the user is not
            // read here.
            OPEN_REGISTER -> fragment.hostCallbacks.startActivityWithElements(
                AuthModules.newRegistrationFragment(fragment.oax),
                sharedElements
            )

            // Login opens a dialog rather than an activity, so sharedElements is not used; the
            // enum name, here "OPEN_LOGIN", is passed along with the "community" tag.
            OPEN_LOGIN -> NavigationHelper.showCommunityDialogWithTag(
                fragment,
                true,
                "community",
                name
            )

            // Opens a new profile module for the same user, built with the fragment's context.
            OPEN_PROFILE -> fragment.hostCallbacks.startActivityWithElements(
                UserProfileModule.newInstanceForUser(fragment.requireContext(), user),
                sharedElements
            )

            OPEN_CONDITIONS -> fragment.hostCallbacks.startActivityWithElements(
                MapListModuleFragment.newInstance(
                    fragment.getString(R.string.currentConditions),
                    SnippetListFragment.builder()
                        .query(ConditionsContentQuery.builder().userId(user.id).build())
                        .emptyView(
                            EmptyViewConfiguration.builder()
                                .imageResId(R.drawable.conditions_empty)
                                .hint(fragment.getString(R.string.conditions_no_content))
                                .build()
                        )
                ),
                sharedElements
            )

            // Title comes from the short string for done items; the list content is the local
            // basket with the DONE id.
            OPEN_BASKET_DONE -> fragment.hostCallbacks.startActivityWithElements(
                MapListModuleFragment.newInstance(
                    fragment.getString(R.string.basket_done_short),
                    SnippetListFragment.builder()
                        .basketId(BasketsRepository.BasketId.DONE.localId)
                ),
                sharedElements
            )

            OPEN_BASKET_PLANNED -> fragment.hostCallbacks.startActivityWithElements(
                MapListModuleFragment.newInstance(
                    fragment.getString(R.string.basket_planned_short),
                    SnippetListFragment.builder()
                        .basketId(BasketsRepository.BasketId.PLANNED.localId)
                ),
                sharedElements
            )

            OPEN_BASKET_SAVED -> fragment.hostCallbacks.startActivityWithElements(
                MapListModuleFragment.newInstance(
                    fragment.getString(R.string.basket_defaultTitle),
                    SnippetListFragment.builder()
                        .basketId(BasketsRepository.BasketId.DEFAULT.localId)
                ),
                sharedElements
            )

            // The homepage link is taken from the user's contact data, not from webProfile.
            OPEN_HOMEPAGE -> {
                OoiAction.openUri(fragment, user.contact.homepage)
            }

            OPEN_SOCIAL_PROFILE_YOUTUBE -> {
                OoiAction.openUri(fragment, user.webProfile.youtube)
            }

            OPEN_SOCIAL_PROFILE_FACEBOOK -> {
                OoiAction.openUri(fragment, user.webProfile.facebook)
            }

            OPEN_SOCIAL_PROFILE_INSTAGRAM -> {
                OoiAction.openUri(fragment, user.webProfile.instagram)
            }

            OPEN_SOCIAL_PROFILE_TWITTER -> {
                OoiAction.openUri(fragment, user.webProfile.twitter)
            }

            OPEN_SOCIAL_PROFILE_GOOGLE -> {
                OoiAction.openUri(fragment, user.webProfile.google)
            }

            OPEN_SOCIAL_PROFILE_LINKED_IN -> {
                OoiAction.openUri(fragment, user.webProfile.linkedIn)
            }

            OPEN_SOCIAL_PROFILE_XING -> {
                OoiAction.openUri(fragment, user.webProfile.xing)
            }

            else -> {
            }
        }
    }
}
