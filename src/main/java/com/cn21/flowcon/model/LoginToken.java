/*
 * Holds the login session returned by the server and defines identity by accessToken and phoneId
 * alone. equals and hashCode use only those two fields, so tokens that differ in expiry, province
 * or operator still compare equal and share a hash code.
 */
package com.cn21.flowcon.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

/**
 * 用户登录信息。
 *
 */
public class LoginToken {

    @SerializedName("accessToken")
    private String accessToken;

    @SerializedName("phoneId")
    private String phoneId;

    @SerializedName("expiresIn")
    private int expiresIn;

    @SerializedName("provinceName")
    private String provinceName;

    @SerializedName("operator")
    private int operator;

    /**
     * Stored as an int; the boolean getter treats only 1 as true, so 0 or 2 both read as false.
     */
    @SerializedName("isTakeNoviceExperience")
    private int isTakeNoviceExperience;

    @SerializedName("invalidTime")
    private long invalidTime;

    public String getAccessToken() {
        return accessToken;
    }

    public String getPhoneId() {
        return phoneId;
    }

    public void setPhoneId(String phoneId) {
        this.phoneId = phoneId;
    }

    public int getExpiresIn() {
        return expiresIn;
    }

    public String getProvinceName() {
        return provinceName;
    }

    public int getOperator() {
        return operator;
    }

    public boolean isTakeNoviceExperience() {
        return isTakeNoviceExperience == 1;
    }

    public void setInvalidTime(long invalidTime) {
        this.invalidTime = invalidTime;
    }

    @Override
    public boolean equals(Object o) {
        // The same reference gives true, and null or another class gives false. Otherwise both
        // fields must match, and TextUtils.equals treats two nulls as equal.
        boolean equal = true;
        if (this != o) {
            equal = false;
            if (o != null) {
                if (this.getClass() != o.getClass()) {
                    equal = false;
                } else {
                    LoginToken loginToken = (LoginToken) o;
                    if (!(!TextUtils.equals(loginToken.getAccessToken(), this.accessToken) || !TextUtils.equals(loginToken.getPhoneId(), this.phoneId))) {
                        equal = true;
                    }
                }
            }
        }
        return equal;
    }

    @Override
    public int hashCode() {
        int phoneHash = 0;
        int tokenHash = this.accessToken != null ? this.accessToken.hashCode() : 0;
        if (this.phoneId != null) {
            phoneHash = this.phoneId.hashCode();
        }
        // Null fields count as 0, so a token with both fields null hashes to 0, which stays
        // consistent with equals.
        return 31 * tokenHash + phoneHash;
    }
}
