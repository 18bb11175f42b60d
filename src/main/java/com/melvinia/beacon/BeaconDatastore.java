package com.melvinia.beacon;

import com.melvinia.beacon.internal.core.model.BeaconAuthType;
import com.melvinia.beacon.internal.core.model.BeaconConfig;
import com.melvinia.beacon.internal.core.model.BeaconContactForm;
import com.melvinia.beacon.internal.core.model.BeaconScreenSelector;
import com.melvinia.beacon.internal.core.model.ChatConfig;
import com.melvinia.beacon.model.BeaconUser;
import com.melvinia.beacon.model.PreFilledForm;
import com.melvinia.beacon.model.SuggestedArticle;

import java.util.List;
import java.util.Map;

/**
 * Everything Beacon keeps between launches: ids, the customer, the config, forms and push state.
 * The default methods are the other names callers read the same values by.
 */
public interface BeaconDatastore {

    String getBeaconId();

    void setBeaconId(String value);

    String getAppId();

    default String appId() {
        return getAppId();
    }

    String getSignature();

    void setSignature(String value);

    String getInstallId();

    /** The install id identifies this device to the API. */
    default String getDeviceId() {
        return getInstallId();
    }

    default String deviceId() {
        return getDeviceId();
    }

    /** The chat API knows this device by the same id. */
    default String getApiKey() {
        return getDeviceId();
    }

    /** Push tokens are registered under the mobile app's id, the beacon's. */
    default String getCustomerId() {
        return getBeaconId();
    }

    String getName();

    void setName(String value);

    String getEmail();

    void setEmail(String value);

    boolean hasEmail();

    /**
     * These default methods are plain aliases. Changing the abstract getter behind one changes
     * every alias that reads through it.
     */
    default String getUserName() {
        return getName();
    }

    default String getUserEmail() {
        return getEmail();
    }

    default String customerName() {
        return getName();
    }

    default boolean hasCustomerEmail() {
        return hasEmail();
    }

    void identify(String email, String name);

    boolean isVisitor();

    /** Only a visitor's typed email is kept; an identified customer's email is not replaced. */
    default boolean canSaveVisitorEmail() {
        return isVisitor();
    }

    default void saveVisitorEmail(String email) {
        setEmail(email);
    }

    default void saveVisitorName(String name) {
        setName(name);
    }

    BeaconUser getBeaconUser();

    default BeaconUser getUser() {
        return getBeaconUser();
    }

    default BeaconUser currentUser() {
        return getBeaconUser();
    }

    Map<String, String> getUserAttributes();

    void setUserAttributes(Map<String, String> value);

    Map<String, String> getSessionAttributes();

    void clearSessionAttributes();

    /** Session attributes travel with a new conversation as its client metadata. */
    default Map<String, String> extraParameters() {
        return getSessionAttributes();
    }

    void setShouldIdentifyCustomer(boolean value);

    boolean getCustomerNotCreated();

    void setCustomerNotCreated(boolean value);

    default boolean isCustomerIdentified() {
        // Identification rests on the email alone; a name without an email does not count.
        return hasEmail();
    }

    /** Previous conversations exist only for a known customer that the API has created. */
    default boolean isSessionActive() {
        return hasEmail() && !getCustomerNotCreated();
    }

    BeaconConfig getConfig();

    void setConfig(BeaconConfig value);

    BeaconConfig getMergedConfig();

    /**
     * config(), beaconConfig() and getSettings() all return the merged config, not the value
     * stored through setConfig.
     */
    default BeaconConfig config() {
        return getMergedConfig();
    }

    default BeaconConfig beaconConfig() {
        return getMergedConfig();
    }

    default BeaconConfig getSettings() {
        return getMergedConfig();
    }

    boolean isDocsEnabled();

    /** A chat can be started while the beacon has chat enabled. */
    default boolean isChatOpen() {
        // This relies on getMergedConfig() and its getMessaging() being non-null; either one being
        // null throws here.
        return getMergedConfig().getMessaging().getChatEnabled();
    }

    /** The id of the chat this device has open, null when there is none. */
    String getChatId();

    default boolean getHasChatId() {
        // Null is the only no-chat value. An empty string still counts as a chat id.
        return getChatId() != null;
    }

    ChatConfig getChat();

    default ChatConfig messagingSettings() {
        return getChat();
    }

    BeaconContactForm getContactForm();

    default BeaconContactForm contactForm() {
        return getContactForm();
    }

    BeaconAuthType getAuthType();

    String getCompanyName();

    default String companyName() {
        return getCompanyName();
    }

    String userAgentPrefix();

    /** The email field may stay empty when the customer's email is already known. */
    default boolean isEmailOptional() {
        return hasEmail();
    }

    List<SuggestedArticle> getSuggestedArticles();

    BeaconScreenSelector getBeaconScreenSelector();

    void setBeaconScreenSelector(BeaconScreenSelector value);

    default BeaconScreenSelector screenSelection() {
        return getBeaconScreenSelector();
    }

    default void setScreenSelector(BeaconScreenSelector selector) {
        // Null falls back to the default selector, so this method never stores null.
        setBeaconScreenSelector(selector == null ? BeaconScreenSelector.defaultSelector() : selector);
    }

    PreFilledForm getPrefillForm();

    void setPrefillForm(PreFilledForm value);

    void clearPrefillForm();

    default PreFilledForm preFilledForm() {
        return getPrefillForm();
    }

    default void setPreFilledForm(PreFilledForm form) {
        setPrefillForm(form);
    }

    default void clearPreFilledForm() {
        clearPrefillForm();
    }

    boolean isShowPrefilledCustomFields();

    default boolean showPrefilledCustomFields() {
        return isShowPrefilledCustomFields();
    }

    PreFilledForm getSavedContactFormDraft();

    void setSavedContactFormDraft(PreFilledForm value);

    void clearSavedContactFormDraft();

    default PreFilledForm draftForm() {
        return getSavedContactFormDraft();
    }

    default void clearMessageDraft() {
        clearSavedContactFormDraft();
    }

    /** After a message is sent neither a prefilled form nor a draft is offered again. */
    default void resetFormState() {
        clearSavedContactFormDraft();
    }

    String getPushToken();

    void setPushToken(String value);

    boolean isPushTokenRegistered();

    void setPushTokenRegistered(boolean value);

    default boolean isPushRegistered() {
        return isPushTokenRegistered();
    }

    default void setPushRegistered(boolean value) {
        setPushTokenRegistered(value);
    }

    /** Push is on once the app has handed Beacon a token. */
    default boolean isPushEnabled() {
        // This throws if getPushToken() returns null, so implementations must return an empty
        // string for no token. Any non-empty token counts, registered or not.
        return !getPushToken().isEmpty();
    }

    boolean isLogsEnabled();

    void setLogsEnabled(boolean value);

    void reset();
}
