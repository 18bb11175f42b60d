/*
 * Records which required form inputs lack a value: four flags for the name, subject, message and
 * email inputs, plus the list of required custom fields left unfilled. hasNoMissingFields
 * condenses these into a single pass or fail answer. Each flag can be read under two names, an is-
 * accessor and a get- accessor, and both return the same stored value. Copies are made with copy
 * or copyWithDefaults, and nothing changes after construction.
 */
package com.melvinia.beacon.action.model;

import com.melvinia.beacon.internal.ui.model.BeaconCustomField;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class MissingFields {
    private final boolean nameMissing;
    private final boolean subjectMissing;
    private final boolean messageMissing;
    private final boolean emailMissing;
    /**
     * Must be non-null for hasNoMissingFields, which calls isEmpty on it without a check; equals
     * and hashCode do handle null.
     */
    private final List<BeaconCustomField> missingRequiredCustomFields;

    public MissingFields(boolean nameMissing, boolean subjectMissing, boolean messageMissing, boolean emailMissing,
            List<BeaconCustomField> missingRequiredCustomFields) {
        this.nameMissing = nameMissing;
        this.subjectMissing = subjectMissing;
        this.messageMissing = messageMissing;
        this.emailMissing = emailMissing;
        this.missingRequiredCustomFields = missingRequiredCustomFields;
    }

    // Copies the source, taking the source's value for every parameter whose bit is set in the mask.
    public static MissingFields copyWithDefaults(MissingFields source, boolean nameMissing, boolean subjectMissing,
            boolean messageMissing, boolean emailMissing, List<BeaconCustomField> missingRequiredCustomFields,
            int mask, Object unused) {
        // For example, mask 0x10 keeps the source's custom field list while taking all four flags
        // from the arguments; the trailing Object is ignored.
        return source.copy((mask & 1) != 0 ? source.nameMissing : nameMissing,
                (mask & 2) != 0 ? source.subjectMissing : subjectMissing,
                (mask & 4) != 0 ? source.messageMissing : messageMissing,
                (mask & 8) != 0 ? source.emailMissing : emailMissing,
                (mask & 0x10) != 0 ? source.missingRequiredCustomFields : missingRequiredCustomFields);
    }

    public final MissingFields copy(boolean nameMissing, boolean subjectMissing, boolean messageMissing,
            boolean emailMissing, List<BeaconCustomField> missingRequiredCustomFields) {
        return new MissingFields(nameMissing, subjectMissing, messageMissing, emailMissing,
                missingRequiredCustomFields);
    }

    // The names the form views read these flags under.

    public final boolean isNameMissing() {
        return nameMissing;
    }

    public final boolean isSubjectMissing() {
        return subjectMissing;
    }

    public final boolean isMessageMissing() {
        return messageMissing;
    }

    public final boolean isEmailMissing() {
        return emailMissing;
    }

    /**
     * Returns the same list object as getMissingRequiredCustomFields.
     */
    public final List<BeaconCustomField> getFields() {
        return missingRequiredCustomFields;
    }

    /**
     * These get- accessors duplicate the is- accessors above field for field; either set reads the
     * same values.
     */
    public final boolean getEmailMissing() {
        return emailMissing;
    }

    public final boolean getMessageMissing() {
        return messageMissing;
    }

    public final List<BeaconCustomField> getMissingRequiredCustomFields() {
        return missingRequiredCustomFields;
    }

    public final boolean getNameMissing() {
        return nameMissing;
    }

    public final boolean getSubjectMissing() {
        return subjectMissing;
    }

    @Override
    public boolean equals(Object o) {
        if (this != o) {
            if (o instanceof MissingFields) {
                MissingFields other = (MissingFields) o;
                if (nameMissing == other.nameMissing && subjectMissing == other.subjectMissing
                        && messageMissing == other.messageMissing && emailMissing == other.emailMissing
                        && Intrinsics.areEqual(missingRequiredCustomFields, other.missingRequiredCustomFields)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    public final boolean hasNoMissingFields() {
        // True only when all four flags are false and the custom field list is empty; a single
        // unfilled required custom field makes it false even when every built-in input is present.
        return !nameMissing &&
            !subjectMissing &&
            !messageMissing &&
            !emailMissing &&
            missingRequiredCustomFields.isEmpty();
    }

    @Override
    public int hashCode() {
        // Booleans count as 1 or 0 and are mixed in with a factor of 31 per step, so a flag's
        // position changes its weight in the hash.
        int result = (nameMissing ? 1 : 0) * 31;
        result = (result + (subjectMissing ? 1 : 0)) * 31;
        result = (result + (messageMissing ? 1 : 0)) * 31;
        result = (result + (emailMissing ? 1 : 0)) * 31;
        return result + (missingRequiredCustomFields != null ? missingRequiredCustomFields.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "MissingFields(nameMissing=" + nameMissing + ", subjectMissing=" + subjectMissing
                + ", messageMissing=" + messageMissing + ", emailMissing=" + emailMissing
                + ", missingRequiredCustomFields=" + missingRequiredCustomFields + ")";
    }
}
