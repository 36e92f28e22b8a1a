/*
 * Holds one registry connection's settings and ties the other classes together through a shared
 * lsfKey. afterPropertiesSet describes the registry and, when appUrl is set, this application as a
 * server, then records the instance in lsfes. getCustomer and getProvider lazily create one wired
 * LsfCustomer or LsfProvider each, and getService hands out proxies that call through the
 * customer. As a FactoryBean it returns itself, so looking up its bean name yields this instance.
 */
package com.selsatec.lsf;

import com.selsatec.lsf.entity.AppInfo;
import com.selsatec.lsf.protocol.ILsfManager;
import com.selsatec.web.helper.$;
import com.selsatec.web.helper.SpringBeanHelper;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;

public class Lsf implements InitializingBean,FactoryBean,DisposableBean {
	/**
	 * Describes the registry endpoint; LsfCustomer.invoker falls back to it for interfaces that no
	 * logged-in server has announced.
	 */
	AppInfo manageServerInfo=null;
    /**
     * Describes this application as a server; stays null when appUrl is empty, and LsfProvider
     * then neither collects interfaces into it nor registers.
     */
    AppInfo serverServerInfo=null;
    /**
     * Every configured instance keyed by lsfKey; LsfChannel uses it to route incoming calls, and a
     * second instance with the same key replaces the first.
     */
    public  static Map<String,Lsf> lsfes=new HashMap<String, Lsf>();
        
    public Lsf() {
        super();
    }
    
    public static Lsf getBean(String beanName){
    	return $.getBean(beanName);
    }
    
    public void afterPropertiesSet() throws Exception {
        // Built from lsfUrl, lsfKey and the ILsfManager name; LsfCustomer.invoker routes an
        // interface here when this entry's getInterfaces contains it.
        manageServerInfo=new AppInfo("注册中心",getLsfUrl(),getLsfKey(),new Date(),ILsfManager.class.getName());
        // A fresh random UUID becomes this server's visit key on every start, and consumers use it
        // to name their channel bean for this server.
        if(!$.empty(getAppUrl()))
            serverServerInfo=new AppInfo(getAppTitle(),getAppUrl(),UUID.randomUUID().toString(),new Date());
        $.trace("<lsf> - [" + getLsfUrl() + "] 准备就绪...");
        lsfes.put(getLsfKey(),this);
	}
    public void destroy() {
        // Interrupting ends the ten-second loops in LsfCustomer and LsfProvider, either at their
        // loop check or by breaking their sleep.
        if(lsfCustomer!=null)lsfCustomer.interrupt();
        if(lsfProvider!=null)lsfProvider.interrupt();
    }
    LsfCustomer lsfCustomer=null;
    /**
     * The bean is prototype-scoped and starts a thread on creation, so this field keeps one
     * customer per Lsf; the lock also holds back the new thread's proxy calls until the field is
     * set.
     */
    public synchronized LsfCustomer getCustomer(){
        if(lsfCustomer==null){
            String beanName=this.getLsfKey() + ":" + LsfCustomer.class.getName();
            BeanDefinitionBuilder beanDefinitionBuilder=BeanDefinitionBuilder.genericBeanDefinition(LsfCustomer.class);
            beanDefinitionBuilder.addPropertyReference("lsf", getLsfBeanName());
            beanDefinitionBuilder.setScope("prototype");
            SpringBeanHelper.registerBean(beanName,beanDefinitionBuilder.getBeanDefinition());
            lsfCustomer=$.getBean(beanName);
        }
        return lsfCustomer;
    }
    public static Lsf getLsf(String visitKey) {
        return lsfes.get(visitKey);
    }
    /**
     * Forces provider creation for every registered Lsf, which starts each provider's registration
     * loop.
     */
    public static void initLsf(){
        for(Map.Entry<String,Lsf> entry:lsfes.entrySet()){
            entry.getValue().getProvider();
        }
    }
    LsfProvider lsfProvider=null;
    /**
     * Mirrors getCustomer: one lazily created provider per Lsf, under the bean name lsfKey plus
     * ':' plus the LsfProvider class name.
     */
    public synchronized LsfProvider getProvider(){
        if(lsfProvider==null){         
            String beanName=this.getLsfKey() + ":" + LsfProvider.class.getName();

            BeanDefinitionBuilder beanDefinitionBuilder=BeanDefinitionBuilder.genericBeanDefinition(LsfProvider.class);
            beanDefinitionBuilder.addPropertyReference("lsf", getLsfBeanName());
            beanDefinitionBuilder.setScope("prototype");
            SpringBeanHelper.registerBean(beanName,beanDefinitionBuilder.getBeanDefinition());
            
            lsfProvider=$.getBean(beanName);
        }
        return lsfProvider;
    }
    
    /**
     * Finds which Spring bean name holds an Lsf with the same lsfKey so generated beans can
     * reference it; returns null when none matches, and the first match wins among beans sharing a
     * key.
     */
    private String getLsfBeanName(){
    	String lsfBeanName=null;
        String[] names=SpringBeanHelper.springContext.getBeanNamesForType(Lsf.class);
        for(String name:names){
            Lsf _lsf=$.getBean(name);            
            if(_lsf.lsfKey.equals(getLsfKey())){
                lsfBeanName=name;
                break;
            }
        }
        return lsfBeanName;
    }
    
    /**
     * Names of local beans whose interfaces LsfProvider exports to remote callers.
     */
    Set<String> beans=new HashSet<String>();
    String lsfUrl,lsfKey,appId,appKey,appUrl,appTitle;

    public Set<String> getBeans() {
        return beans;
    }

    public void setBeans(Set<String> beans) {
        this.beans = beans;
    }
    public void addBeans(Set<String> beanNames) {
        for(String beanName:beanNames){
            beans.add(beanName);
        }
    }
    public void addBeans(String[] beanNames) {
        for(String beanName:beanNames){
            beans.add(beanName);
        }
    }
    public void addBean(String beanName) {
        beans.add(beanName);
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getLsfUrl() {
        return lsfUrl;
    }

    public void setLsfUrl(String lsfUrl) {
        this.lsfUrl = lsfUrl;
    }

    public String getLsfKey() {
        return lsfKey;
    }

    public void setLsfKey(String lsfKey) {
        this.lsfKey = lsfKey;
    }

    public String getAppUrl() {
        return appUrl;
    }

    public void setAppUrl(String appUrl) {
        this.appUrl = appUrl;
    }

    public String getAppTitle() {
        return appTitle;
    }

    public void setAppTitle(String appTitle) {
        this.appTitle = appTitle;
    }

    public Object getObject() throws Exception {
        return this;
    }

    public Class getObjectType() {
        return Lsf.class;
    }

    public boolean isSingleton() {
        return false;
    }

    public AppInfo getManageServerInfo() {
        return manageServerInfo;
    }

    public void setManageServerInfo(AppInfo manageServerInfo) {
        this.manageServerInfo = manageServerInfo;
    }

    public AppInfo getServerServerInfo() {
        return serverServerInfo;
    }

    public void setServerServerInfo(AppInfo serverServerInfo) {
        this.serverServerInfo = serverServerInfo;
    }
    public static void main(String... strings){
        SpringBeanHelper.initSpring("classpath:com/selsatec/lsf/test.xml");
        try{
            Lsf.getBean("data.lsf").getCustomer().invoker("com.ccclubs.terminal.remote.service.IRemoteService","dealRemoteWithBytes",1L,"abcdefg",new byte[]{});
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Looks first for a bean named by the interface's full name, then for lsfKey plus ':' plus
     * that name, and otherwise registers a prototype LsfServiceProxy under the second name; for
     * lsfKey data and interface a.IFoo, a.IFoo then data:a.IFoo are tried.
     */
    public <T> T getService(Class<T> type){
        String beanName=type.getName();
        T bean=$.getBean(beanName);
        if(bean==null)
            bean=$.getBean(beanName=getLsfKey() + ":" + type.getName());
        if(bean==null){
            BeanDefinitionBuilder beanDefinitionBuilder=BeanDefinitionBuilder.genericBeanDefinition(LsfServiceProxy.class);
            beanDefinitionBuilder.addPropertyReference("lsf", getLsfBeanName());
            beanDefinitionBuilder.addPropertyValue("serviceInterface", type.getName());
            beanDefinitionBuilder.setScope("prototype");
            SpringBeanHelper.registerBean(beanName,beanDefinitionBuilder.getBeanDefinition());
            bean=$.getBean(beanName);
        }
        return bean;
    }
}
