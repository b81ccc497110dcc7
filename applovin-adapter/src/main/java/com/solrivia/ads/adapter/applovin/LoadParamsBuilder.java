/*
 * Converts AppLovin MAX adapter response parameters into SolriviaMobile load and privacy objects.
 * build takes age and gender from the local extras map when it is a Map, falls back to UserData
 * for whichever is missing, and passes the third-party placement id. buildPrivacyParams maps the
 * consent, consent-string, age-restriction and do-not-sell flags. Both methods are static and keep
 * no state.
 */
package com.solrivia.ads.adapter.applovin;

import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;
import com.solrivia.mobile.LoadParams;
import com.solrivia.mobile.PrivacyParams;
import com.solrivia.mobile.UserData;

import java.util.Map;

/**
 * Builds SolriviaMobile {@link LoadParams} from AppLovin adapter parameters.
 */
class LoadParamsBuilder {
    private static final String KEY_AGE = "age";
    private static final String KEY_GENDER = "gender";

    static LoadParams build(MaxAdapterResponseParameters parameters) {
        Object localExtras = parameters.getLocalExtraParameters();
        Integer age = null;
        String gender = null;
        // Extras that are not a Map, including null, skip extraction, so both values come from
        // UserData.
        if (localExtras instanceof Map) {
            @SuppressWarnings("unchecked") Map<String, Object> extras = (Map<String, Object>) localExtras;
            age = extractInt(extras, KEY_AGE);
            gender = extractString(extras, KEY_GENDER);
        }
        // Fall back to UserData if not set via locals.
        if (age == null) age = UserData.getAge();
        if (gender == null) gender = UserData.getGender();
        return new LoadParams(
                null,
                parameters.getThirdPartyAdPlacementId(),
                null,
                null,
                null,
                age,
                gender
        );
    }

    static PrivacyParams buildPrivacyParams(MaxAdapterResponseParameters parameters) {
        Boolean isAgeRestrictedUser = parameters.isAgeRestrictedUser();
        Boolean hasUserConsent = parameters.hasUserConsent();
        String consentString = parameters.getConsentString();
        Boolean isDoNotSell = parameters.isDoNotSell();

        Boolean subjectToGdpr = null;
        // An explicit consent answer, true or false, or a non-empty consent string marks the user
        // as GDPR-subject; otherwise the flag stays null rather than false.
        if (hasUserConsent != null || (consentString != null && !consentString.isEmpty())) {
            subjectToGdpr = true;
        }

        String usPrivacyString = null;
        if (isDoNotSell != null) {
            // For example, do-not-sell true gives "1YY-" and false gives "1YN-"; null leaves the
            // US privacy string null.
            usPrivacyString = isDoNotSell ? "1YY-" : "1YN-";
        }

        // A null age-restricted flag becomes false in the first argument, while the raw nullable
        // value is passed as the third.
        return new PrivacyParams(
                Boolean.TRUE.equals(isAgeRestrictedUser),
                subjectToGdpr,
                isAgeRestrictedUser,
                usPrivacyString,
                null,
                null,
                consentString != null && !consentString.isEmpty() ? consentString : null,
                null
        );
    }

    private static Integer extractInt(Map<String, Object> map, String key) {
        Object value = map.get(key);
        if (value instanceof Integer) return (Integer) value;
        // Other Number types are truncated, so a Double of 29.9 yields 29.
        if (value instanceof Number) return ((Number) value).intValue();
        return null;
    }

    private static String extractString(Map<String, Object> map, String key) {
        Object value = map.get(key);
        // Non-String values, such as a numeric gender, count as absent and trigger the UserData
        // fallback.
        if (value instanceof String) return (String) value;
        return null;
    }
}
