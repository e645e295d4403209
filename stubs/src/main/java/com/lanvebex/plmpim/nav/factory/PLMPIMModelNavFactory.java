// Stand-in for the platform's com.lanvebex.plmpim.nav.factory.PLMPIMModelNavFactory: a small working replacement, not the platform's code.
package com.lanvebex.plmpim.nav.factory;

public class PLMPIMModelNavFactory {
    public static com.lanvebex.plmpim.nav.interfaces.IPLMPIMModelNavOnServer getIPLMPIMModelNavOnServer() { throw new UnsupportedOperationException("stand-in: PLMPIMModelNavFactory.getIPLMPIMModelNavOnServer"); }
}
