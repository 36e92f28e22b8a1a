/*
 * Registry side: regist adds a server description to a shared set and login returns that same live
 * set, both only for an appId whose configured key equals the given appKey.
 */
package com.selsatec.lsf;

import com.selsatec.lsf.entity.AppInfo;
import com.selsatec.lsf.protocol.ILsfManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class LsfManager implements ILsfManager {
    Set<AppInfo> server_mapping=Collections.synchronizedSet(new HashSet<AppInfo>());
    Map<String,String> apps=new HashMap<String,String>();
    public LsfManager() { }

    public Set<AppInfo> login(String appId, String appKey) {
        if(!allowed(appId, appKey))return null;
        return server_mapping;
    }
    public Boolean regist(String appId, String appKey, AppInfo serverInfo) {
        if(!allowed(appId, appKey))return false;
        server_mapping.add(serverInfo);
        return true;
    }
    private boolean allowed(String appId, String appKey) {
        // A null appKey or an appId missing from apps always fails.
        return appKey!=null&&appKey.equals(apps.get(appId));
    }
    public void setApps(Map<String, String> apps) {
        this.apps = apps;
    }
}
