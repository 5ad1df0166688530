/*
 * Declares an interface with no members, so it adds only a type.
 */
package com.zendanix.android.foregroundviews;

public interface ForegroundView {

}
