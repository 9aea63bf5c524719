/*
 * Exposes the app's custom push-message permission name as a constant.
 */
package com.quabebex.p2pmaster;

public final class  Manifest
{
    public static final class permission
    {
        public static final String JPUSH_MESSAGE="com.quabebex.p2pmaster.permission.JPUSH_MESSAGE";
    }
}
