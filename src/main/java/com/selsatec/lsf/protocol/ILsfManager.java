package com.selsatec.lsf.protocol;

import com.selsatec.lsf.entity.AppInfo;

import java.util.Set;

/**
 * Registration and login contract; login yields the matching AppInfo set.
 */
public interface ILsfManager {
	
	/**
	 * 注册应用
	 * @param userid
	 * @param pwd
	 * @param app
	 */
	public Boolean regist(String userid,String pwd,AppInfo app);
	
	/**
	 * 登录
	 * @param userid
	 * @param pwd
	 */
	public Set<AppInfo> login(String userid,String pwd);

}
