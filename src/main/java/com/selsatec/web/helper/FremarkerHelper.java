/*
 * Exposes static Java methods to FreeMarker templates as callable functions. When the class loads,
 * init reads /META-INF/selsatec.tld. For each "function" element it takes the name, function-class
 * and function-signature, resolves the Method by reflection, and stores a FremarkerHelper wrapping
 * it in the shared methods map under that name. executeFremarker puts the map into the data model
 * as "lz", so a template call such as ${lz.config("k")} reaches exec, which invokes the static
 * method with the template's arguments.
 */
package com.selsatec.web.helper;

import com.selsatec.web.util.SelsatecLogger;
import com.selsatec.xml.Item;
import com.selsatec.xml.Xml;

import freemarker.template.Configuration;
import freemarker.template.DefaultObjectWrapper;
import freemarker.template.Template;
import freemarker.template.TemplateMethodModel;
import freemarker.template.TemplateModelException;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fremarker类工具
 */
public class FremarkerHelper implements TemplateMethodModel {

	/**
	 * Shared static registry, filled by init; a later function with the same name replaces an
	 * earlier one.
	 */
	public static Map<String, TemplateMethodModel> methods = new HashMap<String, TemplateMethodModel>();	
	
	/**
	 * The wrapped method; exec invokes it with a null target, so it must be static.
	 */
	Method method=null;
	
	static{
		// Runs once when the class loads, so the registry is filled before getMethods or
		// executeFremarker is used.
		init();
	}
	
	/**
	 * 初始化方式列表
	 */
	@SuppressWarnings("unchecked")
	public static void init(){
		InputStream is=FremarkerHelper.class.getResourceAsStream("/META-INF/selsatec.tld");
		Xml xml=new Xml();

		try {
			xml.Parse(is);
		} catch (Exception e) {
			SelsatecLogger.info("初始化Lazy3q这Fremarker助手时出错");
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (Exception e) {
			}
		}
		
		Item root=xml.getRoot();
		List<Item> itemList=root.getItemList();
		
		for (Item item : itemList) {
			String name=item.getName();
			if(!name.equals("function")) continue;
			
			if($.equals(item.$("name").getValue(),"set")){
				System.out.println(item.$("name").getValue());
			}
			
			String markName=null;//标记名
			String methodName=null;//方法名
			Class clazz=null;//方法所在的类
			Class[] paramClass=new Class[]{};//参数类型
			Method method=null;
			
			List<Item> funcItems=item.getItemList();
			for(Item funcItem:funcItems){
				String nodeName=funcItem.getName();
				String nodeValue=funcItem.getValue();
				
				// Children with an empty name or value are ignored; when a child name repeats, the
				// last non-empty value wins.
				if(WebHelper.empty(nodeName)){
					continue;
				}
				if(WebHelper.empty(nodeValue)){
					continue;
				}
				
				if(nodeName.equals("name")){
					markName=nodeValue;
				}
				
				if(nodeName.equals("function-class")){
					try {
						clazz=Class.forName(nodeValue);
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
						continue;
					}
				}
				
				if(nodeName.equals("function-signature")){
					
					// Example: "java.lang.String config(java.lang.String)" gives group 1 "config"
					// and group 2 "java.lang.String". Whitespace must precede the method name, so
					// the signature needs a return type. "()" yields zero parameters.
					String regEx="\\s([^\\(]*)\\(([^\\)]*)\\)";
					Matcher match=Pattern.compile(regEx).matcher(nodeValue);
					if(match.find()){
						methodName=match.group(1);
						String methodParams=match.group(2);
						List<String> list=new ArrayList<String>();
						for(String str:methodParams.split(",")){
							if(WebHelper.empty(str)) continue;
							list.add(str);
						}
						
						paramClass=new Class[list.size()];
						for(int i=0;i<list.size();i++){
							// Class names are used exactly as split, without trimming. An
							// unresolved name leaves a null slot, so the getMethod lookup below
							// throws and the function is skipped.
							String className=list.get(i);
							try {
								paramClass[i]=Class.forName(className);
							} catch (ClassNotFoundException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
			
			//初始化失败的不加入系统方法表中
			if(WebHelper.empty(markName)){
				continue;
			}
			if(WebHelper.empty(methodName)){
				continue;
			}
			if(clazz==null){
				continue;
			}
			// Functions missing a name, a method name or a class, or whose method cannot be found,
			// are left out of the registry.
			try {
				method=clazz.getMethod(methodName,paramClass);
			} catch (Exception e) {
				e.printStackTrace();
				continue;
			}
			
			methods.put(markName, new FremarkerHelper(method));
			
			
		}
		
		
	}
	
	/**
	 * 构造函数
	 *
	 * @param method
	 */
	public FremarkerHelper(Method method){
		this.method=method;
	}
	
	@Override
	public Object exec(@SuppressWarnings("rawtypes") List arguments) throws TemplateModelException {
		Object value=null;
		try {
			// As a TemplateMethodModel, each argument arrives as a String, so the target method
			// needs String parameters matching the call's argument count. For example,
			// ${lz.set("abc",333)} passes "abc" and "333".
			value=method.invoke(null, arguments.toArray());
		} catch (Exception e) {
			throw new TemplateModelException(e);
		}
		// A null return is rendered as an empty string, so a template does not fail on a missing
		// value.
		return value==null?"":value;
	}
	
	/**
	 * 获取转换类
	 * <p>
	 * @return
	 */
	public static Map<String, TemplateMethodModel> getMethods(){
		return methods;
	}
	
	/**
	 * 执行
	 * <p>
	 * @param strTemplate
	 * @param params
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings({ "unchecked"})
	public static String executeFremarker(String strTemplate, Map params)throws Exception{
		
		// This modifies the caller's map: any existing "lz" entry is overwritten.
		params.put("lz", getMethods());
		
		// A new Configuration is built and the template parsed on every call; nothing is cached
		// between calls.
		Configuration config=new Configuration();
		config.setObjectWrapper(new DefaultObjectWrapper());
		
		BufferedReader reader=new BufferedReader(new StringReader(strTemplate));
		Template template=new Template(null,reader,config,"UTF-8");
		
		StringWriter out=new StringWriter();
		template.process(params, out);
		out.flush();
		return out.getBuffer().toString();	
	}
	
	public static void main(String...strings)throws Exception{
		
		Map root=new HashMap();
		root.put("string", "我日");
		String strTemplate="${lz.config(\"kv.cache.path\")}\r\n"
						  	+"${lz.uuid()}\r\n"
						  	+"${lz.set(\"abc\",333)}\r\n"
							+"${string}\r\n"
							+"${abc?if_exists}\r\n";
		System.out.println($.fremarker(strTemplate, root));
	}
}
