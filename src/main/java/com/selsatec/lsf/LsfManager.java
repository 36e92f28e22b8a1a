package com.selsatec.lsf;

import com.selsatec.lsf.entity.AppInfo;
import com.selsatec.lsf.protocol.ILsfManager;

import java.util.HashSet;
import java.util.Set;

public class LsfManager implements ILsfManager {
    Set<AppInfo> server_mapping=new HashSet<AppInfo>();
    public LsfManager() { }

    public Set<AppInfo> login(String appId, String appKey) {
        return server_mapping;
    }
    public Boolean regist(String appId, String appKey, AppInfo serverInfo) {
        server_mapping.add(serverInfo);
        return true;
    }
}
