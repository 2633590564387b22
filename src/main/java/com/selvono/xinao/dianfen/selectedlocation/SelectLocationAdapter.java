/*
 * Shows AMap PoiItem search results in a RecyclerView and keeps a single check mark on one row.
 * onBindViewHolder hides every view, then shows one of three layouts: a content row for position 0
 * when isSelect is false, a not-found row when the list holds one item without coordinates, or
 * otherwise the title and address. The checked row is tracked in mPosition, which both binding and
 * the click handler read and change. A click moves the check mark directly on the holders that are
 * on screen and then reports the row to the listener from setOnListClickListener.
 */
package com.selvono.xinao.dianfen.selectedlocation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.amap.api.services.core.PoiItem;
import com.selvono.xinao.icrm.R;

import java.util.List;

public class SelectLocationAdapter extends RecyclerView.Adapter{
    private Context mContext;
    private List<PoiItem> myList;
    /**
     * Index of the checked row; starting at 0 checks the first row. The click handler treats -1 as
     * no row checked.
     */
    public int mPosition =0;
    private onLitsClick mOnListClick;
    private RecyclerView myRecyView;
    /**
     * When false, row 0 is drawn as a content row instead of a POI title and address.
     */
    private boolean isSelect;

    public SelectLocationAdapter(Context context, List<PoiItem> myList,RecyclerView myRecyView) {
        this.mContext = context;
        this.myList = myList;
        this.myRecyView= myRecyView;
    }
    /**
     * The three-argument constructor leaves isSelect false, so only this one can turn off the
     * special row 0.
     */
    public SelectLocationAdapter(Context context, List<PoiItem> myList,RecyclerView myRecyView,boolean isSelect) {
        this.mContext = context;
        this.myList = myList;
        this.myRecyView= myRecyView;
        this.isSelect= isSelect;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_select_location, parent, false);
        RecyclerView.ViewHolder holder = new Myviewholders(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        final Myviewholders myviewholders = (Myviewholders) holder;
        // Holders are recycled, so every view is hidden first to stop visibility left over from an
        // earlier binding.
        myviewholders.tvContent.setVisibility(View.GONE);
        myviewholders.tvTitle.setVisibility(View.GONE);
        myviewholders.tvLocation.setVisibility(View.GONE);
        myviewholders.mIvCheck.setVisibility(View.GONE);
        if (position==0&&!isSelect){
            myviewholders.tvContent.setVisibility(View.VISIBLE);
        }else if (myList.size()==1&&myList.get(0).getLatLonPoint()==null){
            myviewholders.tvContent.setVisibility(View.VISIBLE);
            myviewholders.tvContent.setText("未检索到地址");
        }else {
            myviewholders.tvTitle.setVisibility(View.VISIBLE);
            myviewholders.tvLocation.setVisibility(View.VISIBLE);
            myviewholders.tvTitle.setText(myList.get(position).getTitle());
            // The district name and the snippet are joined with no separator.
            myviewholders.tvLocation.setText(myList.get(position).getAdName()+myList.get(position).getSnippet());
        }
        // For example, with mPosition 2 only the holder bound at position 2 shows the check mark.
        if (mPosition ==position){
            myviewholders.mIvCheck.setVisibility(View.VISIBLE);
        }
        myviewholders.mRelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A list holding only the empty placeholder item is the not-found row, so clicks
                // on it are ignored and the listener is not called.
                if (myList.size()==1&&myList.get(0).getLatLonPoint()==null){
                    return;
                }
                if (mPosition !=position){
                    // With -1 there is no previous mark to clear, so only the clicked row's holder
                    // is updated.
                    if (mPosition==-1){
                        Myviewholders holder = (Myviewholders) myRecyView.findViewHolderForLayoutPosition(position);
                        mPosition = position;
                        holder.mIvCheck.setVisibility(View.VISIBLE);
                    }else {
                        // Clear the previous check mark; rebind it if its holder is off screen
                        Myviewholders holder = (Myviewholders) myRecyView.findViewHolderForLayoutPosition(mPosition);
                        if (holder!=null){
                            holder.mIvCheck.setVisibility(View.GONE);
                        }else{
                            // notifyItemChanged rebinds later, after mPosition has been changed
                            // below, so the old row binds without its check mark.
                            notifyItemChanged(mPosition);
                        }
                        mPosition = position;
                        // The clicked row is on screen, so its holder is looked up at its layout
                        // position.
                        Myviewholders holderChange = (Myviewholders) myRecyView.findViewHolderForLayoutPosition(mPosition);
                        holderChange.mIvCheck.setVisibility(View.VISIBLE);
                    }
                }
                // This runs on every accepted click, including a second click on the row that is
                // already checked. The listener must be set before any click.
                mOnListClick.setonList(v,position);
            }
        });
    }

    @Override
    public int getItemCount() {
        // The count includes the placeholder item, so an empty search still shows one not-found
        // row.
        return myList.size();
    }

    /**
     * Callback that receives the clicked row view and its adapter position.
     */
    public interface onLitsClick {
        void setonList(View view,int position);
    }
    public void setOnListClickListener(onLitsClick mOnListClick){
        this.mOnListClick = mOnListClick;
    }
    /**
     * Looks up the row's views by id once when the holder is created, so binding can reuse them.
     */
    public class Myviewholders extends RecyclerView.ViewHolder {
        private RelativeLayout mRelLayout;
        private TextView tvContent;
        private TextView tvTitle;
        private TextView tvLocation;
        private ImageView mIvCheck;

        public Myviewholders(View itemView) {
            super(itemView);
            mIvCheck = itemView.findViewById(R.id.iv_select);
            tvContent = itemView.findViewById(R.id.tv_content);
            tvTitle = itemView.findViewById(R.id.tv_title);
            tvLocation = itemView.findViewById(R.id.tv_location);
            mRelLayout = itemView.findViewById(R.id.rellayout);
        }
    }
}
