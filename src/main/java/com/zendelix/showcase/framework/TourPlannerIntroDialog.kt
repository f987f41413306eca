package com.zendelix.showcase.framework

import com.zendelix.showcase.content.verbose.KnowledgePageDialogFragment
import com.zendelix.showcase.content.verbose.KnowledgePageFragment
import com.zendelix.showcase.framework.navigation.NavigationHelper

/**
 * The help page on plans and routes, shown after a plan is saved.
 */
object TourPlannerIntroDialog {

    @JvmStatic
    fun newInstance(): KnowledgePageDialogFragment =
        KnowledgePageDialogFragment.create(listOf(KnowledgePageFragment.Config(NavigationHelper.HelpPage.PLANS)))
}
