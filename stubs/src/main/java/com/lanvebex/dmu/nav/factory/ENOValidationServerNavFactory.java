// Stand-in for the platform's com.lanvebex.dmu.nav.factory.ENOValidationServerNavFactory: a small working replacement, not the platform's code.
package com.lanvebex.dmu.nav.factory;

public class ENOValidationServerNavFactory {
    public static com.lanvebex.dmu.nav.interfaces.IENOValidationServerNav getIENOValidationServerNav() { throw new UnsupportedOperationException("stand-in: ENOValidationServerNavFactory.getIENOValidationServerNav"); }
}
