/*
 * Holds one snapshot of a contact form: name, subject, message, email, custom field values and a
 * list of attachment strings. The text fields are final, and new variants come from copy or
 * copyWithDefaults, but the attachment list can be replaced through its setter. getFieldsById
 * flattens the custom fields into id-to-text pairs for fields that have text. Equality and hashing
 * cover all six fields, including attachments.
 */
package com.melvinia.beacon.action.model;

import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue;
import com.melvinia.beacon.internal.ui.model.BeaconCustomField;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

public final class FormFieldValues {
    private final String name;
    private final String subject;
    private final String message;
    private final String email;
    /**
     * Keyed by the custom field definition; getFieldsById reads each key's id and each value's
     * text.
     */
    private final Map<BeaconCustomField, BeaconCustomFieldValue> fields;
    /**
     * Not final: setAttachments replaces it after construction, which also changes this object's
     * equals and hashCode results.
     */
    private List<String> attachments;

    public FormFieldValues(String name, String subject, String message, String email,
            Map<BeaconCustomField, BeaconCustomFieldValue> fields, List<String> attachments) {
        this.name = name;
        this.subject = subject;
        this.message = message;
        this.email = email;
        this.fields = fields;
        this.attachments = attachments;
    }

    // Copies the source, taking the source's value for every parameter whose bit is set in the mask.
    public static FormFieldValues copyWithDefaults(FormFieldValues source, String name, String subject,
            String message, String email, Map<BeaconCustomField, BeaconCustomFieldValue> fields,
            List<String> attachments, int mask, Object unused) {
        // For example, mask 0x21 takes name and attachments from source and the other four from
        // the arguments; the last parameter is never read.
        return source.copy((mask & 1) != 0 ? source.name : name, (mask & 2) != 0 ? source.subject : subject,
                (mask & 4) != 0 ? source.message : message, (mask & 8) != 0 ? source.email : email,
                (mask & 0x10) != 0 ? source.fields : fields, (mask & 0x20) != 0 ? source.attachments : attachments);
    }

    public final FormFieldValues copy(String name, String subject, String message, String email,
            Map<BeaconCustomField, BeaconCustomFieldValue> fields, List<String> attachments) {
        return new FormFieldValues(name, subject, message, email, fields, attachments);
    }

    public final List<String> getAttachments() {
        return attachments;
    }

    public final void setAttachments(List<String> attachments) {
        this.attachments = attachments;
    }

    public final String getEmail() {
        return email;
    }

    public final Map<BeaconCustomField, BeaconCustomFieldValue> getFields() {
        return fields;
    }

    public final String getMessage() {
        return message;
    }

    public final String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this != o) {
            if (o instanceof FormFieldValues) {
                FormFieldValues other = (FormFieldValues) o;
                if (Intrinsics.areEqual(name, other.name) && Intrinsics.areEqual(subject, other.subject)
                        && Intrinsics.areEqual(message, other.message) && Intrinsics.areEqual(email, other.email)
                        && Intrinsics.areEqual(fields, other.fields)
                        && Intrinsics.areEqual(attachments, other.attachments)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    public final Map<Integer, String> getFieldsById() {
        // LinkedHashMap keeps the iteration order of fields, so ids come out in the order the
        // source map yields them.
        Map<Integer, String> fieldValues = new LinkedHashMap<>();
        for (Map.Entry<BeaconCustomField, BeaconCustomFieldValue> it : fields.entrySet()) {
            // A field whose text has length zero is left out entirely, so an empty custom field
            // produces no entry rather than an empty string.
            if (it.getValue().getValue().length() != 0) {
                fieldValues.put(it.getKey().getId(), it.getValue().getValue());
            }
        }
        return fieldValues;
    }

    public final String getSubject() {
        return subject;
    }

    @Override
    public int hashCode() {
        // Each null field contributes 0, and the running total is multiplied by 31 before the next
        // field is added, so field order changes the result.
        int result = (name != null ? name.hashCode() : 0) * 31;
        result = (result + (subject != null ? subject.hashCode() : 0)) * 31;
        result = (result + (message != null ? message.hashCode() : 0)) * 31;
        result = (result + (email != null ? email.hashCode() : 0)) * 31;
        result = (result + (fields != null ? fields.hashCode() : 0)) * 31;
        return result + (attachments != null ? attachments.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "FormFieldValues(name=" + name + ", subject=" + subject + ", message=" + message + ", email=" + email
                + ", fields=" + fields + ", attachments=" + attachments + ")";
    }
}
