/*
 * Carries one recharge order as eight strings and lets it cross Android component boundaries as a
 * Parcelable. writeToParcel writes the fields in a fixed order and CREATOR reads them back through
 * the setters in that same order. The order list adapter uses the type code, value, discounted
 * price, time, trade state and mob of each item. Every field may be null, since readString and
 * writeString both accept null.
 */
package com.nnk.ka007.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class OrderItem implements Parcelable {

	private String rechargeType; //充值类型
	private String value;        // 充值面值或流量值
	private String disCountValue;// 折扣价格
	private String rechargeTime; //充值时间
	private String rechargeDate; //充值日期
	private String tradeState;   //交易状态
	private String orderId;      //订单id
	/**
	 * The number the order list formats for display: 11 characters for types 1 and 2, 16 or 19 for
	 * type 3.
	 */
	private String mob;
	public String getRechargeType() {
		return rechargeType;
	}
	public void setRechargeType(String rechargeType) {
		this.rechargeType = rechargeType;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	public String getDisCountValue() {
		return disCountValue;
	}
	public void setDisCountValue(String disCountValue) {
		this.disCountValue = disCountValue;
	}
	
	public String getRechargeTime() {
		return rechargeTime;
	}
	public void setRechargeTime(String rechargeTime) {
		this.rechargeTime = rechargeTime;
	}
	public String getTradeState() {
		return tradeState;
	}
	public void setTradeState(String tradeState) {
		this.tradeState = tradeState;
	}
	public String getRechargeDate() {
		return rechargeDate;
	}
	public void setRechargeDate(String rechargeDate) {
		this.rechargeDate = rechargeDate;
	}
	public String getOrderId() {
		return orderId;
	}
	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}
	public String getMob() {
		return mob;
	}
	public void setMob(String mob) {
		this.mob = mob;
	}
	@Override
	public int describeContents() {
		// Zero because the order holds only strings and no file descriptors.
		return 0;
	}
	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(rechargeType);
		parcel.writeString(value);
		parcel.writeString(disCountValue);
		parcel.writeString(rechargeTime);
		parcel.writeString(rechargeDate);
		parcel.writeString(tradeState);
		parcel.writeString(orderId);
		parcel.writeString(mob);
	}
	public static final Parcelable.Creator<OrderItem> CREATOR =new Parcelable.Creator<OrderItem>() {
		
		@Override
		public OrderItem[] newArray(int size) {
			return new OrderItem[size];
		}
		
		@Override
		public OrderItem createFromParcel(Parcel source) {
			// Reads each string back in the order writeToParcel wrote it; any mismatch would shift
			// values into the wrong fields.
			OrderItem orderItem = new OrderItem();
			orderItem.setRechargeType(source.readString());
			orderItem.setValue(source.readString());
			orderItem.setDisCountValue(source.readString());
			orderItem.setRechargeTime(source.readString());
			orderItem.setRechargeDate(source.readString());
			orderItem.setTradeState(source.readString());
			orderItem.setOrderId(source.readString());
			orderItem.setMob(source.readString());
			return orderItem;
		}
	};
}
