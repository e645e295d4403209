// Stand-in for the platform's com.lanvebex.cv.query.exception.PartialAnswerException: a small working replacement, not the platform's code.
package com.lanvebex.cv.query.exception;

/** An index answer that is not complete (the stand-in index, being the store, always answers fully). */
public class PartialAnswerException extends java.lang.Exception {
    public java.lang.String getPartialAnswer() { return getMessage(); }
}
