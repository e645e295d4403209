/*
 * Declares an empty class with no fields or methods.
 */
package com.lanvebex.lifecycle.utils;

public class SecurityContextList {
}
