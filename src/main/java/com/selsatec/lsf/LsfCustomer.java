/*
 * Consumer-side thread that logs in to the registry every ten seconds and routes outgoing calls.
 * Each successful login rebuilds the map from interface name to the server announcing it; invoker
 * looks a server up there, or falls back to the registry entry, then calls that server's
 * ILsfChannel over an HTTP invoker proxy created on demand.
 */
package com.selsatec.lsf;

import com.selsatec.lsf.entity.AppInfo;
import com.selsatec.lsf.protocol.ILsfChannel;
import com.selsatec.lsf.protocol.ILsfManager;
import com.selsatec.web.helper.$;
import com.selsatec.web.helper.SpringBeanHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.remoting.httpinvoker.HttpInvokerProxyFactoryBean;

public class LsfCustomer extends Thread  implements InitializingBean , FactoryBean{
    private Lsf lsf=null;
    private ILsfManager manager=null;
    /**
     * Replaced whole by each successful login, so readers see either the old or the new map; when
     * two servers announce one interface, the last one iterated wins.
     */
    Map<String,AppInfo> mapping= new HashMap<String,AppInfo>();
    public void afterPropertiesSet() throws Exception {
        // The manager is a LsfServiceProxy whose calls come back into this class's invoker under
        // the ILsfManager name.
        manager=lsf.getService(ILsfManager.class);

        start();
    }


    public Object getObject() throws Exception {
        return this;
    }

    public Class getObjectType() {
        return LsfCustomer.class;
    }

    public boolean isSingleton() {
        return false;
    }

    @Override
    public void run() {
        while(!isInterrupted()){
            try{
                login();
            }catch(Exception ex){
                ex.printStackTrace();
            }
            try{
                Thread.sleep(10000);
            }catch(Exception ex){
                // An interrupt during sleep ends the thread.
                return;
            }
        }
    }

    private void login(){
        Set<AppInfo> servers=manager.login(lsf.getAppId(), lsf.getAppKey());
        if(servers!=null){
            Map<String,AppInfo> _mapping= new HashMap<String,AppInfo>();
            for(AppInfo appInfo:servers){
                for(String serviceInterface:appInfo.getInterfaces()){
                    _mapping.put(serviceInterface, appInfo);
                }
            }
            mapping=_mapping;
            login=true;
        }else{
            System.err.println("<lsf> - 登录失败");
            // A failed login empties the routes but leaves login as it was, so after an earlier
            // success callers are not blocked and reach only the registry's interfaces.
            mapping.clear();
        }

    }
    private volatile Boolean login=false;
    public ILsfChannel getChannel(AppInfo serverInfo,String serviceInterface){
        // One channel bean per server visit key and interface, pointing at the server's appUrl;
        // several interfaces of one server get separate proxies to the same URL.
        String beanName=serverInfo.getVisitKey() + ":" + serviceInterface;
        ILsfChannel lsfChannel=$.getBean(beanName);
        if(lsfChannel==null){
            BeanDefinitionBuilder beanDefinitionBuilder=BeanDefinitionBuilder.genericBeanDefinition(HttpInvokerProxyFactoryBean.class);
            beanDefinitionBuilder.addPropertyValue("serviceUrl",serverInfo.getAppUrl());

            beanDefinitionBuilder.addPropertyValue("serviceInterface",ILsfChannel.class.getName());
            beanDefinitionBuilder.setScope("prototype");
            SpringBeanHelper.registerBean(beanName,beanDefinitionBuilder.getBeanDefinition());
            lsfChannel=$.getBean(beanName);
        }
        return lsfChannel;
    }
	public Object invoker(String serviceInterface,String methodName,Object... args) throws Exception {

        // Manager calls skip the wait, because login itself goes through this method before any
        // login has succeeded; other calls poll every 100 ms without a limit until a login
        // succeeds.
        if(!login && !ILsfManager.class.getName().equals(serviceInterface))   {
            while(!login){
                Thread.sleep(100);
                $.trace("<lsf> - 正在登录注册中心...");
            }
        }
        AppInfo serverInfo=mapping.get(serviceInterface);
        if( serverInfo==null)
            if(lsf.getManageServerInfo().getInterfaces().contains(serviceInterface)){
                serverInfo=lsf.getManageServerInfo();
            }

        if(serverInfo==null)
        	throw new LsfException("<lsf> - 无法根据接口[" + serviceInterface + "]获取到服务信息");

        ILsfChannel lsfChannel=null;
        try {
            lsfChannel=getChannel(serverInfo, serviceInterface);
        } catch (Exception e) {
            e.printStackTrace();
            throw new LsfException("<lsf> - 无法连接服务<" + serverInfo.getAppTitle() + ">");
        }
        if (lsfChannel==null)
            throw new LsfException("<lsf> - 找不到服务<" + serverInfo.getAppTitle() + ">的接口<" + serviceInterface + ">");

        $.trace(serverInfo.getVisitKey(),serviceInterface,methodName) ;
        // Sends this side's lsfKey, which the receiving LsfChannel uses to pick its own Lsf, so
        // both sides must share the same key.
        return lsfChannel.invoker(lsf.getLsfKey(),serverInfo.getVisitKey(),serviceInterface,methodName,args);

    }

    public Lsf getLsf() {
        return lsf;
    }

    public void setLsf(Lsf lsf) {
        this.lsf = lsf;
    }

}
