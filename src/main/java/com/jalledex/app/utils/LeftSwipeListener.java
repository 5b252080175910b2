/*
 * Declares a public class with no fields or methods.
 */
package com.jalledex.app.utils;

public class LeftSwipeListener {}
