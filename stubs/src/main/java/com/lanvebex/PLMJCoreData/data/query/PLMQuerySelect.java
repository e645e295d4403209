// Stand-in for the platform's com.lanvebex.PLMJCoreData.data.query.PLMQuerySelect: a small working replacement, not the platform's code.
package com.lanvebex.PLMJCoreData.data.query;

public class PLMQuerySelect {
}
