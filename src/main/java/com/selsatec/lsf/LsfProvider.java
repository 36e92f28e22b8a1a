/*
 * Provider-side thread that exports local beans and registers this server with the registry every
 * ten seconds. At startup it maps every interface implemented by each bean named in lsf.getBeans
 * to that bean's name and adds the interface names to the server description; invoker then
 * resolves an incoming call by interface, method name and argument types and runs it reflectively.
 */
package com.selsatec.lsf;

import com.selsatec.lsf.protocol.ILsfManager;
import com.selsatec.web.helper.$;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.ClassUtils;

public class LsfProvider extends Thread implements InitializingBean, FactoryBean {
    private Lsf lsf=null;
    private ILsfManager manager=null;
    private Map<String, String> interface_bean_mapping = new HashMap<String, String>();

    public void afterPropertiesSet() throws Exception {
        manager=lsf.getService(ILsfManager.class);
        $.trace("%%%%%%%%%%%%%%%%%%%",lsf.getBeans());
        for(String beanName:lsf.getBeans()){
            Object bean=$.getBean(beanName);
            if(bean==null)
                throw new LsfException("<lsf> - 无法根据[" + beanName + "]获取对象");
            // Every interface the bean implements is exported; if two beans share one, whichever
            // is visited later in the HashSet keeps it.
            for(Class<?> type:ClassUtils.getAllInterfaces(bean)){
                String serviceInterface=type.getName();
                interface_bean_mapping.put(serviceInterface,beanName);
                if(lsf.serverServerInfo!=null)
                    lsf.serverServerInfo.getInterfaces().add(serviceInterface);
            }
        }
        start();
    }

    public Object getObject() throws Exception {
        return this;
    }

    public Class getObjectType() {
        return LsfProvider.class;
    }

    public boolean isSingleton() {
        return false;
    }

    @Override
    public void run() {
        while(!isInterrupted()){
            try{
                regist();
            }catch(Exception ex){
                ex.printStackTrace();
            }
            try{
                Thread.sleep(10000);
            }catch(Exception ex){
                return;
            }
        }
    }

    public void regist(){
        // Without an appUrl there is no server description, so nothing is sent and regist stays
        // false.
        if(lsf.serverServerInfo==null)return ;
        
        // Set before the remote call, so a failing registration still stops invoker from calling
        // regist again; the loop keeps retrying it.
        regist = true;
        $.trace("<lsf> - 注册本地服务:" + $.json(lsf.serverServerInfo));
        $.trace("<lsf> - 注册返回 - " + manager.regist(lsf.getAppId(), lsf.getAppKey(), lsf.serverServerInfo));
    }

    public  boolean regist = false;
    public Object invoker(String visitKey, String serviceInterface, String methodName, Object[] args) throws Exception{
        if(!regist)regist();

        String beanName=interface_bean_mapping.get(serviceInterface);
        $.trace("消费者远程调用本服务",serviceInterface,methodName,beanName);
        if(beanName==null)
        	throw new LsfException("<lsf> - 无法根据接口<" + serviceInterface + ">获取bean");
        
        Object bean=$.getBean(beanName);

        // The first public method with the requested name and matching arguments wins; e.g.
        // arguments (1L, "abcdefg", new byte[]{}) match a method taking (Long, String, byte[]) or
        // (long, String, byte[]).
        for(Method method:ClassUtils.forName(serviceInterface,bean.getClass().getClassLoader()).getMethods()){
            if(method.getName().equals(methodName)&&matches(method.getParameterTypes(),args))
                return method.invoke(bean,args);
        }
        throw new NoSuchMethodException("<lsf> - 无法根据接口<" + serviceInterface + ">找到调用函数:" + methodName);
    }
    private static boolean matches(Class<?>[] types,Object[] args){
        // Null args count as zero arguments; a null element matches any non-primitive parameter
        // type.
        if(types.length!=(args==null?0:args.length))return false;
        for(int i=0;i<types.length;i++)
            if(!ClassUtils.isAssignableValue(types[i],args[i]))return false;
        return true;
    }
    public Lsf getLsf() {
        return lsf;
    }
    public void setLsf(Lsf lsf) {
        this.lsf = lsf;
    }
}
