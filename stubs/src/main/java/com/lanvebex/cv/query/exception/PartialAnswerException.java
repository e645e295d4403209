// Stand-in for the platform's com.lanvebex.cv.query.exception.PartialAnswerException: a small working replacement, not the platform's code.
package com.lanvebex.cv.query.exception;

public class PartialAnswerException extends java.lang.Exception {
    public java.lang.String getPartialAnswer() { throw new UnsupportedOperationException("stand-in: PartialAnswerException.getPartialAnswer"); }
}
