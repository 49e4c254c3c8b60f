/*
 * Declares a public class with no members of its own.
 */
package com.alvivo.android.dynamicsm.ui;

public class AppColors {
}
