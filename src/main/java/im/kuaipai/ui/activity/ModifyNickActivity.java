/*
 * Edits the user's nickname. The field is prefilled from the string param with the cursor at the
 * end, and on server success the trimmed nick is returned as the "nick" extra with RESULT_OK. In
 * onCreate, initEvent runs before initData, so the text watcher already sees the prefilled
 * nickname and sets the save button's state from it.
 */
package im.kuaipai.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.jakewharton.rxbinding.view.RxView;
import com.jakewharton.rxbinding.widget.RxTextView;

import im.kuaipai.R;
import im.kuaipai.commons.activity.BaseActivity;
import im.kuaipai.commons.utils.ToastUtil;
import im.kuaipai.util.RippleUtil;
import im.kuaipai.util.SchedulersCompat;

import java.util.concurrent.TimeUnit;

import rx.functions.Action1;

/**
 * 编辑昵称
 */
public class ModifyNickActivity extends BaseActivity {

    private ImageView backBtn;
    private EditText editNick;
    private Button saveBtn;

    private String nick;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_nick);
        initArgs();
        initView();
        initEvent();
        initData();
    }

    private void initArgs() {
        nick = getStringParam();
    }

    private void initView() {
        backBtn = (ImageView) findViewById(R.id.back_btn);
        editNick = (EditText) findViewById(R.id.nick_edit);
        saveBtn = (Button) findViewById(R.id.confirm_button);
        RippleUtil.setRippleBackground(this, backBtn);

    }

    private void initEvent() {
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        RxTextView.textChanges(editNick)
                .subscribe(new Action1<CharSequence>() {
                    @Override
                    public void call(CharSequence charSequence) {
                        // Save is disabled for empty or whitespace-only text, matching the
                        // trim in saveBtnClick.
                        saveBtn.setEnabled(charSequence.toString().trim().length() != 0);
                    }
                });
        // throttleFirst drops taps within 1000 ms of the last accepted one, so a double tap sends
        // a single setNickAction request.
        RxView.clicks(saveBtn)
                .compose(bindToLifecycle())
                .throttleFirst(1000, TimeUnit.MILLISECONDS)
                .subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                        saveBtnClick();
                    }
                });
    }

    private void saveBtnClick() {
        // The trim matches the enable rule, so "  Amy " is sent and returned as "Amy".
        final String finalNick = editNick.getText().toString().trim();
        getDataLayer().getUserManager().setNickAction(finalNick)
                .compose(bindToLifecycle())
                .compose(SchedulersCompat.<Void>applyIoSchedulers())
                .subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                        ToastUtil.showToast(R.string.modify_nick_success);//修改昵称成功
                        Intent intent = new Intent();
                        intent.putExtra("nick", finalNick);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }, new Action1<Throwable>() {
                    // Errors are ignored: the activity stays open with no toast and no result set.
                    @Override
                    public void call(Throwable throwable) {
                    }
                });
    }

    private void initData() {
        editNick.setText(nick);
        // A null or empty nick puts the cursor at 0; "abc" puts it at 3.
        editNick.setSelection(TextUtils.isEmpty(nick) ? 0 : nick.length());//移动光标到最后
    }
}
