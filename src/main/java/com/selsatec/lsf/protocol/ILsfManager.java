package com.selsatec.lsf.protocol;

import com.selsatec.lsf.entity.AppInfo;

import java.util.Set;

/**
 * Registration and login contract; login yields the matching AppInfo set.
 */
public interface ILsfManager {
	
	/**
	 * 注册应用
	 * @param appId
	 * @param appKey
	 * @param serverInfo
	 */
	public Boolean regist(String appId,String appKey,AppInfo serverInfo);
	
	/**
	 * 登录
	 * @param appId
	 * @param appKey
	 */
	public Set<AppInfo> login(String appId,String appKey);

}
