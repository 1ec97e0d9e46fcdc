/*
 * Plain holder of a WeChat user's profile, set once by the constructor. Its public fields can be
 * changed freely afterwards.
 */
package com.nnk.ka007.entity;

/**
 * 微信用户信息
 */
public class WeiXinUserInfo {
	public String nickname;
	public int sex;
	public String province;
	public String city;
	public String country;
	public String headimgurl; // 头像地址

	public WeiXinUserInfo(String nickname, int sex, String province, String city, String country,
			String headimgurl) {
		this.nickname = nickname;
		this.sex = sex;
		this.province = province;
		this.city = city;
		this.country = country;
		this.headimgurl = headimgurl;
	}
}
