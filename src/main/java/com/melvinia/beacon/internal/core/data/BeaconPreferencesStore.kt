/*
 * Persists Beacon's user identity, configuration, forms and flags in a private SharedPreferences
 * file. Plain values are stored directly, and objects are stored as Moshi JSON strings under fixed
 * keys. Each JSON getter treats an empty stored string as absent and returns a default instead of
 * parsing. Construction guarantees an install id, and reset blanks identity, attributes, push and
 * form state before minting a new one. Contact form, auth type, chat and docs settings are read
 * through getMergedConfig, which layers the stored overrides onto the stored config.
 */
package com.melvinia.beacon.internal.core.data

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.core.extensions.getStringOrEmpty
import com.melvinia.beacon.internal.core.model.BeaconAuthType
import com.melvinia.beacon.internal.core.model.BeaconConfig
import com.melvinia.beacon.internal.core.model.BeaconContactForm
import com.melvinia.beacon.internal.core.model.BeaconScreenSelector
import com.melvinia.beacon.internal.core.model.ChatConfig
import com.melvinia.beacon.internal.core.model.invalidBeacon
import com.melvinia.beacon.model.BeaconConfigOverrides
import com.melvinia.beacon.model.BeaconUser
import com.melvinia.beacon.model.PreFilledForm
import com.melvinia.beacon.model.SuggestedArticle
import com.melvinia.beacon.model.emptyBeaconConfigOverrides
import com.melvinia.beacon.model.emptyPreFilledForm
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.util.HashMap
import java.util.UUID

/**
 * The cleaner is applied only when session attributes are written; user attributes are stored as
 * given.
 */
internal class BeaconPreferencesStore(
    context: Context,
    private val sessionAttributeMapCleaner: SessionAttributeMapCleaner = SessionAttributeMapCleaner()
) : BeaconDatastore {

    /**
     * Preference keys, all sharing one prefix, so renaming a key leaves values saved under the old
     * name unreachable. chatIdKey is looked up in chatPreferences and every other key in
     * sharedPreferences; userAgentPrefix is a returned value, not a key.
     */
    companion object {
        private const val beaconId = "com.melvinia.beacon.BEACON_ID"
        private const val logsEnabled = "com.melvinia.beacon.LOGS_ENABLED"
        private const val email = "com.melvinia.beacon.EMAIL"
        private const val name = "com.melvinia.beacon.NAME"
        private const val isVisitor = "com.melvinia.beacon.IS_VISITOR"
        private const val showPrefilledCustomFields = "com.melvinia.beacon.SHOW_PREFILLED_CUSTOM_FIELDS"
        private const val signature = "com.melvinia.beacon.SIGNATURE"
        private const val installId = "com.melvinia.beacon.INSTALL_ID"
        private const val userAttributes = "com.melvinia.beacon.USER_ATTRIBUTES"
        private const val sessionAttributes = "com.melvinia.beacon.SESSION_ATTRIBUTES"
        private const val shouldIdentifyCustomer = "com.melvinia.beacon.SHOULD_IDENTIFY_CUSTOMER"
        private const val appId = "com.melvinia.beacon.APP_ID"
        private const val pushToken = "com.melvinia.beacon.PUSH_TOKEN"
        private const val pushTokenRegistered = "com.melvinia.beacon.PUSH_TOKEN_REGISTERED"
        private const val prefillForm = "com.melvinia.beacon.PREFILL_FORM"
        private const val configOverrides = "com.melvinia.beacon.CONFIG_OVERRIDES"
        private const val config = "com.melvinia.beacon.CONFIG"
        private const val beaconScreenSelector = "com.melvinia.beacon.BEACON_SCREEN_SELECTOR"
        private const val articleSuggestionWithLinkSupportOverrides =
            "com.melvinia.beacon.ARTICLE_SUGGESTION_WITH_LINK_SUPPORT_OVERRIDES"
        private const val savedContactFormDraft = "com.melvinia.beacon.SAVED_CONTACT_FORM_DRAFT"
        private const val customerNotCreatedKey = "com.melvinia.beacon.CUSTOMER_NOT_CREATED"
        private const val userAgentPrefix = "Beacon-Android-SDK"
        private const val chatIdKey = "com.melvinia.beacon.CHAT_ID"
    }

    private val sharedPreferences: SharedPreferences = context.getSharedPreferences(
        "com.melvinia.beacon.prefs",
        Context.MODE_PRIVATE,
    )

    /**
     * Only getChatId reads this second file, and nothing in this class writes to it.
     */
    private val chatPreferences: SharedPreferences = context.getSharedPreferences(
        "com.melvinia.beacon.chat_prefs",
        Context.MODE_PRIVATE,
    )

    /**
     * Moshi tries adapters in the order they were added, so SuggestedArticle goes through
     * SuggestedArticleAdapter before the reflective Kotlin factory can claim it.
     */
    private val moshi = Moshi.Builder()
        .add(SuggestedArticleAdapter())
        .add(KotlinJsonAdapterFactory())
        .build()

    /**
     * Property initializers and init blocks run in declaration order, so this must stay below
     * sharedPreferences; moved above it, ensureInstallId would read a property that is not yet
     * initialized.
     */
    init {
        ensureInstallId()
    }

    override fun getAppId(): String = sharedPreferences.getStringOrEmpty(Companion.appId)

    override fun getSignature(): String = sharedPreferences.getStringOrEmpty(Companion.signature)

    /**
     * Each element is decoded through SuggestedArticleAdapter. An id-only entry and a title/url
     * entry can therefore sit in the same stored list.
     */
    override fun getSuggestedArticles(): List<SuggestedArticle> {
        val json = sharedPreferences.getStringOrEmpty(articleSuggestionWithLinkSupportOverrides)
        return if (json.isEmpty()) {
            emptyList()
        } else {
            val type = Types.newParameterizedType(
                List::class.java,
                SuggestedArticle::class.java,
            )
            moshi.adapter<List<SuggestedArticle>?>(type).fromJson(json)!!
        }
    }

    /**
     * With nothing stored, this returns emptyBeaconConfigOverrides(), so getMergedConfig can
     * always apply an overrides object.
     */
    fun getConfigOverrides(): BeaconConfigOverrides {
        val json = sharedPreferences.getStringOrEmpty(configOverrides)
        return if (json.isEmpty()) {
            emptyBeaconConfigOverrides()
        } else {
            moshi.adapter(BeaconConfigOverrides::class.java).fromJson(json)!!
        }
    }

    /**
     * Before the first setConfig, callers receive invalidBeacon() rather than null.
     */
    override fun getConfig(): BeaconConfig {
        val json = sharedPreferences.getStringOrEmpty(Companion.config)
        return if (json.isEmpty()) {
            invalidBeacon()
        } else {
            moshi.adapter(BeaconConfig::class.java).fromJson(json)!!
        }
    }

    /**
     * This runs from init and from reset. Because it writes only when the stored id is empty, the
     * same random UUID survives new instances until reset clears it.
     */
    fun ensureInstallId() {
        if (getInstallId().isEmpty()) {
            setInstallId(UUID.randomUUID().toString())
        }
    }

    override fun getName(): String = sharedPreferences.getStringOrEmpty(Companion.name)

    /**
     * commit writes to disk synchronously, unlike the apply used everywhere else, and its boolean
     * success result is discarded. The lint suppression silences the warning about calling commit.
     */
    @SuppressLint("ApplySharedPref")
    override fun setConfig(value: BeaconConfig) {
        val json = moshi.adapter(BeaconConfig::class.java).toJson(value)
        sharedPreferences
            .edit()
            .putString(Companion.config, json)
            .commit()
    }

    override fun setBeaconScreenSelector(value: BeaconScreenSelector) {
        val json = moshi.adapter(BeaconScreenSelector::class.java).toJson(value)
        sharedPreferences
            .edit()
            .putString(Companion.beaconScreenSelector, json)
            .apply()
    }

    override fun setSavedContactFormDraft(value: PreFilledForm) {
        val json = moshi.adapter(PreFilledForm::class.java).toJson(value)
        sharedPreferences
            .edit()
            .putString(Companion.savedContactFormDraft, json)
            .apply()
    }

    override fun setName(value: String) {
        sharedPreferences
            .edit()
            .putString(Companion.name, value)
            .apply()
    }

    /**
     * The visitor flag is cleared first, and then name and email are stored, each with its own
     * apply.
     */
    override fun identify(email: String, name: String) {
        setVisitor(false)
        setName(name)
        setEmail(email)
    }

    /**
     * The whole map is stored as one JSON object, so, for example, {"plan" to "pro"} becomes
     * {"plan":"pro"} and replaces any earlier map entirely.
     */
    override fun setUserAttributes(value: Map<String, String>) {
        val type = Types.newParameterizedType(
            Map::class.java,
            String::class.java,
            String::class.java,
        )
        val userAttributesJsonStr =
            moshi.adapter<Map<String, String>?>(type).toJson(value)
        sharedPreferences
            .edit()
            .putString(Companion.userAttributes, userAttributesJsonStr)
            .apply()
    }

    override fun setPushTokenRegistered(value: Boolean) {
        sharedPreferences
            .edit()
            .putBoolean(pushTokenRegistered, value)
            .apply()
    }

    override fun setPrefillForm(value: PreFilledForm) {
        val json = moshi.adapter(PreFilledForm::class.java).toJson(value)
        sharedPreferences
            .edit()
            .putString(Companion.prefillForm, json)
            .apply()
    }

    override fun setBeaconId(value: String) {
        sharedPreferences
            .edit()
            .putString(Companion.beaconId, value)
            .apply()
    }

    /**
     * Invalid entries are dropped before serialising. For example, {"" to "x", "tier" to "gold"}
     * is stored as {"tier":"gold"}, because a blank key fails the cleaner.
     */
    fun setSessionAttributes(value: Map<String, String>) {
        val cleaned = sessionAttributeMapCleaner.clean(value)
        val type = Types.newParameterizedType(
            Map::class.java,
            String::class.java,
            String::class.java,
        )

        val sessionAttributesJsonStr =
            moshi.adapter<Map<String, String>?>(type).toJson(cleaned)

        sharedPreferences
            .edit()
            .putString(Companion.sessionAttributes, sessionAttributesJsonStr)
            .apply()
    }

    override fun setShouldIdentifyCustomer(value: Boolean) {
        sharedPreferences
            .edit()
            .putBoolean(shouldIdentifyCustomer, value)
            .apply()
    }

    /**
     * Returns false when the flag has never been written.
     */
    override fun isPushTokenRegistered(): Boolean = sharedPreferences.getBoolean(pushTokenRegistered, false)

    override fun getBeaconScreenSelector(): BeaconScreenSelector {
        val json = sharedPreferences.getStringOrEmpty(Companion.beaconScreenSelector)
        return if (json.isEmpty()) {
            BeaconScreenSelector.default()
        } else {
            moshi.adapter(BeaconScreenSelector::class.java).fromJson(json)!!
        }
    }

    override fun setEmail(value: String) {
        sharedPreferences
            .edit()
            .putString(Companion.email, value)
            .apply()
    }

    override fun setLogsEnabled(value: Boolean) {
        sharedPreferences
            .edit()
            .putBoolean(logsEnabled, value)
            .apply()
    }

    /**
     * Reads through the merged config, so any stored override of the contact form wins over the
     * base config.
     */
    override fun getContactForm(): BeaconContactForm = getMergedConfig().messaging.contactForm

    override fun setSignature(value: String) {
        sharedPreferences
            .edit()
            .putString(Companion.signature, value)
            .apply()
    }

    fun setVisitor(value: Boolean) {
        sharedPreferences
            .edit()
            .putBoolean(Companion.isVisitor, value)
            .apply()
    }

    override fun setPushToken(value: String) {
        sharedPreferences
            .edit()
            .putString(Companion.pushToken, value)
            .apply()
    }

    /**
     * Defaults to true, so a fresh install counts as a visitor until identify stores false.
     */
    override fun isVisitor(): Boolean = sharedPreferences.getBoolean(Companion.isVisitor, true)

    /**
     * The config, app id, beacon id, logs flag and customer-not-created flag are left untouched
     * here.
     */
    override fun reset() {
        setEmail("")
        setSignature("")
        setName("")
        setUserAttributes(HashMap())
        clearSessionAttributes()
        setPushToken("")
        setPushTokenRegistered(false)
        setPrefillForm(emptyPreFilledForm())
        setSavedContactFormDraft(emptyPreFilledForm())
        setVisitor(true)
        // apply updates the in-memory map at once, so ensureInstallId sees the empty id just
        // written and stores a new UUID.
        setInstallId("")
        ensureInstallId()
    }

    fun setAppId(value: String) {
        sharedPreferences
            .edit()
            .putString(Companion.appId, value)
            .apply()
    }

    override fun clearSavedContactFormDraft() {
        setSavedContactFormDraft(emptyPreFilledForm())
    }

    fun setInstallId(value: String) {
        sharedPreferences
            .edit()
            .putString(Companion.installId, value)
            .apply()
    }

    /**
     * Reads the base config, not the merged one, so overrides do not change the company name.
     */
    override fun getCompanyName(): String? = getConfig().companyName

    override fun getInstallId(): String = sharedPreferences.getStringOrEmpty(Companion.installId)

    override fun getPrefillForm(): PreFilledForm {
        val json = sharedPreferences.getStringOrEmpty(Companion.prefillForm)
        return if (json.isEmpty()) {
            emptyPreFilledForm()
        } else {
            moshi.adapter(PreFilledForm::class.java).fromJson(json)!!
        }
    }

    override fun getBeaconId(): String = sharedPreferences.getStringOrEmpty(Companion.beaconId)

    /**
     * The user is assembled from four separate preference reads on every call.
     */
    override fun getBeaconUser(): BeaconUser = BeaconUser(
        name = getName(),
        email = getEmail(),
        signature = getSignature(),
        attributes = getUserAttributes()
    )

    override fun clearPrefillForm() {
        setPrefillForm(emptyPreFilledForm())
    }

    /**
     * Writes an empty map, serialised as {}, rather than removing the key, so getSessionAttributes
     * parses it back to an empty map.
     */
    override fun clearSessionAttributes() {
        setSessionAttributes(HashMap())
    }

    /**
     * Both the config and the overrides are deserialised from JSON on every call; nothing is
     * cached.
     */
    override fun getMergedConfig(): BeaconConfig {
        return getConfig().withOverrides(getConfigOverrides())
    }

    override fun isDocsEnabled() = getMergedConfig().docsEnabled

    /**
     * Returns an empty mutable map when nothing is stored, and otherwise the parsed stored object.
     */
    override fun getUserAttributes(): Map<String, String> {
        val json = sharedPreferences.getStringOrEmpty(Companion.userAttributes)
        return if (json.isEmpty()) {
            mutableMapOf()
        } else {
            val type = Types.newParameterizedType(
                Map::class.java,
                String::class.java,
                String::class.java,
            )
            moshi.adapter<Map<String, String>?>(type).fromJson(json)!!
        }
    }

    override fun getAuthType(): BeaconAuthType = getMergedConfig().messaging.authType

    /**
     * Defaults to true when the flag is absent.
     */
    override fun isShowPrefilledCustomFields(): Boolean = sharedPreferences.getBoolean(showPrefilledCustomFields, true)

    override fun getPushToken(): String = sharedPreferences.getStringOrEmpty(Companion.pushToken)

    override fun getEmail(): String = sharedPreferences.getStringOrEmpty(Companion.email)

    override fun getSavedContactFormDraft(): PreFilledForm {
        val json = sharedPreferences.getStringOrEmpty(Companion.savedContactFormDraft)
        return if (json.isEmpty()) {
            emptyPreFilledForm()
        } else {
            moshi.adapter(PreFilledForm::class.java).fromJson(json)!!
        }
    }

    override fun getSessionAttributes(): Map<String, String> {
        val json = sharedPreferences.getStringOrEmpty(Companion.sessionAttributes)
        return if (json.isEmpty()) {
            mutableMapOf()
        } else {
            val type = Types.newParameterizedType(
                Map::class.java,
                String::class.java,
                String::class.java,
            )
            moshi.adapter<Map<String, String>?>(type).fromJson(json)!!
        }
    }

    override fun getChat(): ChatConfig = getMergedConfig().messaging.chat

    /**
     * True only when the stored email is non-empty, so reset, which writes "", makes it false.
     */
    override fun hasEmail(): Boolean {
        return getEmail().isNotEmpty()
    }

    /**
     * Defaults to false when never set.
     */
    override fun getCustomerNotCreated(): Boolean = sharedPreferences.getBoolean(customerNotCreatedKey, false)

    override fun setCustomerNotCreated(value: Boolean) {
        sharedPreferences
            .edit()
            .putBoolean(customerNotCreatedKey, value)
            .apply()
    }

    /**
     * Returns a fixed constant; it does not read anything from preferences.
     */
    override fun userAgentPrefix(): String = userAgentPrefix

    /**
     * The chat's own store keeps the id of the open chat; it is read from there, not copied.
     */
    override fun getChatId(): String? = chatPreferences.getString(chatIdKey, null)?.takeIf { it.isNotEmpty() }

    /**
     * Logging stays off until setLogsEnabled(true) is called.
     */
    override fun isLogsEnabled(): Boolean {
        return sharedPreferences.getBoolean(logsEnabled, false)
    }
}
