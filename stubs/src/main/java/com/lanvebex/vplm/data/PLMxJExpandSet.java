// Stand-in for the platform's com.lanvebex.vplm.data.PLMxJExpandSet: a small working replacement, not the platform's code.
package com.lanvebex.vplm.data;

public class PLMxJExpandSet {
}
