/*
 * Turns a tree of nested maps into SQL fragments: reading the key "joins" gives left join clauses
 * and reading "definexs" gives " and ..." filter conditions, each built by walking every nested
 * IbatisMap value recursively. Each map stands for one model class, taken as the class that
 * declares the map's runtime class, so instances must belong to a member class of a model carrying
 * table and column annotations. The walk links each child to its parent, and a one-to-many join
 * marks the root so it stores "distinct" once the walk returns.
 */
package com.selsatec.util;

import com.selsatec.lang.column;
import com.selsatec.lang.database;
import com.selsatec.lang.like;
import com.selsatec.lang.primary;
import com.selsatec.lang.table;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * @描述 动态sql生成
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class IbatisMap extends HashMap {

	// Set by a joins or definexs walk to the map holding this one; before any walk, every map is
	// its own root.
	private IbatisMap parent=null;
	// Only turned on for the root, when a join runs from a primary key to a column that may repeat
	// rows.
	private Boolean distinct=false;
	/**
	 * @描述 取跟部
	 */
	private IbatisMap getRoot(){
		if(parent==null){
			return this;
		}
		return parent.getRoot();
	}
	@Override
	public Object put(Object key, Object value) {
		// A nested map put under a key that already holds one is merged into the existing map
		// rather than replacing it, and the given value is returned.
		if(value!=null&&value instanceof IbatisMap&&get(key)!=null){
			IbatisMap ibatisMap=(IbatisMap) this.get(key);
			IbatisMap ibatis=(IbatisMap)value;
			ibatisMap.putAll(ibatis);
			return value;
		}
		return super.put(key, value);
	}
	@Override
	public Object get(Object key){
		if(key==null){
			return null;
		}
		// These two keys are never stored; they are computed anew on every read.
		if(key.equals("definexs")){
			return this.getDefinexs();
		}
		if(key.equals("joins")){
			return this.getJoins();
		}
		return super.get(key);
	}
	private Object getJoins() {
		String strJoins="";
		Set keySet=this.keySet();
		for (Object key : keySet) {
			Object value=super.get(key);
			// Only nested IbatisMap values become joins, and a child's own clause is written
			// before its children's, so each alias exists before deeper clauses use it.
			if(value instanceof IbatisMap){
				IbatisMap map=(IbatisMap)value;
				map.parent=this;
				strJoins+=getJoinsSql(map);
				strJoins+=map.getJoins();
			}
		}
		// The children have already run here, so a distinct flag they raised on this root is seen
		// in the same call.
		if(distinct){
			this.put("distinct", "distinct");
		}
		return strJoins;
	}
	private Object getDefinexs() {
		String strDefinexs="";
		Set keySet=this.keySet();
		for (Object key : keySet) {
			Object value=super.get(key);
			if(value instanceof IbatisMap){
				IbatisMap map=(IbatisMap)value;
				map.parent=this;
				strDefinexs+=getDefinexsSql(map);
				strDefinexs+=map.getDefinexs();
			}
		}
		if(distinct){
			this.put("distinct", "distinct");
		}
		return strDefinexs;
	}
	public  String getJoinsSql(Map params){
		String sql="";
		Class thisClass=this.getClass().getDeclaringClass();
		Class modelClass=params.getClass().getDeclaringClass();

		// An alias is the "on" value, an underscore and the table name, e.g. on "user_id" with
		// table "user" gives user_id_user; without "on" it is the bare table name.
		String tableName=((params.get("on")==null?"":params.get("on")+"_")+getTable(modelClass));
		String thisTable=((this.get("on")==null?"":this.get("on")+"_")+getTable(thisClass));
		// If the current model has a column named by "on", it holds the key and the join is
		// current.on = joined primary key; otherwise it is current primary key = joined.on, which
		// can match many rows, so the root is marked distinct.
		if(haveColumn(thisClass,params.get("on"))){
			sql=" left join "+getDatabaseTable(modelClass)+" "+tableName+" on "+thisTable+"."+params.get("on")+"="+tableName+"."+getPKey(modelClass)+" ";
		}else{
			getRoot().distinct=true;
			sql=" left join "+getDatabaseTable(modelClass)+" "+tableName+" on "+thisTable+"."+getPKey(thisClass)+"="+tableName+"."+params.get("on")+" ";
		}
		if(params.get("definex")!=null){
			sql+=" and "+params.get("definex");
		}
		return sql;
	}

	
	public  String getDefinexsSql(Map params){
		String sql="";
		Class thisClass=this.getClass().getDeclaringClass();
		Class modelClass=params.getClass().getDeclaringClass();
		String tableName=(params.get("on")==null?"":params.get("on")+"_")+getTable(modelClass);
		String thisTable=((this.get("on")==null?"":this.get("on")+"_")+getTable(thisClass));
		Field[] fields=modelClass.getDeclaredFields();
		for (Field field : fields) {
			String strSql="";
			column columnAnno=null;
			String name=field.getName();
			// For each column field only the first form found is used: Start/End, Max/Min, In,
			// plain value, then Not alone; a Not entry is put verbatim before the condition.
			if((columnAnno=field.getAnnotation(column.class))!=null){
				if(params.get(name+"Start")!=null||params.get(name+"End")!=null){
					if(params.get(name+"Not")!=null){
						strSql+=" "+params.get(name+"Not")+" ";
					}
					strSql+="(";
					if(params.get(name+"End")!=null){
						// The upper bound comes first, so ageStart=18 and ageEnd=30 give ( t.age
						// <= 30 and  t.age >= 18).
						strSql+=" "+tableName+"."+columnAnno.value()+" <= "+toSql(params.get(name+"End"),false);
					}
					if(params.get(name+"Start")!=null&&params.get(name+"End")!=null){
						strSql+=" and ";
					}
					if(params.get(name+"Start")!=null){
						strSql+=" "+tableName+"."+columnAnno.value()+" >= "+toSql(params.get(name+"Start"),false);
					}
					strSql+=")";	
				}else if(params.get(name+"Max")!=null||params.get(name+"Min")!=null){
					if(params.get(name+"Not")!=null){
						strSql+=" "+params.get(name+"Not")+" ";
					}
					strSql+="(";
					if(params.get(name+"Max")!=null){
						strSql+=" "+tableName+"."+columnAnno.value()+" <= "+toSql(params.get(name+"Max"),false);
					}
					if(params.get(name+"Max")!=null&&params.get(name+"Min")!=null){
						strSql+=" and ";
					}
					if(params.get(name+"Min")!=null){
						strSql+=" "+tableName+"."+columnAnno.value()+" >= "+toSql(params.get(name+"Min"),false);
					}
					strSql+=")";
				}else if(params.get(name+"In")!=null){
					if(params.get(name+"Not")!=null){
						strSql+=" "+params.get(name+"Not")+" ";
					}
					// The In value is inserted as given, without quoting.
					strSql+=" "+tableName+"."+columnAnno.value()+" in ("+params.get(name+"In")+")";
				}else if(params.get(name)!=null){
					if(params.get(name+"Not")!=null){
						strSql+=" "+params.get(name+"Not")+" ";
					}
					String value=params.get(name)+"";
					// Percent signs are stripped only for the list check: [a,b] becomes 'a','b' in
					// an in list, while other values go unchanged to toSql, with like when the
					// field has the like annotation.
					value=value.replace("%", "");
					if(value.indexOf(",")>-1&&value.startsWith("[")&&value.endsWith("]")){
						value=value.replace("'", "''").replace(",", "','").replace("[", "'").replace("]", "'");
						strSql+=" "+tableName+"."+columnAnno.value()+" in ("+value+")";
					}else{
						strSql+=" "+tableName+"."+columnAnno.value()+(field.getAnnotation(like.class)!=null?" like ":" = ")+toSql(params.get(name),field.getAnnotation(like.class)!=null);
					}
				}else if(params.get(name+"Not")!=null){
					if(params.get(name+"Not")!=null){
						strSql+=" "+params.get(name+"Not")+" ";
					}
					strSql+="(";
					// Not alone makes a null test, which for String fields also matches empty
					// text.
					strSql+=tableName+"."+columnAnno.value()+" is null ";
					if(field.getType()==String.class){
						strSql+=" or length("+tableName+"."+columnAnno.value()+")<1";
					}
					strSql+=")";
				}
			}
			if(!strSql.equals("")){
				sql+=" and "+strSql;
			}
		}
		if(params.get("definex")!=null){
			sql+=" and "+params.get("definex");
		}
		return sql;
	}
	
	// Numbers go in bare, Dates as quoted yyyy-MM-dd HH:mm:ss, Booleans as 1 or 0, and other
	// values as quoted text with single quotes doubled; for like, missing % is added at each end,
	// so ab becomes '%ab%'.
	private static Object toSql(Object object,Boolean isLike) {
		if(Number.class.isAssignableFrom(object.getClass())){
			return object;
		}
		if(object.getClass()==Date.class){
			return "'"+new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date)object)+"'";
		}
		if(object.getClass()==Boolean.class||object.getClass()==boolean.class){	
			return ((Boolean)object)?1:0;
		}
		String strObject=object.toString().replaceAll("'", "''");
		if(isLike){
			if(!strObject.startsWith("%")){
				strObject="%"+strObject;
			}
			if(!strObject.endsWith("%")){
				strObject+="%";
			}
		}
		return "'"+strObject+"'";
	}
	
	private String getDatabaseTable(Class modelClass) {
		table tableAnno=(table)modelClass.getAnnotation(table.class);
		database databaseAnno=(database)modelClass.getAnnotation(database.class);
		if(databaseAnno==null){
			return tableAnno.value();
		}
		return databaseAnno.value()+"."+tableAnno.value();
	}
	private String getTable(Class modelClass){
		table tableAnno=(table)modelClass.getAnnotation(table.class);
		return tableAnno.value();
	}
	// Returns the column name of the first field marked primary, or null if none is.
	private static String getPKey(Class modelClass){
		Field[] fields=modelClass.getDeclaredFields();
		for (Field field : fields) {
			if(field.getAnnotation(primary.class)!=null){
				column columnAnno=field.getAnnotation(column.class);
				return columnAnno.value();
			}
		}
		return null;
	}
	// Compares column annotation values, not field names, so "on" must name a database column.
	private Boolean haveColumn(Class modelClass, Object object) {
		Field[] fields=modelClass.getDeclaredFields();
		for (Field field : fields) {
			column columnAnno=field.getAnnotation(column.class);
			if(columnAnno==null){
				continue;
			}
			if(columnAnno.value().equals(object)){
				return true;
			}
		}
		return false;
	}
}
