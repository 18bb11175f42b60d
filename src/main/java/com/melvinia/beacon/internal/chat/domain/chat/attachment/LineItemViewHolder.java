/*
 * Shows a line-item chat event as one text row. The text view is found through a lazily built
 * id-to-view cache over the item view, so later binds on a recycled holder skip searching the view
 * hierarchy.
 */
package com.melvinia.beacon.internal.chat.domain.chat.attachment;

import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import com.melvinia.beacon.internal.chat.model.ChatEventUi;
import com.melvinia.beacon.ui.R;

import java.util.HashMap;


public final class LineItemViewHolder extends BaseChatViewHolder<ChatEventUi> {
    /**
     * Maps Integer view ids to Views; it stays null until the first lookup.
     */
    private HashMap viewCache;
    private final View containerView;

    public LineItemViewHolder(View view) {
        super(view);
        this.containerView = view;
    }

    // Looks up a child view by id, caching the result for later lookups.
    public View findCachedViewById(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(Integer.valueOf(id));
        // A null result counts as a miss even when null was stored for an id that isn't in the
        // layout, so such an id is searched for again on every call.
        if (view == null) {
            View container = getContainerView();
            if (container == null) {
                return null;
            }
            view = container.findViewById(id);
            this.viewCache.put(Integer.valueOf(id), view);
        }
        return view;
    }

    public void bind(ChatEventUi chatEventUi) {
        // The layout must contain chatItemLineItemText as an AppCompatTextView; otherwise the cast
        // or the setText call throws.
        AppCompatTextView appCompatTextView = (AppCompatTextView) findCachedViewById(R.id.chatItemLineItemText);
        appCompatTextView.setText(chatEventUi.getBody());
    }

    public View getContainerView() {
        return this.containerView;
    }
}
