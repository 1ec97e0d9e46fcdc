/*
 * Backs a list of recharge orders: each row reads one OrderItem and fills six TextViews from it.
 * getView turns the item's recharge type code ("1", "2" or "3") into a localized name, a value
 * with the matching unit and a formatted account number, using formateRechargeNum for the number.
 * Rows are recycled through a ViewHolder stored in the view's tag, so findViewById runs only when
 * a row is first inflated. The adapter reads the list it was given directly, so changes to that
 * list show up on the next getView.
 */
package com.nnk.ka007.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nnk.ka007.R;
import com.nnk.ka007.entity.OrderItem;

import java.util.List;

public class OrderListAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater inflater;
    private List<OrderItem> datas;

    /**
     * Keeps the caller's list rather than a copy; the inflater is derived once from the context.
     */
    public OrderListAdapter(List<OrderItem> datas, Context context) {
        this.datas =  datas;
        this.mContext =  context;
        this.inflater = LayoutInflater.from(context);
    }
    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public Object getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is simply the position, so ids change when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A null convertView means no row is free to reuse: inflate one and cache its six
        // TextViews in the tag; otherwise take the cached holder back.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.order_list_item, null);
            viewHolder = new ViewHolder();
            viewHolder.order_name = (TextView) convertView.findViewById(R.id.order_name);
            viewHolder.money_num = (TextView) convertView.findViewById(R.id.money_num);
            viewHolder.money_pay = (TextView) convertView.findViewById(R.id.money_pay);
            viewHolder.recharge_num = (TextView)convertView.findViewById(R.id.recharge_num);
            viewHolder.order_time = (TextView) convertView.findViewById(R.id.order_time);
            viewHolder.order_state = (TextView)convertView.findViewById(R.id.order_state);
            convertView.setTag(viewHolder);

        } else
            viewHolder = (ViewHolder) convertView.getTag();
        // type starts as the raw code and is replaced by the localized name for codes 1 to 3; any
        // other code is shown as is in order_name.
        String type = datas.get(position).getRechargeType();
		if("1".equals(type)){
			type = mContext.getResources().getString(R.string.prepaid_recharge);
			viewHolder.money_num.setText(datas.get(position).getValue() + mContext.getResources().getString(R.string.rmb_value));
			viewHolder.recharge_num.setText(formateRechargeNum(datas.get(position).getMob(),1));
		}else if("2".equals(type)){
			type = mContext.getResources().getString(R.string.flow_recharge);
			boolean isG = false;
			String value = datas.get(position).getValue();
			// A value longer than 10 characters is shown untouched with the flow unit and is not
			// parsed.
			if(value != null && value.length() > 10){
				viewHolder.money_num.setText(datas.get(position).getValue() + mContext.getResources().getString(R.string.flow_value));
			}else{
				int v = 0;
				try {
					v = Integer.parseInt(value);
				} catch (NumberFormatException e) {
					// A missing value or one that is not a number keeps its string, as below 1000.
				}
				// Values of 1000 or more are shown in the larger unit with integer division:
				// "1500" becomes 1 with flow_value_G, while "500" stays "500" with flow_value.
				if(v >= 1000){
					v = v/1000;
					isG = true;
				}
				if(isG){
					viewHolder.money_num.setText(v + mContext.getResources().getString(R.string.flow_value_G));
				}else{
				  viewHolder.money_num.setText(datas.get(position).getValue() + mContext.getResources().getString(R.string.flow_value));
				}
			}
			viewHolder.recharge_num.setText(formateRechargeNum(datas.get(position).getMob(),2));
		}else if("3".equals(type)){
			type = mContext.getResources().getString(R.string.oil_recharge);
			viewHolder.money_num.setText(datas.get(position).getValue() + mContext.getResources().getString(R.string.rmb_value));
			viewHolder.recharge_num.setText(formateRechargeNum(datas.get(position).getMob(),3));
		}
        viewHolder.order_name.setText(type);
        // The discounted price is always shown with a leading minus sign, as money paid.
        viewHolder.money_pay.setText("-" + datas.get(position).getDisCountValue());
        viewHolder.order_time.setText(datas.get(position).getRechargeTime());
        viewHolder.order_state.setText(datas.get(position).getTradeState());
        return convertView;
    }
    
    /**
     * Type 3 masks a 16- or 19-character number as its first five characters, " **** " and its
     * last four, so "1234567890123456" gives "12345 **** 3456". Other types split an 11-character
     * number 3-4-4, so "12345678901" gives "123 4567 8901". Null or any other length gives "".
     */
    private String formateRechargeNum(String num,int type){
    	String ret = "";
    	if(type == 3){
    		if(num != null && (num.length() == 16 || num.length() == 19)){
    			ret = num.substring(0,5) + " **** " + num.substring(num.length() - 4,num.length());
    		}
    	}else{
    		if(num != null && num.length() == 11){
        		 ret = num.substring(0,3) + " " + num.substring(3,7)+" "+num.substring(7,11);
        	}
    	}
    	return ret;
    }

    /**
     * Holds the six TextViews found for one inflated row so a recycled row can be refilled without
     * searching its views again.
     */
    class ViewHolder {
        private TextView order_name, money_num, money_pay, recharge_num, order_time, order_state;
    }
}
