/*
 * Holds a page's display and permission settings, built from a JSON string or map: page-wide
 * flags, per-field flags, action permissions and submit definitions. fromMap builds each instance.
 * When it builds the default instance, it fills every unset permission with true. The getters fall
 * back to the Ctrl that $.getRequest returns for "DEFAULT.CTRL" when this one leaves a value
 * unset. The permission getters also AND the result with a request attribute of the same name. The
 * maps e, v, q and l answer per-field lookups through a field, then page, then default chain.
 * setObjectDefaultValue fills null fields of any object from the configured default strings.
 */
package com.selsatec.web.util;

import com.selsatec.web.helper.$;
import com.selsatec.web.helper.WebHelper;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Ctrl implements Serializable {

    /**
     * Set only by fromMap when bDefaultCtrl is true. It stops e, v, q and l from handing a lookup
     * to the default Ctrl, which would otherwise be this same instance again.
     */
    Boolean isDefault = false;

    String title = null;
    String action = null;
    String redirect = null;
    /**
     * These page-wide flags are consulted by e, v, q and l when a field has no value of its own.
     * Null means "ask the default Ctrl".
     */
    Boolean editable = null;// all field
    Boolean visible = null;// all field
    Boolean queryable = null;// all field
    Boolean listable = null;// all field

    /**
     * Null means unset, and the getters then take the default Ctrl's value.
     */
    Boolean canView = null;
    Boolean canQuery = null;
    Boolean canAdd = null;
    Boolean canEdit = null;
    Boolean canDel = null;
    Boolean canImport = null;
    Boolean canExport = null;
    Boolean canStats = null;
    /**
     * Per-index export permissions. A default Ctrl with none configured gets 14 true entries.
     */
    Boolean[] canExp = null;

    List<Map> submits = new ArrayList<Map>();

    public static class Submit {

        String name;
        String value;
    }

    /**
     * Per-field overrides, kept in fields under the field's name. A null flag defers to the
     * page-wide flag.
     */
    public static class FieldInfo {

        Boolean editable = null;// this field
        Boolean visible = null;// this field
        Boolean queryable = null;// this field
        Boolean listable = null;// this field
        /**
         * Kept as a string; setObjectDefaultValue converts it to the target field's type.
         */
        String defaultValue = null;
    }
    Map<String, FieldInfo> fields = new HashMap<String, FieldInfo>();

    /**
     * Returns null for an empty string. Otherwise it passes whatever WebHelper.eval returns to
     * fromMap, which also returns null for a null map.
     */
    public static Ctrl fromJsonString(String jsonString, Boolean bDefaultCtrl) {
        if ($.empty(jsonString)) {
            return null;
        }
        return fromMap(WebHelper.eval(jsonString), bDefaultCtrl);
    }

    /**
     * Each value is cast straight to its expected type, so a key holding another type (for example
     * a list for canExp) throws ClassCastException, and a missing key leaves the field null.
     * bDefaultCtrl is unboxed, so passing null throws NullPointerException.
     */
    public static Ctrl fromMap(Map map, Boolean bDefaultCtrl) {
        if (map == null) {
            return null;
        }
        Ctrl ctrl = new Ctrl();

        ctrl.title = (String) map.get("title");
        ctrl.action = (String) map.get("action");

        ctrl.editable = (Boolean) map.get("editable");
        ctrl.visible = (Boolean) map.get("visible");
        ctrl.queryable = (Boolean) map.get("queryable");
        ctrl.listable = (Boolean) map.get("listable");

        ctrl.canView = (Boolean) map.get("canView");
        ctrl.canQuery = (Boolean) map.get("canQuery");
        ctrl.canAdd = (Boolean) map.get("canAdd");
        ctrl.canEdit = (Boolean) map.get("canEdit");
        ctrl.canDel = (Boolean) map.get("canDel");
        ctrl.canImport = (Boolean) map.get("canImport");
        ctrl.canExport = (Boolean) map.get("canExport");
        ctrl.canStats = (Boolean) map.get("canStats");
        // The entries are copied into a new array, so later changes to the map's array do not
        // reach this Ctrl.
        Boolean[] exps = (Boolean[]) map.get("canExp");
        if (exps != null) {
            ctrl.canExp = new Boolean[exps.length];
            for (int i = 0; i < exps.length; i++) {
                ctrl.canExp[i] = exps[i];
            }
        }

        ctrl.redirect = (String) map.get("redirect");
        // The permission getters unbox the default Ctrl's flags directly. Filling every unset flag
        // with true here keeps those getters from meeting null and makes "allowed" the fallback.
        if (bDefaultCtrl) {
            ctrl.isDefault = true;
            if (ctrl.canView == null) {
                ctrl.canView = true;
            }
            if (ctrl.canQuery == null) {
                ctrl.canQuery = true;
            }
            if (ctrl.canAdd == null) {
                ctrl.canAdd = true;
            }
            if (ctrl.canEdit == null) {
                ctrl.canEdit = true;
            }
            if (ctrl.canDel == null) {
                ctrl.canDel = true;
            }
            if (ctrl.canImport == null) {
                ctrl.canImport = true;
            }
            if (ctrl.canExport == null) {
                ctrl.canExport = true;
            }
            if (ctrl.canStats == null) {
                ctrl.canStats = true;
            }
            if (ctrl.canExp == null) {
                ctrl.canExp = new Boolean[]{true, true, true, true, true, true, true, true, true, true, true, true, true, true};
            }
            if ($.getRequest("CTRL") == null) {
                $.setRequest("CTRL", new Ctrl());
            }
        }

        // Each value must itself be a map. Flags missing from it stay null, so that field defers
        // to the page-wide flag.
        Map<String, Map> mapFields = (Map) map.get("fields");
        if (mapFields != null) {
            Set<String> keys = mapFields.keySet();
            Iterator<String> ikeys = keys.iterator();
            String key;
            while (ikeys.hasNext()) {
                key = ikeys.next();
                Map fieldMap = mapFields.get(key);
                FieldInfo f = new FieldInfo();
                f.defaultValue = $.str(fieldMap.get("defaultValue"));
                f.visible = (Boolean) fieldMap.get("visible");
                f.editable = (Boolean) fieldMap.get("editable");
                f.listable = (Boolean) fieldMap.get("listable");
                f.queryable = (Boolean) fieldMap.get("queryable");
                ctrl.fields.put(key, f);
            }
        }

        // The map's list is stored as is, not copied; without a "submits" key the empty list from
        // the initializer remains.
        List<Map> submits = (List<Map>) map.get("submits");
        if (submits != null) {
            ctrl.submits = submits;
        }

        //****************batchs start
        ctrl.setBatch((String) map.get("visibles"), "visible");
        // The batch lists run after the per-field entries, so a name in "editables" ends with
        // editable=true even if its own entry said false.
        ctrl.setBatch((String) map.get("editables"), "editable");
        ctrl.setBatch((String) map.get("listables"), "listable");
        ctrl.setBatch((String) map.get("queryables"), "queryable");
        //****************batchs end

        return ctrl;
    }

    /**
     * Splits a comma list, trims each name, and sets the FieldInfo property called fieldName to
     * true by reflection. Names with no entry get a new one. Example: "name, age" with "visible"
     * makes fields.get("name").visible and fields.get("age").visible true. An unknown fieldName
     * makes getDeclaredField throw, so the stack trace is printed and nothing changes.
     */
    private void setBatch(String strBatchs, String fieldName) {
        if ($.empty(strBatchs)) {
            return;
        }
        String[] array = strBatchs.split(",");
        Field field;
        try {
            field = FieldInfo.class.getDeclaredField(fieldName);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        if (field == null) {
            return;
        }
        field.setAccessible(true);
        for (String item : array) {
            String key = $.trim(item);
            FieldInfo fieldSet = fields.get(key);
            if (fieldSet == null) {
                fieldSet = new FieldInfo();
                fields.put(key, fieldSet);
            }
            try {
                field.set(fieldSet, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only fields declared directly on the object's class are walked; getDeclaredFields leaves out
     * inherited ones. Field.get returns a boxed, non-null value for a primitive, so only
     * reference-type fields that are null get filled. A conversion failure, such as "abc" for an
     * Integer field, is caught for that field alone, and the loop goes on.
     */
    public void setObjectDefaultValue(Object object) {
        if (fields == null) {
            return;
        }
        Field[] fields = object.getClass().getDeclaredFields();
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                if (field.get(object) == null) {
                    FieldInfo fieldInfo = this.fields.get(field.getName());
                    if (fieldInfo == null
                            || fieldInfo.defaultValue == null) {
                        continue;
                    }

                    Class classType = getClassFromPrimitive(field.getType());
                    Object objectValue = fieldInfo.defaultValue;
                    if (objectValue == null) {
                        continue;
                    }
                    String sObjectValue = objectValue.toString();
                    if ($.empty(sObjectValue)) {
                        continue;
                    }
                    Object convertValue = null;
                    // This branch matches classes whose direct superclass is Number and calls
                    // their static valueOf(String), for example Integer.valueOf("5"). If such a
                    // class has no valueOf(String), getMethod throws and the catch skips the
                    // field.
                    if (classType.getSuperclass() == Number.class) {
                        convertValue = classType.getMethod("valueOf", String.class).invoke(null, sObjectValue);
                    } else if (classType == String.class) {
                        convertValue = sObjectValue;
                    } else if (classType == Date.class) {
                        // The string is read as milliseconds since the epoch, so "0" gives
                        // 1970-01-01T00:00:00Z. For any other type convertValue stays null, which
                        // leaves the field null.
                        convertValue = new Date(Long.valueOf(sObjectValue));
                    }
                    field.set(object, convertValue);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Maps the six numeric primitives to their wrapper classes. A non-primitive class comes back
     * unchanged, and boolean, char and void give null.
     */
    public static Class getClassFromPrimitive(Class classType) {
        if (!classType.isPrimitive()) {
            return classType;
        }
        String className = classType.getName();
        if (className.equals("byte")) {
            return Byte.class;
        }
        if (className.equals("short")) {
            return Short.class;
        }
        if (className.equals("int")) {
            return Integer.class;
        }
        if (className.equals("long")) {
            return Long.class;
        }
        if (className.equals("float")) {
            return Float.class;
        }
        if (className.equals("double")) {
            return Double.class;
        }
        return null;
    }

    /**
     * If this Ctrl's value is null, the default Ctrl's value is returned; getAction and
     * getRedirect follow the same rule.
     */
    public String getTitle() {
        Ctrl defaultCtrl = (Ctrl) $.getRequest("DEFAULT.CTRL");
        if (title == null && defaultCtrl != null) {
            return defaultCtrl.title;
        }
        return title;
    }

    public String getAction() {
        Ctrl defaultCtrl = (Ctrl) $.getRequest("DEFAULT.CTRL");
        if (action == null && defaultCtrl != null) {
            return defaultCtrl.action;
        }
        return action;
    }

    public String getRedirect() {
        Ctrl defaultCtrl = (Ctrl) $.getRequest("DEFAULT.CTRL");
        if (redirect == null && defaultCtrl != null) {
            return defaultCtrl.redirect;
        }
        return redirect;
    }

    /**
     * The flag comes from this Ctrl, or from the default Ctrl when this one is unset, and is ANDed
     * with the request's canView attribute. Example: canView null, default canView true and
     * request canView true gives true; the same with the request attribute absent gives false.
     */
    public Boolean getCanView() {
        Ctrl defaultCtrl = (Ctrl) $.getRequest("DEFAULT.CTRL");
        if (canView == null && defaultCtrl != null) {
            if (!(defaultCtrl.canView && $.or((Boolean) $.getRequest("canView"), false))) {
                return false;
            }
        } else {
            if (!($.or(canView, false) && $.or((Boolean) $.getRequest("canView"), false))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same two-part check as getCanView, applied to canQuery.
     */
    public Boolean getCanQuery() {
        Ctrl defaultCtrl = (Ctrl) $.getRequest("DEFAULT.CTRL");
        if (canQuery == null && defaultCtrl != null) {
            if (!(defaultCtrl.canQuery && $.or((Boolean) $.getRequest("canQuery"), false))) {
                return false;
            }
        } else {
            if (!($.or(canQuery, false) && $.or((Boolean) $.getRequest("canQuery"), false))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same two-part check as getCanView, applied to canAdd.
     */
    public Boolean getCanAdd() {
        Ctrl defaultCtrl = (Ctrl) $.getRequest("DEFAULT.CTRL");
        if (canAdd == null && defaultCtrl != null) {
            if (!(defaultCtrl.canAdd && $.or((Boolean) $.getRequest("canAdd"), false))) {
                return false;
            }
        } else {
            if (!($.or(canAdd, false) && $.or((Boolean) $.getRequest("canAdd"), false))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same two-part check as getCanView, applied to canEdit.
     */
    public Boolean getCanEdit() {
        Ctrl defaultCtrl = (Ctrl) $.getRequest("DEFAULT.CTRL");
        if (canEdit == null && defaultCtrl != null) {
            if (!(defaultCtrl.canEdit && $.or((Boolean) $.getRequest("canEdit"), false))) {
                return false;
            }
        } else {
            if (!($.or(canEdit, false) && $.or((Boolean) $.getRequest("canEdit"), false))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same two-part check as getCanView, applied to canDel.
     */
    public Boolean getCanDel() {
        Ctrl defaultCtrl = (Ctrl) $.getRequest("DEFAULT.CTRL");
        if (canDel == null && defaultCtrl != null) {
            if (!(defaultCtrl.canDel && $.or((Boolean) $.getRequest("canDel"), false))) {
                return false;
            }
        } else {
            if (!($.or(canDel, false) && $.or((Boolean) $.getRequest("canDel"), false))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same two-part check as getCanView, applied to canImport.
     */
    public Boolean getCanImport() {
        Ctrl defaultCtrl = (Ctrl) $.getRequest("DEFAULT.CTRL");
        if (canImport == null && defaultCtrl != null) {
            if (!(defaultCtrl.canImport && $.or((Boolean) $.getRequest("canImport"), false))) {
                return false;
            }
        } else {
            if (!($.or(canImport, false) && $.or((Boolean) $.getRequest("canImport"), false))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same two-part check as getCanView, applied to canExport.
     */
    public Boolean getCanExport() {
        Ctrl defaultCtrl = (Ctrl) $.getRequest("DEFAULT.CTRL");
        if (canExport == null && defaultCtrl != null) {
            if (!(defaultCtrl.canExport && $.or((Boolean) $.getRequest("canExport"), false))) {
                return false;
            }
        } else {
            if (!($.or(canExport, false) && $.or((Boolean) $.getRequest("canExport"), false))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same two-part check as getCanView, applied to canStats.
     */
    public Boolean getCanStats() {
        Ctrl defaultCtrl = (Ctrl) $.getRequest("DEFAULT.CTRL");
        if (canStats == null && defaultCtrl != null) {
            if (!(defaultCtrl.canStats && $.or((Boolean) $.getRequest("canStats"), false))) {
                return false;
            }
        } else {
            if (!($.or(canStats, false) && $.or((Boolean) $.getRequest("canStats"), false))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Each entry is this Ctrl's flag ANDed with the request's; an unset flag counts as false. The
     * result has as many entries as the shorter array. Example: 14 default entries with no request
     * attribute give 11 entries, all false.
     */
    public Boolean[] getCanExp() {
        Ctrl defaultCtrl = (Ctrl) $.getRequest("DEFAULT.CTRL");
        Boolean[] tempCanExp = canExp;
        if (canExp == null && defaultCtrl != null) {
            tempCanExp = defaultCtrl.canExp;
        }
        Boolean[] requestCanExp = $.or((Boolean[]) $.getRequest("canExp"), new Boolean[]{false, false, false, false, false, false, false, false, false, false, false});
        // When neither this Ctrl nor the default has an array, an array of nulls as long as the
        // request's is used, so every result entry comes out false.
        if (tempCanExp == null) {
            tempCanExp = new Boolean[requestCanExp.length];
        }
        Boolean[] resultCanExp = new Boolean[Math.min(requestCanExp.length, tempCanExp.length)];
        for (int i = 0; i < resultCanExp.length; i++) {
            resultCanExp[i] = $.or(tempCanExp[i], false) && requestCanExp[i];
        }
        return resultCanExp;
    }

    /**
     * An empty own list counts as unset here, so an empty "submits" array in the config still
     * falls back to the default Ctrl's list.
     */
    public List<Map> getSubmits() {
        Ctrl defaultCtrl = (Ctrl) $.getRequest("DEFAULT.CTRL");
        if ((submits == null || submits.isEmpty()) && defaultCtrl != null) {
            return defaultCtrl.submits;
        }
        return submits;
    }

    /**
     * Only get is overridden, so lookups are computed on each call and nothing is ever stored in
     * the map. A key resolves first to that field's editable flag, then to this Ctrl's page-wide
     * editable, then to the default Ctrl's e. Example: with no field entry, editable null and the
     * default having editable=true, get("name") returns true; if nothing is set anywhere, it
     * returns null.
     */
    public HashMap e = new HashMap() {
        @Override
        public Object get(Object key) {
            FieldInfo fieldSet = fields.get(key);
            if (fieldSet != null && fieldSet.editable != null) {
                return fieldSet.editable;
            }
            if (editable != null) {
                return editable;
            }
            Ctrl defaultCtrl = (Ctrl) $.getRequest("DEFAULT.CTRL");
            // The isDefault check ends the chain at the default Ctrl, so the lookup recurses at
            // most one level.
            if (defaultCtrl != null && !isDefault) {
                return defaultCtrl.e.get(key);
            }
            return null;
        }
    };

    /**
     * Same field, page, default chain as e, resolving the visible flags.
     */
    public HashMap v = new HashMap() {
        @Override
        public Object get(Object key) {
            FieldInfo fieldSet = fields.get(key);
            if (fieldSet != null && fieldSet.visible != null) {
                return fieldSet.visible;
            }
            if (visible != null) {
                return visible;
            }
            Ctrl defaultCtrl = (Ctrl) $.getRequest("DEFAULT.CTRL");
            if (defaultCtrl != null && !isDefault) {
                return defaultCtrl.v.get(key);
            }
            return null;
        }
    };

    /**
     * Same field, page, default chain as e, resolving the queryable flags.
     */
    public HashMap q = new HashMap() {
        @Override
        public Object get(Object key) {
            FieldInfo fieldSet = fields.get(key);
            if (fieldSet != null && fieldSet.queryable != null) {
                return fieldSet.queryable;
            }
            if (queryable != null) {
                return queryable;
            }
            Ctrl defaultCtrl = (Ctrl) $.getRequest("DEFAULT.CTRL");
            if (defaultCtrl != null && !isDefault) {
                return defaultCtrl.q.get(key);
            }
            return null;
        }
    };

    /**
     * Same field, page, default chain as e, resolving the listable flags.
     */
    public HashMap l = new HashMap() {
        @Override
        public Object get(Object key) {
            FieldInfo fieldSet = fields.get(key);
            if (fieldSet != null && fieldSet.listable != null) {
                return fieldSet.listable;
            }
            if (listable != null) {
                return listable;
            }
            Ctrl defaultCtrl = (Ctrl) $.getRequest("DEFAULT.CTRL");
            if (defaultCtrl != null && !isDefault) {
                return defaultCtrl.l.get(key);
            }
            return null;
        }
    };

    public HashMap getE() {
        return e;
    }

    public HashMap getV() {
        return v;
    }

    public HashMap getQ() {
        return q;
    }

    public HashMap getL() {
        return l;
    }
}
