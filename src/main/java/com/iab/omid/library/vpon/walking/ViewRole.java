/*
 * Names three roles a view can take: parent, obstruction, underlying.
 */
package com.iab.omid.library.vpon.walking;

public enum ViewRole {
    PARENT_VIEW,

    OBSTRUCTION_VIEW,

    UNDERLYING_VIEW
}
