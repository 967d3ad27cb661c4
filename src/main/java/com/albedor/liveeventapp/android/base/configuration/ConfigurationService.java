/*
 * Wraps a Typesafe Config and offers named lookups for service URLs, the tenant id and intro
 * tutorial settings. Each getter reads its path from the stored config on every call, so nothing
 * is cached. A missing path or a value of the wrong type raises a Config exception when that
 * getter is called, not at construction. Callers can also reach the raw Config through getConfig
 * for paths that have no getter here.
 */
package com.albedor.liveeventapp.android.base.configuration;

import com.typesafe.config.Config;

import java.util.Set;

public class ConfigurationService {
    private Config config;

    /**
     * The given config is stored as is, without checking it, so any path errors show up only on
     * first access.
     */
    public ConfigurationService(Config config) {
        this.config = config;
    }

    public Config getConfig() {
        return config;
    }

    /**
     * This is the same web_app.baseUrl path that CustomWebViewClient reads directly from the app
     * config, so both see the same value.
     */
    public String getBaseUrl() {
        return config.getString("web_app.baseUrl");
    }

    public String getVisitEventUrlTemplate() {
        return config.getString("geofence.serviceUrl");
    }

    public String getLeaLoginUrl() {
        return config.getString("leaLogin.loginUrl");
    }

    public String getLeaRegistrationUrl() {
        return config.getString("leaLogin.registerUrl");
    }

    public String getLeaForgotPasswordUrl() {
        return config.getString("leaLogin.forgotPasswordUrl");
    }

    public String getLeaChangePasswordUrl() {
        return config.getString("leaLogin.changePasswordUrl");
    }

    public String getTenantId() {
        return config.getString("tenantId");
    }

    public String getCheckVersionUrl() {
        return config.getString("http.checkVersionUrl");
    }

    public String getUpdateFirebaseTokenUrl() {
        return config.getString("http.updateTokenUrl");
    }

    /**
     * Like the other template getters, this returns the string exactly as stored. No placeholder
     * substitution happens in this class.
     */
    public String getMailNotificationSettingsTemplateUrl() {
        return config.getString("http.mailNotificationSettings");
    }

    public String getPushNotificationSettingsTemplateUrl() {
        return config.getString("http.pushNotificationSettings");
    }

    public String getUserSettingsTemplateUrl() {
        return config.getString("http.getUserSettings");
    }

    public String getLeaUpdateUserInfoUrl() {
        return config.getString("leaLogin.updateInfoUrl");
    }

    public String getLinkWithSocialMediaUrl() {
        return config.getString("leaLogin.linkSocialMediaUrl");
    }

    public String getTicLoginUrl() {
        return config.getString("ticLogin.loginUrl");
    }

    public String getRegisteredCardsUrl() {
        return config.getString("paymentUrls.getRegisteredCardsUrl");
    }

    public String getRegisterCardUrl() {
        return config.getString("paymentUrls.registerCardUrl");
    }

    public String getCardStatusUrl() {
        return config.getString("paymentUrls.cardStatusUrl");
    }

    public String getStartTransactionUrl() {
        return config.getString("paymentUrls.startTransactionUrl");
    }

    public String getBlockCardUrl() {
        return config.getString("paymentUrls.blockCardUrl");
    }

    public String getCardTransactionsUrl() {
        return config.getString("paymentUrls.getCardTransactionsUrl");
    }

    /**
     * The config path uses the singular getAvailableTransactionToTopUpUrl, unlike the method name,
     * so keep both in step when renaming.
     */
    public String getAvailableTransactionsToTopUpUrl() {
        return config.getString("paymentUrls.getAvailableTransactionToTopUpUrl");
    }

    public String getTopUpUrl() {
        return config.getString("paymentUrls.topUpUrl");
    }

    /**
     * The path key is changeTransactionStateUrl, not Status, so it does not follow the method
     * name.
     */
    public String getChangeTransactionStatusUrl() {
        return config.getString("paymentUrls.changeTransactionStateUrl");
    }

    public String getKpsUrl() {
        return config.getString("paymentUrls.kpsUrl");
    }

    public String getRootedDeviceUrl() {
        return config.getString("paymentUrls.rootedDeviceUrl");
    }

    public String getReimburseCardUrl() {
        return config.getString("paymentUrls.reimburseCardUrl");
    }

    public String getCheckReimbursementUrl() {
        return config.getString("paymentUrls.checkReimbursementUrl");
    }

    /**
     * getObject fails if introTutorial is missing or is not an object. keySet holds only its
     * direct child keys, not nested paths.
     */
    public Set<String> getIntroTutorialKeyset() {
        return config.getObject("introTutorial").keySet();
    }

    /**
     * Returns introTutorial as a sub-config, so each key from getIntroTutorialKeyset can be read
     * with a relative path.
     */
    public Config getIntroTutorial() {
        return config.getConfig("introTutorial");
    }
}
