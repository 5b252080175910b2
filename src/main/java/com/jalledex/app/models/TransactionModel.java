/*
 * Declares a public class with no fields or methods of its own.
 */
package com.jalledex.app.models;

public class TransactionModel {
}
