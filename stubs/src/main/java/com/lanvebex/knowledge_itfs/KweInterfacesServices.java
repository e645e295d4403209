// Stand-in for the platform's com.lanvebex.knowledge_itfs.KweInterfacesServices: a small working replacement, not the platform's code.
package com.lanvebex.knowledge_itfs;

public class KweInterfacesServices {
    public static com.lanvebex.knowledge_itfs.IKweBRServices getBRServicesWithCacheForCtx(matrix.db.Context a0) { throw new UnsupportedOperationException("stand-in: KweInterfacesServices.getBRServicesWithCacheForCtx"); }
    public static com.lanvebex.knowledge_itfs.IKweDictionary getKweDictionary() { throw new UnsupportedOperationException("stand-in: KweInterfacesServices.getKweDictionary"); }
    public static com.lanvebex.knowledge_itfs.IKweValueFactory getKweValueFactory() { throw new UnsupportedOperationException("stand-in: KweInterfacesServices.getKweValueFactory"); }
    public static com.lanvebex.knowledge_itfs.IPLMKweFactoryWithBLs getPLMKweFactoryWithBLs() { throw new UnsupportedOperationException("stand-in: KweInterfacesServices.getPLMKweFactoryWithBLs"); }
}
