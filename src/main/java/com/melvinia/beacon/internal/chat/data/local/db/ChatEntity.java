/*
 * Defines the Room row for the Chat table: one chat with its customer and optional agent, three
 * message counters, three timestamps and two channel names, keyed by id. ChatDaoImpl reads the
 * getters when binding insert and update statements, and calls the eleven-argument constructor
 * when mapping a cursor row. A second constructor fills defaulted arguments selected by a bitmask.
 * equals and hashCode cover all eleven fields.
 */
package com.melvinia.beacon.internal.chat.data.local.db;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.Index;
import androidx.room.PrimaryKey;

import com.melvinia.beacon.internal.chat.extensions.ChatDateExtensionsKt;

import org.threeten.bp.OffsetDateTime;

/**
 * agent_id and customer_id are declared as foreign keys to UserDB's id column. Each has an index,
 * so lookups and key checks by these columns need not scan the table.
 */
@Entity(
    tableName = "Chat",
    indices = { @Index(value = "customer_id"), @Index(value = "agent_id") },
    foreignKeys = {
      @ForeignKey(entity = UserDB.class, parentColumns = "id", childColumns = "agent_id"),
      @ForeignKey(entity = UserDB.class, parentColumns = "id", childColumns = "customer_id")
    }
)
public final class ChatEntity {
	@PrimaryKey
	@ColumnInfo(name = "id")
	@NonNull
	private final String chatId;
	@ColumnInfo(name = "customer_id")
	private final long customerId;
	@Nullable
	@ColumnInfo(name = "agent_id")
	private final Long agentId;
	// These three fields carry no @ColumnInfo, so their column names are the field names. That is
	// why ChatDaoImpl's SQL uses attachmentCount, messagesCount and unreadMessages unchanged.
	private final int attachmentCount;
	private final int messagesCount;
	private final int unreadMessages;
	@NonNull
	@ColumnInfo(name = "created_at")
	private final OffsetDateTime createdAt;
	// updatedAt and endedAt are the only non-final fields and may be null, while createdAt is
	// required.
	@Nullable
	@ColumnInfo(name = "updated_at")
	private OffsetDateTime updatedAt;
	@Nullable
	@ColumnInfo(name = "ended_at")
	private OffsetDateTime endedAt;
	// Both channel names also lack @ColumnInfo, so they are stored under their field names. Both
	// are required.
	@NonNull
	private final String pusherPresence;
	@NonNull
	private final String pusherPrivate;

	// A chat counts as ended only when endedAt is set and differs from OffsetDateTime.MIN. Both a null endedAt
	// and the value OffsetDateTime.MIN mean "not ended".
	public final boolean hasEnded() {
		OffsetDateTime ended = endedAt;
		return ended != null && !kotlin.jvm.internal.Intrinsics.areEqual(ended, OffsetDateTime.MIN);
	}

	public final int getMessagesCount() {
		return messagesCount;
	}

	@Nullable
	public final org.threeten.bp.OffsetDateTime getEndedAt() {
		return endedAt;
	}

	@Nullable
	public final org.threeten.bp.OffsetDateTime getUpdatedAt() {
		return updatedAt;
	}

	public final int getUnreadMessages() {
		return unreadMessages;
	}

	public ChatEntity(@NonNull String chatId, long customerId, @Nullable Long agentId, int attachmentCount, int messagesCount, int unreadMessages, @NonNull OffsetDateTime createdAt, @Nullable OffsetDateTime updatedAt, @Nullable OffsetDateTime endedAt, @NonNull String pusherPresence, @NonNull String pusherPrivate) {
		// The null checks run before any assignment, so a null id, createdAt, pusherPresence or
		// pusherPrivate throws before any field is set.
		kotlin.jvm.internal.Intrinsics.checkNotNullParameter(chatId, "id");
		kotlin.jvm.internal.Intrinsics.checkNotNullParameter(createdAt, "createdAt");
		kotlin.jvm.internal.Intrinsics.checkNotNullParameter(pusherPresence, "pusherPresence");
		kotlin.jvm.internal.Intrinsics.checkNotNullParameter(pusherPrivate, "pusherPrivate");
		this.chatId = chatId;
		this.customerId = customerId;
		this.agentId = agentId;
		this.attachmentCount = attachmentCount;
		this.messagesCount = messagesCount;
		this.unreadMessages = unreadMessages;
		this.createdAt = createdAt;
		this.updatedAt = updatedAt;
		this.endedAt = endedAt;
		this.pusherPresence = pusherPresence;
		this.pusherPrivate = pusherPrivate;
	}

	@NonNull
	public final String getChatId() {
		return chatId;
	}

	public final long getCustomerId() {
		return customerId;
	}

	@Nullable
	public final Long getAgentId() {
		return agentId;
	}

	public final int getAttachmentCount() {
		return attachmentCount;
	}

	@NonNull
	public final org.threeten.bp.OffsetDateTime getCreatedAt() {
		return createdAt;
	}

	@NonNull
	public final String getPusherPresence() {
		return pusherPresence;
	}

	@NonNull
	public final String getPusherPrivate() {
		return pusherPrivate;
	}


	@NonNull
	@Override
	public String toString() {
		// Prints every field in constructor order under the label ChatEnvelopeDB.
		return "ChatEnvelopeDB(id=" + chatId + ", customerId=" + customerId + ", agentId=" + agentId + ", attachmentCount=" + attachmentCount + ", messagesCount=" + messagesCount + ", unreadMessages=" + unreadMessages + ", createdAt=" + createdAt + ", updatedAt=" + updatedAt + ", endedAt=" + endedAt + ", pusherPresence=" + pusherPresence + ", pusherPrivate=" + pusherPrivate + ")";
	}

	// Default-arguments constructor: each bit set in mask replaces the matching argument with its default.
	public ChatEntity(String chatId, long customerId, Long agentId, int attachmentCount, int messagesCount, int unreadMessages, OffsetDateTime createdAt, OffsetDateTime updatedAt, OffsetDateTime endedAt, String pusherPresence, String pusherPrivate, int mask, kotlin.jvm.internal.DefaultConstructorMarker marker) {
		// Bits 8, 16 and 32 zero attachmentCount, messagesCount and unreadMessages. Bit 64 sets
		// createdAt and bit 128 sets updatedAt to nowUTC(). Other bits have no effect, so id,
		// customer, agent, endedAt and both channel names are always used as passed. For example,
		// mask 72 (8 + 64) gives attachmentCount 0 and createdAt from nowUTC(), and keeps every
		// other argument.
		this(chatId, customerId, agentId, (mask & 8) != 0 ? 0 : attachmentCount, (mask & 16) != 0 ? 0 : messagesCount, (mask & 32) != 0 ? 0 : unreadMessages, (mask & 64) != 0 ? ChatDateExtensionsKt.nowUTC() : createdAt, (mask & 128) != 0 ? ChatDateExtensionsKt.nowUTC() : updatedAt, endedAt, pusherPresence, pusherPrivate);
	}

	@Override
	public int hashCode() {
		int pusherPrivateHash = 0;
		String id = this.chatId;
		int idHash = (id != null ? id.hashCode() : 0) * 31;
		long customer = this.customerId;
		// Folds the long into an int by XORing its high and low halves. For example, customerId
		// 4294967297 (2^32 + 1) gives (2^32 + 1) ^ 1 = 2^32, which casts to 0.
		int customerHash = (int) (customer ^ (customer >>> 32));
		Long agent = this.agentId;
		int agentHash = agent != null ? agent.hashCode() : 0;
		// Each field is added, then the running total is multiplied by 31 before the next field,
		// in the same order equals compares them. Equal objects therefore hash alike, and int
		// overflow simply wraps.
		int countsHash = (((((((((idHash + customerHash) * 31) + agentHash) * 31) + this.attachmentCount) * 31) + this.messagesCount) * 31) + this.unreadMessages) * 31;
		OffsetDateTime created = this.createdAt;
		int createdHash = (countsHash + (created != null ? created.hashCode() : 0)) * 31;
		OffsetDateTime updated = this.updatedAt;
		int updatedHash = (createdHash + (updated != null ? updated.hashCode() : 0)) * 31;
		OffsetDateTime ended = this.endedAt;
		int endedHash = (updatedHash + (ended != null ? ended.hashCode() : 0)) * 31;
		String presence = this.pusherPresence;
		int presenceHash = (endedHash + (presence != null ? presence.hashCode() : 0)) * 31;
		String privateChannel = this.pusherPrivate;
		if (privateChannel != null) {
			pusherPrivateHash = privateChannel.hashCode();
		}
		return presenceHash + pusherPrivateHash;
	}

	@Override
	public boolean equals(@Nullable Object obj) {
		// The same reference returns true at once. Otherwise obj must be a ChatEntity whose eleven
		// fields all match, and areEqual treats two nulls as equal.
		if (this != obj) {
			if (obj instanceof ChatEntity) {
				ChatEntity chatEnvelopeDB = (ChatEntity) obj;
				if (kotlin.jvm.internal.Intrinsics.areEqual((Object) this.chatId, (Object) chatEnvelopeDB.chatId) && this.customerId == chatEnvelopeDB.customerId && kotlin.jvm.internal.Intrinsics.areEqual(this.agentId, chatEnvelopeDB.agentId) && this.attachmentCount == chatEnvelopeDB.attachmentCount && this.messagesCount == chatEnvelopeDB.messagesCount && this.unreadMessages == chatEnvelopeDB.unreadMessages && kotlin.jvm.internal.Intrinsics.areEqual(this.createdAt, chatEnvelopeDB.createdAt) && kotlin.jvm.internal.Intrinsics.areEqual(this.updatedAt, chatEnvelopeDB.updatedAt) && kotlin.jvm.internal.Intrinsics.areEqual(this.endedAt, chatEnvelopeDB.endedAt) && kotlin.jvm.internal.Intrinsics.areEqual((Object) this.pusherPresence, (Object) chatEnvelopeDB.pusherPresence) && kotlin.jvm.internal.Intrinsics.areEqual((Object) this.pusherPrivate, (Object) chatEnvelopeDB.pusherPrivate)) {
					return true;
				}
			}
			return false;
		}
		return true;
	}
}
