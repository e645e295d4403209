// Stand-in for the platform's com.lanvebex.iPLMDictionaryCoreItf.IPLMDictionaryCoreFactory: a small working replacement, not the platform's code.
package com.lanvebex.iPLMDictionaryCoreItf;

public class IPLMDictionaryCoreFactory {
    public IPLMDictionaryCoreFactory() {}
    public com.lanvebex.iPLMDictionaryCoreItf.IPLMDictionaryCoreItf getDictionary() { throw new UnsupportedOperationException("stand-in: IPLMDictionaryCoreFactory.getDictionary"); }
}
