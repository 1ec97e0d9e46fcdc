/*
 * Formats a phone number as it is typed: when the text reaches 11 characters it is rewritten as "3
 * 4 4" groups separated by spaces, and deleting from a full 13-character formatted number clears
 * the whole field. A TextWatcher registered in init records the old length before each edit and
 * hands the new text to show. The isRun flag lets show skip the watcher call caused by its own
 * setText. A tap on the right-hand compound drawable clears the text, and the long-press selection
 * menu is disabled.
 */
package com.nnk.ka007.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.EditText;

import com.nnk.ka007.interfaces.EditTextChangeCallBack;

public class PhoneNumrEditText extends EditText {
    private static final String TAG = "PhoneNumrEditText";
    
    /**
     * True only between a setText made by show and the watcher call that setText triggers; that
     * nested call sees it, resets it to false and returns without reformatting.
     */
    private boolean isRun = false;
    private String inputStr = "";   //输入的字符串，默认为空字符串。
    private EditTextChangeCallBack mEditTextChangeCallBack = null;
    /**
     * Length of the text just before the latest edit, set in beforeTextChanged; show compares it
     * with the new length to detect a deletion from a full formatted number.
     */
    private int strLength = 0;
    private int selectionStart;
    int afterLen = 0;
    
    public PhoneNumrEditText(Context context) {
        this(context,null);
    }
    
    public PhoneNumrEditText(Context context, AttributeSet attrs) {
        this(context,attrs,android.R.attr.editTextStyle);
    }
    
    public PhoneNumrEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    private void init(){
        addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int count, int after) {
                Log.d(TAG, "onTextChanged");
                show(s);
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // This also runs for the setText calls made by show, so strLength always reflects
                // the text as it stood just before the most recent change.
                strLength = s.toString().length();
                selectionStart = getSelectionStart();
                beforeLen = s.length();
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                // afterTextChanged also fires for show's own reformatting setText, so the callback
                // can run more than once for a single keystroke.
                if(mEditTextChangeCallBack != null){
                    mEditTextChangeCallBack.editTextChanged();
                }
            }
        });
        
        // 禁用长按弹出的文本选择菜单
        setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            
            @Override
            public void onDestroyActionMode(ActionMode arg0) {
            }
            
            // Returning false here stops the selection action mode from starting, so no copy or
            // paste menu appears on long press.
            @Override
            public boolean onCreateActionMode(ActionMode arg0, Menu arg1) {
                return false;
            }
            
            @Override
            public boolean onActionItemClicked(ActionMode arg0, MenuItem arg1) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode arg0, Menu arg1) {
                return false;
            }
        });
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Index 2 is the right-hand drawable. A release whose x lies between the width minus
            // the total right padding and the width minus the plain padding lands on that
            // drawable. For example, with width 600, total 80 and pad 10, any x between 520 and
            // 590 clears the field.
            Drawable drawable = getCompoundDrawables()[2];
            // 如果右边没有图片，不再处理
            if (drawable != null) {
                int total = getTotalPaddingRight();
                int pad = getPaddingRight();
                if(event.getX() > (getWidth() - total) && event.getX() < (getWidth() - pad)){
                    setText("");
                }
            }
        }        
        // The event is still passed to EditText, so its normal focus and cursor handling keep
        // working after a clear.
        return super.onTouchEvent(event);
    }

    
    
    private void show(CharSequence s){
        Log.d(TAG, "show is Run = " + isRun);
        if(isRun){
            isRun = false;
            return;
        }
        
        
        inputStr = "";
        String newStr = s.toString();
        
        Log.d(TAG, "strLength = "+ strLength + "newStr len = " + newStr.length());
        
        // A deletion from a full "138 1234 5678" leaves a broken group, so the whole field is
        // emptied instead. isRun is set first because setText("") re-enters show.
        if(strLength == 13 && newStr.length() < strLength ){
            isRun = true;
            setText("");
            return;
        }
        
        // Eleven characters means raw digits: "13812345678" becomes "138 1234 5678", which is
        // 3+1+4+1+4 = 13 characters. The cursor is then moved to the end.
        if(newStr.length() == 11){
            Log.e(TAG, "newStr = " + newStr);
            inputStr = newStr.substring(0, 3) + " " + newStr.substring(3,7) + " " + newStr.substring(7);
            isRun = true;
            setText(inputStr);
            Editable etable = getText();
            Selection.setSelection(etable,inputStr.length());
        }else{
            // Reached only when the new text is at least 13 long, so position 13 is always valid;
            // it puts the cursor back right after the formatted number.
            if(strLength == 13){
                Editable etable = getText();
                Selection.setSelection(etable,13);
            }
        }
    }
    
    int beforeLen = 0;
    private void showGrouped(CharSequence s){
        if(!isRun){
            isRun = true;
        }else{
            isRun = false;
            return;
        }
        inputStr = "";
        String newStr = s.toString().replace(" ", "");
        //填充空格
        int index = 0;
        if (3 < newStr.length()) {
            inputStr += newStr.substring(index, 3) + " ";
            index += 3;
        }
        while (index + 4 < newStr.length()) {
            inputStr += newStr.substring(index, index + 4) + " ";
            index += 4;
        }
        inputStr += newStr.substring(index, newStr.length());
        
        setText(inputStr);
        setSelection(inputStr.length());
    }
    
    /**
     * Passing null stops the change notifications, since afterTextChanged checks for null.
     */
    public void setTextChangeCallBack(EditTextChangeCallBack callback){
        mEditTextChangeCallBack = callback;
    }
}
