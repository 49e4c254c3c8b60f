package com.alvivo.android.dynamicsm.ui;

/**
 * Empty holder class; it declares no members and no instances are created in the code here.
 */
public class AppColors {
}
