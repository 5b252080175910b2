/*
 * Tablet screen that keeps every behaviour of ThruEmailActivity unchanged.
 */
package com.jalledex.app.activity;

public class ThruEmailTabletActivity extends ThruEmailActivity {}
