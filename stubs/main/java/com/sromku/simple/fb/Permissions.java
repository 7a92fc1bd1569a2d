/*
 * Stand-in for SimpleFacebook's permissions (see SimpleFacebook): the one that the app asks for.
 */
package com.sromku.simple.fb;

public enum Permissions {
    PUBLISH_ACTION
}
