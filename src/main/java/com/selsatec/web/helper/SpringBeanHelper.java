/*
 * Keeps a static Spring BeanFactory and ApplicationContext so code that Spring does not manage can
 * look up beans. Spring's aware callbacks fill them when this class is declared as a bean, or
 * initSpring fills them by loading XML files. GetBean and registerBean read these fields and need
 * one of those paths to have run first.
 */
package com.selsatec.web.helper;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * 
 * spring bean 助手
 * 
 */
public class SpringBeanHelper implements BeanFactoryAware,
		ApplicationContextAware {

	
	private static BeanFactory beanFactory;

	public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
		SpringBeanHelper.beanFactory = beanFactory;
	}

	public void setApplicationContext(ApplicationContext context) throws BeansException {
		springContext = context;
		
	}

	public static <T> T GetBean(String id) {
		if(beanFactory==null){
			String strTips="请在你的spring配置中添加SpringHelper:<bean class=\"com.selsatec.web.helper.SpringBeanHelper\"/>\n";
			strTips+="如果您当前未加载spring,可以尝试在应用启动时手工加载spring,代码如：$.initSpring();";
			throw new RuntimeException(strTips);
		}
		// An unknown id returns null instead of throwing, while a missing factory throws with the
		// setup hints above.
		Object bean =  beanFactory.containsBean(id) ? beanFactory.getBean(id) : null;
		return (T)bean;
	}
	/**
	 * 初始化spring
	 */
	public static void initSpring(){
		// FileSystemXmlApplicationContext resolves this relative path against the working
		// directory.
		initSpring("WebRoot/WEB-INF/applicationContext-Priv.xml");
	}
	/**
	 * 加载spring配置文件 
	 * 
	 * @param configfiles
	 */
	public static void initSpring(String... configfiles) {
		// Only the first load takes effect: once a context exists, including one Spring supplied,
		// later calls do nothing even with other files.
		if(SpringBeanHelper.springContext==null){
		    System.setProperty("javax.xml.parsers.DocumentBuilderFactory","com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl");

			springContext = new FileSystemXmlApplicationContext(configfiles);
			beanFactory=springContext;
		}

	}
	/**
	 * 注册一个bean定义
	 * @param beanName bean名称
	 * @param definition bean定义
	 */
	public static void registerBean(String beanName,BeanDefinition definition) {
		// Needs springContext to be a ConfigurableApplicationContext whose bean factory is a
		// BeanDefinitionRegistry.
		ConfigurableApplicationContext context=(ConfigurableApplicationContext)SpringBeanHelper.springContext;
		BeanDefinitionRegistry beanDefinitionRegistry=(BeanDefinitionRegistry)context.getBeanFactory();
		beanDefinitionRegistry.registerBeanDefinition(beanName,definition);
	}

	public static ApplicationContext springContext=null;

	

}
