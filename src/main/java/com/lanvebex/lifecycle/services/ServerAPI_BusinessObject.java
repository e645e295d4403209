/*
 * Declares an empty public class with no fields or methods.
 */
package com.lanvebex.lifecycle.services;

public class ServerAPI_BusinessObject {

}
