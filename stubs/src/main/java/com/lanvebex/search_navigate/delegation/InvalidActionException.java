// Stand-in for the platform's com.lanvebex.search_navigate.delegation.InvalidActionException: a small working replacement, not the platform's code.
package com.lanvebex.search_navigate.delegation;

public class InvalidActionException extends java.lang.Exception {
}
