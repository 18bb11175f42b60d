package com.melvinia.beacon.di

/**
 * Qualifier names of the reducers in viewModelModule.
 */
enum class ReducerType {
    /**
     * Each constant is used as a qualifier name, so renaming one needs the same change wherever
     * that reducer is bound and looked up.
     */
    CONFIG_REDUCER,
    SUGGESTIONS_REDUCER,
    SEARCH_REDUCER,
    SEND_MESSAGE_REDUCER,
    ARTICLE_REDUCER,
    CONVERSATIONS_REDUCER,
    ATTACHMENT_REDUCER,
    CONVERSATION_REDUCER,
    COMPOSE_REPLY_REDUCER
}
