// Stand-in for the platform's com.lanvebex.knowledge_itfs.IKweList: a small working replacement, not the platform's code.
package com.lanvebex.knowledge_itfs;

public interface IKweList {
    com.lanvebex.knowledge_itfs.IKweValue GetItem(int index);
    int GetSize();
}
