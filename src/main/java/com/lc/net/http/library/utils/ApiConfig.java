/*
 * Builder collects the two codes, build wraps the builder, and init copies its values into static
 * fields that the static getters return. Until init runs, the getters return the fields' defaults,
 * and any later call to init replaces the values.
 */
package com.lc.net.http.library.utils;

/**
 * The codes the API answers with: which code means success and which one an invalid token.
 * Built once by the application and published by init.
 */
public class ApiConfig {
    private static int succeedCode;
    private static String invalidateToken = "";

    /**
     * The builder itself is kept rather than a copy, so init reads the values the builder holds at
     * the moment init runs.
     */
    private final Builder builder;

    private ApiConfig(Builder builder) {
        this.builder = builder;
    }

    public void init(android.content.Context context) {
        succeedCode = builder.succeedCode;
        invalidateToken = builder.invalidateToken;
    }

    public static int getSucceedCode() {
        return succeedCode;
    }

    public static String getInvalidateToken() {
        return invalidateToken;
    }

    public static class Builder {
        private String baseUrl = "";
        private String invalidateToken = "";
        private int succeedCode;

        public Builder setBaseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        public Builder setInvalidateToken(String invalidateToken) {
            this.invalidateToken = invalidateToken;
            return this;
        }

        public Builder setSucceedCode(int succeedCode) {
            this.succeedCode = succeedCode;
            return this;
        }

        public ApiConfig build() {
            return new ApiConfig(this);
        }
    }
}
