/*
 * Spring factory for a JDK dynamic proxy of the interface named by serviceInterface; every method
 * call on the proxy is forwarded as interface name, method name and arguments to the owning Lsf's
 * customer.
 */
package com.selsatec.lsf;

import com.selsatec.web.helper.$;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;

public class LsfServiceProxy implements InvocationHandler, FactoryBean, InitializingBean {
    String serviceInterface;
    private Object serviceProxy;
    private Lsf lsf;
    @Override
    public void afterPropertiesSet() throws Exception {
        // Needs serviceInterface set first; an unknown name makes Class.forName throw and bean
        // creation fail.
        serviceProxy = Proxy.newProxyInstance(this.getClass().getClassLoader(),
                                         new Class[] { Class.forName(serviceInterface) },
                                         this);
    }

    public Object invoke(Object object, Method method, Object[] params) throws Throwable {
        // Only the method name travels, so the provider picks an overload by matching argument
        // types.
        return this.lsf.getCustomer().invoker(serviceInterface,method.getName(),params);
    }

    public String getServiceInterface() {
        return serviceInterface;
    }

    public void setServiceInterface(String serviceInterface) {
        this.serviceInterface = serviceInterface;
    }


    public Object getObject() throws Exception {
        return serviceProxy;
    }

    public Class getObjectType() {
        try{
            // Null tells Spring the type is unknown, both before serviceInterface is set and when
            // the class cannot be loaded.
            if($.empty(this.serviceInterface))
                return null;
            return Class.forName(this.serviceInterface);
        }catch(ClassNotFoundException ex){
            ex.printStackTrace();
            return null;
        }
    }

    public boolean isSingleton() {
        return false;
    }

    public Lsf getLsf() {
        return lsf;
    }

    public void setLsf(Lsf lsf) {
        this.lsf = lsf;
    }
}
