package com.jalledex.app.activity;

/**
 * Adds nothing to FileTreeExplorerActivity. It is the same screen, shown with a dialog theme.
 */
public class FileTreeExplorerActivityDialog extends FileTreeExplorerActivity {}
