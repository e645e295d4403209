// Stand-in for the platform's com.lanvebex.vplm.data.interfaces.IPLMSecurityToken: a small working replacement, not the platform's code.
package com.lanvebex.vplm.data.interfaces;

public interface IPLMSecurityToken {
}
