/*
 * Declares an empty final class with no members at all.
 */
package com.cylara.maj.view;

public final class MajViewUtils
{
}
