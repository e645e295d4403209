// Stand-in for the platform's com.lanvebex.vplm.modeler.PLMxLifeCycleSecurityToken: a small working replacement, not the platform's code.
package com.lanvebex.vplm.modeler;

public class PLMxLifeCycleSecurityToken {
    public static final com.lanvebex.vplm.data.interfaces.IPLMSecurityToken token = new com.lanvebex.vplm.data.interfaces.IPLMSecurityToken() {};
}
