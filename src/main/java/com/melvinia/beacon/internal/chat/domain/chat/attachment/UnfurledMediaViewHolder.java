/*
 * Shows an unfurled link preview's title and description and lets the base class adjust the root
 * container. The factory builds this holder for customer-authored unfurled media. The three views
 * are looked up once in the constructor and reused on every bind of a recycled holder.
 */
package com.melvinia.beacon.internal.chat.domain.chat.attachment;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvinia.beacon.internal.chat.model.ChatUnfurledMediaUi;
import com.melvinia.beacon.ui.R;

public final class UnfurledMediaViewHolder extends BaseChatViewHolder<ChatUnfurledMediaUi> {
    private final TextView descriptionView;
    private final ViewGroup rootContainer;
    private final TextView titleView;

    /**
     * All three ids must exist in the inflated layout; a missing one leaves a null field, and the
     * next bind then fails.
     */
    public UnfurledMediaViewHolder(View view) {
        super(view);
        this.titleView = view.findViewById(R.id.chatItemUnfurledTitle);
        this.descriptionView = view.findViewById(R.id.chatItemUnfurledDescription);
        this.rootContainer = view.findViewById(R.id.chatItemRootContainer);
    }

    /**
     * Spacing or styling depends on whether the previous message came from the same author. The
     * last two optional arguments are left out (null).
     */
    public void bind(ChatUnfurledMediaUi chatUnfurledMediaUi) {
        this.titleView.setText(chatUnfurledMediaUi.getTitle());
        this.descriptionView.setText(chatUnfurledMediaUi.getDescription());
        setupViewDependingOnPreviousMessage(this.rootContainer, chatUnfurledMediaUi.isPreviousMessageFromSameAuthor(), null, null);
    }
}
