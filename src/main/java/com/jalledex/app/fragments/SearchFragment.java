/*
 * Reuses FileNavigationFragment's behaviour under its own type, adding no members.
 */
package com.jalledex.app.fragments;

public class SearchFragment extends FileNavigationFragment
{
	
}
