/*
 * Lists selectable accounts by login name, each row with a remove icon. Tapping the icon removes
 * that account from the shown list and refreshes the view. It then deletes the stored record
 * through UserDao.deleteUs and reports the login name to the SelectUserCallback given at
 * construction. The adapter keeps the caller's list reference, so a removal also changes the list
 * the caller passed in.
 */
package com.selvono.xinao.dianfen.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvono.xinao.dianfen.data.db.UserDao;
import com.selvono.xinao.dianfen.entity.UASel;
import com.selvono.xinao.icrm.R;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;

import java.util.ArrayList;
import java.util.List;

public class SelAdapter extends BaseAdapter {

    private List<UASel> UAlist = new ArrayList<>();
    private Context c;
    private UserDao mUserDao;
    private SelectUserCallback mCallback;

    /**
     * The passed list replaces the empty default and may be null, in which case getCount reports
     * zero rows.
     */
    public SelAdapter(Context c, List<UASel> UAlist, SelectUserCallback mCallback) {
        this.c = c;
        this.UAlist = UAlist;
        this.mCallback = mCallback;
        mUserDao = new UserDao(c);
    }

    @Override
    public int getCount() {
        if (UAlist != null) {
            return UAlist.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        if (UAlist != null) {
            return UAlist.get(position);
        }

        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView =  View.inflate(c, R.layout.item_select_account, null);
            holder.name = (TextView) convertView.findViewById(R.id.item_select_account_name);
            holder.cancel = (ImageView) convertView.findViewById(R.id.item_select_account_remove);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        UASel uaSel = UAlist.get(position);
        holder.name.setText(uaSel.getLoginName());
        // The row's account is stored on the remove icon each time the row is bound, so a click on
        // a recycled row acts on the account it now shows rather than the one it was first created
        // for.
        holder.cancel.setTag(uaSel);
        holder.cancel.setOnClickListener(onClickListener);

        return convertView;
    }

    class ViewHolder {
        TextView name;
        ImageView cancel;
    }

    /**
     * One listener instance serves every row and finds its account from the clicked view's tag;
     * List.remove(Object) drops the first element equal to it.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The enter and exit instrumentation calls bracket the handler body.
            NBSActionInstrumentation.onClickEventEnter(view, this);
            UASel userS = (UASel) view.getTag();
            UAlist.remove(userS);
            notifyDataSetChanged();
            String loginname = userS.getLoginName();
            mUserDao.deleteUs(loginname);
            mCallback.removeUser(loginname);
            NBSActionInstrumentation.onClickEventExit();
        }
    };

    public interface SelectUserCallback {
        public void removeUser(String loginName);
    }

}
