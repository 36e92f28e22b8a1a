/*
 * Receives remote calls: invoker finds the Lsf registered under the caller's lsfKey and hands the
 * call to its provider, and startup forces providers for all Lsf instances created so far.
 */
package com.selsatec.lsf;

import com.selsatec.lsf.protocol.ILsfChannel;

import org.springframework.beans.factory.InitializingBean;

public class LsfChannel implements ILsfChannel, InitializingBean {
    public Object  invoker(String lsfKey,String visitKey, String serviceInterface, String methodName, Object[] params) throws Exception {
        return Lsf.getLsf(lsfKey).getProvider().invoker(visitKey, serviceInterface, methodName, params);
    }
    @Override
    public void afterPropertiesSet() throws Exception {
        Lsf.initLsf();
    }
}
