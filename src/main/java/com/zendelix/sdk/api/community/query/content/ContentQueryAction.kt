/*
 * Visitor over the concrete content query types. Each query's apply calls the one overload
 * matching its own class, so an implementation must handle every type listed.
 */
package com.zendelix.sdk.api.community.query.content

interface ContentQueryAction {

    fun handle(query: PoisContentQuery)

    fun handle(query: EventsContentQuery)

    fun handle(query: StoriesContentQuery)

    fun handle(query: BasketsContentQuery)

    fun handle(query: AuthorsContentQuery)

    fun handle(query: CommentsContentQuery)

    fun handle(query: ToursContentQuery)

    fun handle(query: ConditionsContentQuery)

    fun handle(query: SocialGroupsContentQuery)

    fun handle(query: LodgingsContentQuery)

    fun handle(query: LiteratureContentQuery)

    fun handle(query: HutsContentQuery)

    fun handle(query: SkiResortsContentQuery)

    fun handle(query: OffersContentQuery)
}
