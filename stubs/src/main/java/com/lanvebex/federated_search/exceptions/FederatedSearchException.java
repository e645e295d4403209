// Stand-in for the platform's com.lanvebex.federated_search.exceptions.FederatedSearchException: a small working replacement, not the platform's code.
package com.lanvebex.federated_search.exceptions;

public class FederatedSearchException extends java.lang.Exception {
}
