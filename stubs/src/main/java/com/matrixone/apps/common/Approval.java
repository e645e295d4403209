// Stand-in for the platform's com.matrixone.apps.common.Approval: a small working replacement, not the platform's code.
package com.matrixone.apps.common;

public class Approval {
}
