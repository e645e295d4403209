// Stand-in for the platform's com.lanvebex.knowledge_itfs.KweValueException: a small working replacement, not the platform's code.
package com.lanvebex.knowledge_itfs;

public class KweValueException extends java.lang.Exception {
}
