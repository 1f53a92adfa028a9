/*
 * Binds list rows showing a number, a name and a price to a list of maps, and writes every edit of
 * the two EditTexts back into that list under "Name" and "Price". Each reused row keeps a
 * ViewHolder whose two MyTextWatcher objects are pointed at the row's position on every getView,
 * so typing updates the right map. Touch listeners record which row and which field was touched
 * last, and getView gives that field focus again, with the cursor at the end, whenever that row is
 * rebound.
 */
package com.example.zqebtest;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class ItemAdapter extends SimpleAdapter {
    /**
     * Holds the holder of the row currently being bound; it is only meaningful inside getView.
     */
    private ViewHolder mViewHolder;
    private List<Map<String, Object>> mList = null;
    /**
     * -1 means no field has been touched yet, so no row takes focus.
     */
    private int mTouchItemPosition = -1;
    private boolean mbName = true;	//是否触摸的是名称的EditText
    
    /**
     * Read only when a row view is first inflated, so it must be set before the list is shown;
     * reused rows keep their earlier enabled state.
     */
    public boolean mbUsePrice = true;
 
    private LayoutInflater mLayoutInflater;
 
    @SuppressWarnings("unchecked")
	public ItemAdapter(Context context, List<? extends Map<String, ?>> data,
            int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        mLayoutInflater = LayoutInflater.from(context);
        // Keeps the caller's list object itself, so edits are visible to the caller. The unchecked
        // cast assumes the maps accept String values.
        mList = (List<Map<String, Object>>) data;	//保存Data，后面要修改的地方
    }
 
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            mViewHolder = new ViewHolder();
            convertView = mLayoutInflater.inflate(R.layout.listitem, null);
 
            mViewHolder.mTVNo = (TextView) convertView.findViewById(R.id.tvNo);
            mViewHolder.mETName = (EditText) convertView.findViewById(R.id.etName);
            mViewHolder.mETPrice = (EditText) convertView.findViewById(R.id.etPrice);
            
            //禁止修改单价
            if(!mbUsePrice)
            	mViewHolder.mETPrice.setEnabled(false);
            
            mViewHolder.mETName.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The tag holds the row position that getView set last time it bound this
                    // view.
                    mTouchItemPosition = (Integer) v.getTag();
                    mbName = true;
                    // Returns false so the EditText still handles the touch itself.
                    return false;
                }
            });
            
            mViewHolder.mETPrice.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    mTouchItemPosition = (Integer) v.getTag();
                    mbName = false;
                    return false;
                }
            });
            
            mViewHolder.mTextWatcherName = new MyTextWatcher();
            mViewHolder.mTextWatcherPrice = new MyTextWatcher();
            
            mViewHolder.mTextWatcherName.mbName = true;
            mViewHolder.mTextWatcherPrice.mbName = false;
            
            mViewHolder.mETName.addTextChangedListener(mViewHolder.mTextWatcherName);
            
            mViewHolder.mETPrice.addTextChangedListener(mViewHolder.mTextWatcherPrice);
            
            // The watchers must know the position before the setText calls below, because those
            // calls trigger them.
            mViewHolder.updatePosition(position);
            
            convertView.setTag(mViewHolder);
 
        } else {
            mViewHolder = (ViewHolder) convertView.getTag();
            // Repointing before setText keeps the watcher callbacks from writing this row's text
            // into the map of the row this view showed before.
            mViewHolder.updatePosition(position);
        }
		mViewHolder.mTVNo.setText(String.format("%d", position+1));
		mViewHolder.mETName.setText(mList.get(position).get("Name").toString());//setText()会自动触发mTextWatcher中的afterTextChanged()，位置由mViewHolder.updatePosition(position) 来决定；
		mViewHolder.mETPrice.setText(mList.get(position).get("Price").toString());
        // These tags are what the touch listeners read to learn the row.
        mViewHolder.mETName.setTag(position);
        mViewHolder.mETPrice.setTag(position);
        
        if (mTouchItemPosition == position) {
            if (mbName) {
            	mViewHolder.mETName.requestFocus();
                mViewHolder.mETName.setSelection(mViewHolder.mETName.getText().length());	//将光标移动到文字最后面
            } else {
            	mViewHolder.mETPrice.requestFocus();
            	mViewHolder.mETPrice.setSelection(mViewHolder.mETPrice.getText().length());
            }
        } else {
        	// Clearing focus stops a reused view from keeping the focus it had while showing
        	// another row.
        	mViewHolder.mETName.clearFocus();
        	mViewHolder.mETPrice.clearFocus();
        }
        return convertView;
    }
    
    static final class ViewHolder {
        TextView mTVNo;
        EditText mETName;
        EditText mETPrice;
        MyTextWatcher mTextWatcherName;
        MyTextWatcher mTextWatcherPrice;
        
        public void updatePosition(int position) {
        	mTextWatcherName.updatePosition(position);
        	mTextWatcherPrice.updatePosition(position);
        }
    }
    
    class MyTextWatcher implements TextWatcher {
        private int mPosition;
        /**
         * True only for the name watcher; it picks which key afterTextChanged writes.
         */
        private boolean mbName = false;
 
        public void updatePosition(int position) {
            mPosition = position;
        }
 
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
 
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
 
        }
 
        @Override
        public void afterTextChanged(Editable s) {
            
            // Uses the position from the last updatePosition. The map is changed in place, and set
            // stores the same map back. The value is always stored as a String.
            Map<String, Object> map = mList.get(mPosition);
            if (mbName)	//修改名称
            	map.put("Name", s.toString());
            else
            	map.put("Price", s.toString());
            
            mList.set(mPosition, map);
        }
 
    }
}
