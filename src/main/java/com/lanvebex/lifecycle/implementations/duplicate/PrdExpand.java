/*
 * Public class with no fields, no declared constructors and no methods.
 */
package com.lanvebex.lifecycle.implementations.duplicate;

public class PrdExpand {}
