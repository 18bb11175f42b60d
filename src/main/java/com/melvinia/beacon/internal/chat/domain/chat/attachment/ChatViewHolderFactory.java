/*
 * Turns chat items into RecyclerView view types and turns those view types back into view holders.
 * The view type is itself a layout resource id. getViewType picks the id from the event type. For
 * messages, attachments and unfurled media it also checks whether the author is the customer, and
 * attachments further split into image and generic. createViewHolder inflates the layout for a
 * given id and builds the matching holder, handing it only the callbacks it takes. Every id that
 * getViewType returns has a branch in createViewHolder, and the two methods must stay in step, or
 * the adapter hits IllegalArgumentException.
 */
package com.melvinia.beacon.internal.chat.domain.chat.attachment;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.melvinia.beacon.internal.chat.model.AuthorUi;
import com.melvinia.beacon.internal.chat.model.ChatEventType;
import com.melvinia.beacon.internal.chat.model.ChatItemUi;
import com.melvinia.beacon.internal.chat.model.ChatMediaUi;
import com.melvinia.beacon.ui.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class ChatViewHolderFactory {
    /**
     * Customer-authored unfurled media gets the customer layout; any other author gets the agent
     * layout.
     */
    private final int getUnfurledMediaLayout(AuthorUi authorUi) {
        return authorUi.isCustomer() ? R.layout.hs_beacon_chat_item_customer_unfurled_media : R.layout.hs_beacon_chat_item_agent_unfurled_media;
    }

    /**
     * Author and image flag together choose one of four layouts; for example, an agent's non-image
     * file gives the agent generic attachment layout.
     */
    private final int getAttachmentLayout(ChatMediaUi chatMediaUi) {
        boolean isCustomer = chatMediaUi.getAuthor().isCustomer();
        boolean isImage = chatMediaUi.isImage();
        return isCustomer ? isImage ? R.layout.hs_beacon_chat_item_customer_attachment_image : R.layout.hs_beacon_chat_item_customer_attachment_generic : isImage ? R.layout.hs_beacon_chat_item_agent_attachment_image : R.layout.hs_beacon_chat_item_agent_attachment_generic;
    }

    /**
     * The returned layout id doubles as the view type that the RecyclerView later passes to
     * createViewHolder.
     */
    public final int getViewType(ChatItemUi chatItemUi) {
        ChatEventType type = chatItemUi.getType();
        switch (type) {
            case message:
                return chatItemUi.getAuthor().isCustomer() ? R.layout.hs_beacon_chat_item_customer_message : R.layout.hs_beacon_chat_item_agent_message;
            // The author is not consulted here, so a typing indicator always uses the agent
            // message layout and so gets a ChatEventViewHolder.
            case isTypingMessage:
                return R.layout.hs_beacon_chat_item_agent_message;
            case lineItem:
                return R.layout.hs_beacon_chat_item_line;
            case attachment:
                // The cast assumes every attachment-typed item is a ChatMediaUi; any other
                // subclass would throw ClassCastException.
                return getAttachmentLayout((ChatMediaUi) chatItemUi);
            case unfurledMedia:
                return getUnfurledMediaLayout(chatItemUi.getAuthor());
            default:
                // Reached for any event type without a case above, so a new ChatEventType value
                // needs a case here and a branch in createViewHolder.
                throw new IllegalArgumentException("Cannot find a view type of this event: " + chatItemUi.getType());
        }
    }

    /**
     * The parent is passed so that layout params from the item XML apply, but attachToRoot is
     * false because the RecyclerView attaches item views itself.
     */
    private final View inflateItem(int layoutRes, ViewGroup viewGroup) {
        return LayoutInflater.from(viewGroup.getContext()).inflate(layoutRes, viewGroup, false);
    }

    /**
     * Each branch passes only the callbacks its holder uses; for example, the agent image holder
     * gets just attachmentFinishedLoading, while customer generic attachments get the open,
     * open-error and upload-failure callbacks.
     */
    public final RecyclerView.ViewHolder createViewHolder(ViewGroup viewGroup, int viewType, Function1<? super ChatItemUi, Unit> messageFailToDeliverCallback, Function1<? super Integer, Unit> attachmentFinishedLoading, Function1<? super Uri, Unit> openAttachment, Function0<Unit> onErrorOpeningAttachment, Function1<? super ChatMediaUi, Unit> attachmentUploadFailsListener) {
        // Agent messages and the typing indicator share this layout, so ChatEventViewHolder serves
        // both.
        if (viewType == R.layout.hs_beacon_chat_item_agent_message) {
            return new ChatEventViewHolder(inflateItem(viewType, viewGroup));
        } else if (viewType == R.layout.hs_beacon_chat_item_customer_message) {
            return new CustomerMessageViewHolder(inflateItem(viewType, viewGroup), messageFailToDeliverCallback);
        } else if (viewType == R.layout.hs_beacon_chat_item_line) {
            return new LineItemViewHolder(inflateItem(viewType, viewGroup));
        } else if (viewType == R.layout.hs_beacon_chat_item_agent_attachment_image) {
            return new ChatMediaViewHolder(inflateItem(viewType, viewGroup), attachmentFinishedLoading);
        } else if (viewType == R.layout.hs_beacon_chat_item_agent_attachment_generic) {
            return new AgentAttachmentViewHolder(inflateItem(viewType, viewGroup), openAttachment, onErrorOpeningAttachment);
        } else if (viewType == R.layout.hs_beacon_chat_item_agent_unfurled_media) {
            return new ChatUnfurledMediaViewHolder(inflateItem(viewType, viewGroup));
        } else if (viewType == R.layout.hs_beacon_chat_item_customer_attachment_image) {
            return new CustomerImageViewHolder(inflateItem(viewType, viewGroup), attachmentUploadFailsListener);
        } else if (viewType == R.layout.hs_beacon_chat_item_customer_attachment_generic) {
            return new CustomerAttachmentViewHolder(inflateItem(viewType, viewGroup), openAttachment, onErrorOpeningAttachment, attachmentUploadFailsListener);
        } else if (viewType == R.layout.hs_beacon_chat_item_customer_unfurled_media) {
            return new UnfurledMediaViewHolder(inflateItem(viewType, viewGroup));
        } else {
            // Only ids that did not come from getViewType can reach this line.
            throw new IllegalArgumentException("Unsupported View type");
        }
    }
}
