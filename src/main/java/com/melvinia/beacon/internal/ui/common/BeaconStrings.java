/*
 * Supplies the user-facing strings for the Beacon screens, chat and notifications. Most getters go
 * through resolveLabel, which takes the app's string resource when it is not blank, then the
 * matching field of the current Labels, then a literal default. The other getters read a resource
 * directly and ignore Labels. Labels start empty and are replaced by the datastore config's labels
 * at construction when that config is valid, or later through setLabels. Getters read the labels
 * at call time, so a setLabels call changes every later result, and the getters near the end only
 * forward to the ones above them.
 */
package com.melvinia.beacon.internal.ui.common;

import android.content.Context;

import com.melvinia.beacon.BeaconDatastore;
import com.melvinia.beacon.internal.core.model.BeaconConfig;
import com.melvinia.beacon.internal.core.model.Labels;
import com.melvinia.beacon.internal.ui.extensions.StringExtensionsKt;
import com.melvinia.beacon.ui.R;

import java.io.IOException;
import java.net.SocketTimeoutException;

/**
 * These are the beacon strings used on the front-end.
 * In this project, we have the following resolution priority for custom strings:
 *
 * 1. Custom string from resource
 * 2. Labels from {@link com.melvinia.beacon.internal.core.model.BeaconConfig} override.
 * 3. Default string value coded here
 *
 */
public final class BeaconStrings {
    /**
     * Used for every resource lookup, so it must be able to resolve the R.string ids used here.
     */
    private final Context context;
    /**
     * Not final because setLabels swaps it after construction; each label-backed getter
     * dereferences it on every call.
     */
    private Labels labels;

    public BeaconStrings(Context context, BeaconDatastore datastore) {
        this.context = context;
        // An empty Labels object is set first so that label-backed getters have something to read
        // even when the config turns out not to be valid.
        this.labels = new Labels();

        BeaconConfig config = datastore.getConfig();
        // Only a valid config replaces the empty labels; with an invalid one, resolution falls
        // back to resources and the literal defaults.
        if (config.isValid()) {
            setLabels(config.getLabels());
        }
    }

    /**
     * Resolves the strings
     *
     * @param labelToOverride settings label that could override the default
     * @param labelFromResources label specified by the resources (strings.xml)
     * @param defaultLabel default/hardcoded label if we can't find a more suitable one to display
     */
    private String resolveLabel(String labelToOverride, int labelFromResources, String defaultLabel) {
        // The resource string is fetched first and wins whenever it holds any visible character,
        // even if a config label is set.
        String label = context.getString(labelFromResources);
        // Worked cases: resource "" with label "Ask us" gives "Ask us"; resource " " with a null
        // label gives defaultLabel; resource "Help" gives "Help" whatever the label says. Nothing
        // is trimmed, so a chosen value keeps its surrounding spaces.
        return (isNullOrBlank(label)) ? (isNullOrBlank(labelToOverride)) ? defaultLabel
                : labelToOverride : label;
    }

    // Blank means empty or only whitespace, as in Kotlin's isBlank()
    private static boolean isNullOrBlank(String value) {
        // A null label counts as blank, so a missing override falls through to the default.
        if (value == null) {
            return true;
        }
        // For the empty string the loop never runs and the method returns true.
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Both checks are needed: isSpaceChar also catches the no-break space U+00A0, which
            // isWhitespace rejects, so a string made only of no-break spaces is still treated as
            // blank.
            if (!Character.isWhitespace(c) && !Character.isSpaceChar(c)) {
                return false;
            }
        }
        return true;
    }

    public final String getSuggestedForYouLabel() {
        return resolveLabel(labels.getSuggestedForYou(), R.string.hs_beacon_suggested_for_you, "Suggested for you");
    }

    public final String getMessageButtonLabel() {
        return resolveLabel(labels.getMessageButtonLabel(), R.string.hs_beacon_message_button, "Message");
    }

    public final String getTryBroaderTermText() {
        return resolveLabel(labels.getTryBroaderTerm(), R.string.hs_beacon_article_search_empty_try_broader_term, "Try searching a broader term, or");
    }

    public final String getChatButtonDescription() {
        return resolveLabel(labels.getChatButtonDescription(), R.string.hs_beacon_chat_button_description, "Talk to our team in real-time");
    }

    public final String getChatButtonLabel() {
        return resolveLabel(labels.getChatButtonLabel(), R.string.hs_beacon_chat_button, "Chat");
    }

    public final String getSendLabel() {
        return resolveLabel(labels.getMessageSubmitLabel(), R.string.hs_beacon_send, "Send");
    }

    /**
     * Direct resource getters like this one have no Labels override and no literal fallback; the
     * resource text is returned as is.
     */
    public final String getDefaultAgentName() {
        return context.getString(R.string.hs_beacon_chat_notification_default_agent_name);
    }

    public final String getChatNotificationChannel() {
        return context.getString(R.string.hs_beacon_chat_notification_channel_name);
    }

    public final String getReplyActionLabel() {
        return context.getString(R.string.hs_beacon_notification_reply_action_label);
    }

    public final String getDiscardLabel() {
        return context.getString(R.string.hs_beacon_discard);
    }

    /**
     * fieldName is passed as a format argument, so Context.getString inserts it into the
     * resource's placeholder.
     */
    public final String getRequiredFieldsError(String fieldName) {
        return context.getString(R.string.hs_beacon_custom_fields_required, fieldName);
    }

    public final String getEmailValidationMessage() {
        return resolveLabel(labels.getEmailValidationLabel(), R.string.hs_beacon_email_not_valid, "Please use a valid email address");
    }

    public final String getArticleNotFoundMessage() {
        return context.getString(R.string.hs_beacon_error_article_not_found);
    }

    public final String getSearchLabel() {
        return resolveLabel(labels.getSearchLabel(), R.string.hs_beacon_search, "Search");
    }

    public final String getRelatedArticlesLabel() {
        return resolveLabel(labels.getRelatedArticles(), R.string.hs_beacon_related_articles, "Related Articles");
    }

    public final String getAnswersLabel() {
        return resolveLabel(labels.getAnswer(), R.string.hs_beacon_answers, "Answers");
    }

    public final String getSearchEmptyMessage() {
        return resolveLabel(labels.getDocsSearchEmptyText(), R.string.hs_beacon_docs_search_empty_text, "We couldn't find any articles that match your search.");
    }

    public final String getGetInTouchLabel() {
        return resolveLabel(labels.getGetInTouch(), R.string.hs_beacon_get_in_touch, "Get in touch");
    }

    /**
     * Maps a failure to one of four messages; the first matching branch wins, and a null exception
     * matches no instanceof test and gets the unknown-error message.
     */
    public final String getErrorMessage(Throwable exception) {
        // SocketTimeoutException must be tested before IOException because it is a subclass;
        // reversing the order would show timeouts as network errors.
        return context.getString(exception instanceof SocketTimeoutException ? R.string.hs_beacon_error_timeout
                : exception instanceof IOException ? R.string.hs_beacon_error_network
                : exception instanceof retrofit2.HttpException ? R.string.hs_beacon_error_server
                : R.string.hs_beacon_error_unknown);
    }

    public final String getHomeTitle() {
        return context.getString(R.string.hs_beacon_home_title);
    }

    public final String getEndChatDialogHeader() {
        return context.getString(R.string.hs_beacon_chat_end_chat_dialog_header);
    }

    public final String getErrorLoadingMoreMessage() {
        return context.getString(R.string.hs_beacon_error_loading_more);
    }

    public final String getOpenUnknownError() {
        return context.getString(R.string.hs_beacon_error_open_unknown);
    }

    public final String getCustomFieldRequiredMessage() {
        return resolveLabel(labels.getCustomFieldsValidationLabel(), R.string.hs_beacon_error_field_required, "Field required");
    }

    public final String getOpenActivityNotFoundError() {
        return context.getString(R.string.hs_beacon_error_open_activity_not_found);
    }

    public final String getAddMessageHint() {
        return resolveLabel(labels.getAddYourMessageHere(), R.string.hs_beacon_add_your_message_here, "Add your message here...");
    }

    public final String getProgressHeader() {
        return resolveLabel(labels.getWeAreOnIt(), R.string.hs_beacon_we_are_on_it, "We're on it!");
    }

    public final String getNoTimeToWaitMessage() {
        return resolveLabel(labels.getNoTimeToWaitAround(), R.string.hs_beacon_no_time_to_wait_around, "No time to wait around? We usually respond within a few hours");
    }

    public final String getResponseTimeLabel() {
        return resolveLabel(labels.getResponseTime(), R.string.hs_beacon_respond_within_hours, "We usually respond in a few hours");
    }

    public final String getReplyLabel() {
        return resolveLabel(labels.getAddReply(), R.string.hs_beacon_reply, "Add a reply");
    }

    /**
     * The count is an int format argument filled into the resource's placeholder.
     */
    public final String getAttachmentsSectionTitle(int totalAttachments) {
        return context.getString(R.string.hs_beacon_message_attachments_section_title, totalAttachments);
    }

    public final String getContinueEditingLabel() {
        return resolveLabel(labels.getContinueEditing(), R.string.hs_beacon_continue_writing, "Continue writing…");
    }

    public final String getMessageConfirmationMessage() {
        return resolveLabel(labels.getMessageConfirmationText(), R.string.hs_beacon_estimated_usually_response, "You'll receive an email reply within a few hours.");
    }

    public final String getConfirmEmailPrompt() {
        return context.getString(R.string.hs_beacon_confirm_email_address_to_view_conversations);
    }

    public final String getArticleErrorMessage() {
        return resolveLabel(labels.getDocsArticleErrorText(), R.string.hs_beacon_error_article, "There was a problem retrieving this article. Please double-check your internet connection and try again.");
    }

    public final String getViewConversationLabel() {
        return context.getString(R.string.hs_beacon_chat_view_conversation);
    }

    public final String getAddAttachmentLabel() {
        return resolveLabel(labels.getAttachAFile(), R.string.hs_beacon_add_attachment, "Attach a file");
    }

    public final String getHowCanWeHelpLabel() {
        return resolveLabel(labels.getHowCanWeHelp(), R.string.hs_beacon_what_help_with, "How can we help?");
    }

    public final String getLastMessageLabel() {
        // The default keeps its trailing space, because resolveLabel returns values untrimmed.
        return resolveLabel(labels.getLastUpdated(), R.string.hs_beacon_last_updated, "Last updated ");
    }

    public final String getTryAgainLabel() {
        return resolveLabel(labels.getTryAgain(), R.string.hs_beacon_try_again, "Try again");
    }

    public final String getJustNowLabel() {
        return resolveLabel(labels.getJustNow(), R.string.hs_beacon_just_now, "Just Now");
    }

    public final String getSubjectLabel() {
        return resolveLabel(labels.getSubjectLabel(), R.string.hs_beacon_subject, "Subject");
    }

    public final String getNameLabel() {
        return resolveLabel(labels.getNameLabel(), R.string.hs_beacon_name, "Name");
    }

    public final String getChatEndedMessage(String name) {
        // The name is substituted into the config label and into the default before resolution;
        // the blank check then runs on the substituted label.
        return resolveLabel(StringExtensionsKt.formatName(labels.getChatEnded(), name), R.string.hs_beacon_chat_ended,
                StringExtensionsKt.formatName("{{ name }} ended the chat", name));
    }

    public final String getChatEndedTitle() {
        return context.getString(R.string.hs_beacon_chat_ended_title);
    }

    public final String getDropdownLeaveBlankLabel() {
        return context.getString(R.string.hs_beacon_customfield_dropdown_leave_blank);
    }

    public final String getSelectOptionLabel() {
        return context.getString(R.string.hs_beacon_customfield_select_option);
    }

    public final String getChatEndCalloutLinkLabel() {
        return resolveLabel(labels.getChatEndCalloutLink(), R.string.hs_beacon_chat_end_call_out_link, "Return home");
    }

    public final String getChatEmailHint() {
        return context.getString(R.string.hs_beacon_chat_email_hint);
    }

    public final String getChatHeadingTitle() {
        return resolveLabel(labels.getChatHeadingTitle(), R.string.hs_beacon_chat_heading, "Chat with our team");
    }

    public final String getChatHeadingSublabel() {
        return resolveLabel(labels.getChatHeadingSublabel(), R.string.hs_beacon_chat_heading_sublabel, "We’ll be with you soon");
    }

    public final String getYouLabel() {
        return resolveLabel(labels.getYou(), R.string.hs_beacon_you, "You");
    }

    public final String getChatEndSuccessHeading() {
        return resolveLabel(labels.getChatEndCalloutHeading(), R.string.hs_beacon_chat_end_chat_header_success, "All done!");
    }

    public final String getInactivityNotificationTitle() {
        return context.getString(R.string.hs_beacon_chat_notification_inactivity_title);
    }

    public final String getNothingFoundMessage() {
        return resolveLabel(labels.getNothingFound(), R.string.hs_beacon_nothing_found, "Hmm…");
    }

    public final String getMarkAsReadActionLabel() {
        return context.getString(R.string.hs_beacon_notification_mark_as_read_action_label);
    }

    public final String getInvalidAttachmentExtensionError(String ext) {
        return context.getString(R.string.hs_beacon_message_error_invalid_attachment_extension, ext);
    }

    public final String getPreviousMessagesLabel() {
        return resolveLabel(labels.getPreviousMessages(), R.string.hs_beacon_previous_messages, "Previous messages");
    }

    public final String getWaitingForAnswerLabel() {
        return resolveLabel(labels.getWaitingForAnAnswer(), R.string.hs_beacon_waiting_answer, "Waiting for an answer");
    }

    public final String getUploadingAttachmentError(String filename) {
        return context.getString(R.string.hs_beacon_message_error_uploading_attachment, filename);
    }

    public final String getSendMessageTitle() {
        return resolveLabel(labels.getSendAMessage(), R.string.hs_beacon_send_a_message_title, "Send a message");
    }

    public final String getSendMessageLabel() {
        return resolveLabel(labels.getSendMessage(), R.string.hs_beacon_send_message, "Send message");
    }

    public final String getMessageLabel() {
        // Shares its default text with getHowCanWeHelpLabel but resolves from a different resource
        // and a different Labels field, so the two can differ.
        return resolveLabel(labels.getMessageLabel(), R.string.hs_beacon_message, "How can we help?");
    }

    public final String getChatEndSuccessDescription() {
        return resolveLabel(labels.getChatEndCalloutMessage(), R.string.hs_beacon_chat_end_chat_description_success, "A copy of this conversation will land in your inbox shortly");
    }

    public final String getReceivedLabel() {
        // The trailing space in the default is kept, as resolveLabel never trims.
        return resolveLabel(labels.getReceived(), R.string.hs_beacon_received, "Received. ");
    }

    public final String getChatbotConfirmationText() {
        return resolveLabel(labels.getChatbotConfirmationMessage(), R.string.hs_beacon_chat_bot_confirm_message, "Thanks! Someone from our team will jump into the chat soon.");
    }

    public final String getInvalidExtensionError(String ext) {
        return context.getString(R.string.hs_beacon_chat_attachment_invalid_extension_error, ext);
    }

    public final String getChatbotGenericErrorMessage() {
        return resolveLabel(labels.getChatbotGenericErrorMessage(), R.string.hs_beacon_chat_bot_generic_error, "Something went wrong sending your message, please try again in a few minutes.");
    }

    public final String getViewAndUpdateText() {
        return resolveLabel(labels.getViewAndUpdateMessage(), R.string.hs_beacon_view_and_update, "You can view and update your message in");
    }

    public final String getTooManyFilesError() {
        return context.getString(R.string.hs_beacon_message_error_too_many_files);
    }

    public final String getChatbotGreeting() {
        return resolveLabel(labels.getChatbotGreet(), R.string.hs_beacon_chat_bot_greet, "Hi there! You can begin by asking your question below. Someone will be with you shortly.");
    }

    public final String getEndChatLabel() {
        return resolveLabel(labels.getEndChat(), R.string.hs_beacon_chat_end, "End chat");
    }

    public final String getAttachmentSizeErrorMessage() {
        // The 10MB figure is only message text; nothing here checks an attachment's size.
        return resolveLabel(labels.getAttachmentSizeErrorText(), R.string.hs_beacon_message_error_attachment_too_large, "Attachments may be no larger than 10MB");
    }

    public final String getReplySentMessage() {
        return context.getString(R.string.hs_beacon_reply_sent);
    }

    public final String getNoPreviousMessagesError() {
        return context.getString(R.string.hs_beacon_message_error_no_previous_messages_found);
    }

    public final String getNotificationDefaultUserName() {
        return context.getString(R.string.hs_beacon_notification_default_users_name);
    }

    public final String getConfigError() {
        return context.getString(R.string.hs_beacon_error_config);
    }

    public final String getDownloadingAttachmentMessage(String filename) {
        return context.getString(R.string.hs_beacon_attachment_downloading_please_wait, filename);
    }

    public final String getChatMinimizeLabel() {
        return resolveLabel(labels.getBeaconButtonChatMinimize(), R.string.hs_beacon_chat_minimize, "Minimize chat");
    }

    public final String getChatbotDisconnectedMessage(String name) {
        // Same substitution pattern as getChatEndedMessage: the name is filled into both the
        // config label and the default before resolveLabel picks one.
        return resolveLabel(StringExtensionsKt.formatName(labels.getChatbotAgentDisconnectedMessage(), name), R.string.hs_beacon_chat_bot_agent_disconnected_message,
                StringExtensionsKt.formatName("{{ name }} has disconnected from the chat. It’s possible they lost their internet connection, so I’m looking for someone else to take over. Sorry for the delay!", name));
    }

    public final String getNotificationChannelId() {
        return context.getString(R.string.hs_beacon_notification_channel_id);
    }

    public final String getEmailAddressLabel() {
        return resolveLabel(labels.getEmailLabel(), R.string.hs_beacon_email_address, "Email address");
    }

    public final String getChatMessageFailedError() {
        return context.getString(R.string.hs_beacon_chat_message_failed);
    }

    public final String getAgentRepliedDefaultTitle() {
        return context.getString(R.string.hs_beacon_chat_notification_agent_replied_default_title);
    }

    public final String getAttachmentErrorMessage() {
        return resolveLabel(labels.getAttachmentErrorText(), R.string.hs_beacon_sorry_attachment_failed, "There was a problem uploading your attachment. Please try again in a moment.");
    }

    public final String getChatbotName() {
        return resolveLabel(labels.getChatbotName(), R.string.hs_beacon_chat_bot_name, "Help Bot");
    }

    public final String getConfirmEmailConfirmButtonLabel() {
        return context.getString(R.string.hs_beacon_continue_to);
    }

    public final String getImageDownloadingLabel() {
        return context.getString(R.string.hs_beacon_chat_downloading_image_attachment);
    }

    public final String getChatbotEmailPrompt() {
        return resolveLabel(labels.getChatbotPromptEmail(), R.string.hs_beacon_chat_bot_email_prompt, "Got it. Real quick, what’s your email address? We’ll use it for any follow-up messages.");
    }

    public final String getAttachmentUploadError() {
        return context.getString(R.string.hs_beacon_chat_attachment_upload_error);
    }

    public final String getChatChannelName() {
        // Reads the same resource as getChatNotificationChannel, so both always return the same
        // text.
        return context.getString(R.string.hs_beacon_chat_notification_channel_name);
    }

    public final String getChatConnectedMessage(String name) {
        // The name is filled into the config label and the default, and resolveLabel then chooses
        // among resource, label and default.
        return resolveLabel(StringExtensionsKt.formatName(labels.getChatConnected(), name), R.string.hs_beacon_chat_connected, StringExtensionsKt.formatName("Connected to {{ name }}", name));
    }

    public final String getTapToRetryLabel() {
        return context.getString(R.string.hs_beacon_chat_tap_to_retry);
    }

    public final String getChatbotInactivityPrompt() {
        return resolveLabel(labels.getChatbotInactivityPrompt(), R.string.hs_beacon_chat_bot_inactivity_prompt, "Since the chat has gone idle, I'll end this chat in a few minutes.");
    }

    public final String getChatEndUnassignedDescription() {
        return resolveLabel(labels.getChatEndUnassignedCalloutMessage(), R.string.hs_beacon_chat_end_chat_description_unassigned, "It looks like nobody made it to your chat. We'll send you an email response as soon as possible.");
    }

    public final String getNotificationChannelName() {
        return context.getString(R.string.hs_beacon_notification_channel_name);
    }

    public final String getImageDownloadFailedError() {
        return context.getString(R.string.hs_beacon_chat_downloading_image_attachment_failed);
    }

    public final String getChatDownloadError() {
        return context.getString(R.string.hs_beacon_chat_download_error);
    }

    public final String getChatEndUnassignedHeading() {
        return resolveLabel(labels.getChatEndUnassignedCalloutHeading(), R.string.hs_beacon_chat_end_chat_unassigned_header, "Sorry about that");
    }

    public final String getChatEndWaitingMessage() {
        return resolveLabel(labels.getChatEndWaitingCustomerMessage(), R.string.hs_beacon_chat_end_waiting_message, "Your question has been added to our email queue and we'll get back to you shortly.");
    }

    // The names the screens, the chat and the notifications read these strings under.

    public final Labels getLabels() {
        // Returns the live Labels reference held here, so changes made to it show in later getter
        // results.
        return labels;
    }

    public final String noResultsTitle() {
        // This and the following forwarders add no logic; changing the getter they call changes
        // every alias that points at it.
        return getNothingFoundMessage();
    }

    public final String noResultsMessage() {
        return getSearchEmptyMessage();
    }

    public final String contactPrompt() {
        return getTryBroaderTermText();
    }

    public final String contactAction() {
        return getGetInTouchLabel();
    }

    public final String searchTitle() {
        // searchTitle and suggestionsTitle both resolve to the answers label.
        return getAnswersLabel();
    }

    public final String searchHint() {
        return getSearchLabel();
    }

    public final String loadMoreError() {
        return getErrorLoadingMoreMessage();
    }

    public final String articleResultMessage() {
        return getArticleErrorMessage();
    }

    public final String suggestionsTitle() {
        return getAnswersLabel();
    }

    public final String suggestionsHeader() {
        return getSuggestedForYouLabel();
    }

    public final String getInTouchLabel() {
        // Returns the same value as contactAction.
        return getGetInTouchLabel();
    }

    public final String previousMessagesLabel() {
        return getPreviousMessagesLabel();
    }

    public final String messageHint() {
        return getAddMessageHint();
    }

    public final String replyHeading() {
        return getReplyLabel();
    }

    public final String messageError() {
        return getCustomFieldRequiredMessage();
    }

    public final String attachmentErrorText() {
        // Returns the same message as chatAttachmentIOError.
        return getAttachmentErrorMessage();
    }

    public final String getTitle() {
        return getSendMessageTitle();
    }

    public final String getHeaderTitle() {
        return getHowCanWeHelpLabel();
    }

    public final String getHeaderSubtitle() {
        // Returns the same response-time text as chooserMessageDescription.
        return getResponseTimeLabel();
    }

    public final String getExpandedTitlePrefix() {
        return getMessageConfirmationMessage();
    }

    public final String getExpandedTitleSuffix() {
        return getViewAndUpdateText();
    }

    public final String getAttachmentsNotSupported() {
        // Read directly from resources, with no Labels override.
        return context.getString(R.string.hs_beacon_attachments_not_supported);
    }

    public final String attachmentSelected(String filename) {
        return context.getString(R.string.hs_beacon_attachment_selected, filename);
    }

    public final String configErrorMessage() {
        return getConfigError();
    }

    public final String configErrorTitle() {
        // The title comes straight from resources, while configErrorMessage forwards to
        // getConfigError.
        return context.getString(R.string.hs_beacon_error_config_title);
    }

    public final String getArticleLoadFailedMessage() {
        // Returns the same message as articleResultMessage.
        return getArticleErrorMessage();
    }

    public final String getContinueToLabel() {
        return getConfirmEmailConfirmButtonLabel();
    }

    public final String getLastUpdatedLabel() {
        return getLastMessageLabel();
    }

    public final String receivedLabel() {
        return getReceivedLabel();
    }

    public final String waitingForAnswerLabel() {
        return getWaitingForAnswerLabel();
    }

    public final String youLabel() {
        return getYouLabel();
    }

    public final String justNowLabel() {
        return getJustNowLabel();
    }

    public final String chatAttachmentFileTooLarge() {
        return getAttachmentSizeErrorMessage();
    }

    public final String chatAttachmentInvalidExtension(String ext) {
        // The extension is passed to the resource's format placeholder through
        // getInvalidExtensionError.
        return getInvalidExtensionError(ext);
    }

    public final String chatAttachmentIOError() {
        return getAttachmentErrorMessage();
    }

    public final String chatAttachmentDownloadError() {
        return getChatDownloadError();
    }

    /** The chat composer's message: the email typed is not valid. */
    public final String chatBottomBarMessage() {
        return getEmailValidationMessage();
    }

    public final String attachmentUploadFailed() {
        // Reads the chat upload resource and ignores Labels, unlike attachmentErrorText, which is
        // label-backed.
        return getAttachmentUploadError();
    }

    public final String chooserChatTitle() {
        return getChatButtonLabel();
    }

    public final String chooserChatDescription() {
        return getChatButtonDescription();
    }

    public final String chooserMessageTitle() {
        return getMessageButtonLabel();
    }

    public final String chooserMessageDescription() {
        return getResponseTimeLabel();
    }

    public final String getChatChannelId() {
        // Uses a different resource from getNotificationChannelId, so the chat and general
        // notification channels can have separate ids.
        return context.getString(R.string.hs_beacon_chat_notification_channel_id);
    }

    public final void setLabels(Labels labels) {
        // A null here would make every label-backed getter throw NullPointerException on its next
        // call, because they dereference labels without a check.
        this.labels = labels;
    }
}
