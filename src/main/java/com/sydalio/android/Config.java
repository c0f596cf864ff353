/*
 * Holds the back-end app id, the signing secret and the language list, which the upload task reads
 * directly to build its URL, sign its body and pick the language it sends.
 */
package com.sydalio.android;

import java.util.Arrays;
import java.util.List;

/**
 * The app's id and secret on the back end, and the languages that its screen tags are made in.
 */
public final class Config
{
    final String appId;
    final String secret;
    final String defaultLanguage;
    private final List<String> supportedLanguages;

    public Config(String appId, String secret, String defaultLanguage, String... supportedLanguages)
    {
        this.appId = appId;
        this.secret = secret;
        this.defaultLanguage = defaultLanguage;
        // Arrays.asList wraps the varargs array as a fixed-size list; with no languages given it
        // is empty, every check fails and the default language is sent.
        this.supportedLanguages = Arrays.asList(supportedLanguages);
    }

    boolean isSupported(String language)
    {
        // Matching is exact and case-sensitive, so "en" does not match "en-US".
        return supportedLanguages.contains(language);
    }
}
