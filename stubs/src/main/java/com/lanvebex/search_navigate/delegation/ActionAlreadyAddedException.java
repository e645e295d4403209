// Stand-in for the platform's com.lanvebex.search_navigate.delegation.ActionAlreadyAddedException: a small working replacement, not the platform's code.
package com.lanvebex.search_navigate.delegation;

public class ActionAlreadyAddedException extends java.lang.Exception {
}
