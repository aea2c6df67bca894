/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.evlalix.sync.ui;

class EmptyHolder {
}
