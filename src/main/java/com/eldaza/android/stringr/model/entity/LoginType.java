/*
 * Three login kinds, distinguished only by constant name, with no fields or behavior.
 */
package com.eldaza.android.stringr.model.entity;

public enum LoginType {
    EMAIL_AND_PASSWORD,
    FACEBOOK,
    PHONE_NUMBER,
}
