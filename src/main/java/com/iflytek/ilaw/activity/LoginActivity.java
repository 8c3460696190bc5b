/*
 * A login screen that offers password login and voice login for a username. The last username
 * typed is kept under the key "accuant" in the "info" preferences and prefilled; the password row
 * is hidden until the login button is tapped once, or shown at once when the intent extra showPwd
 * is "true". Password login posts to server/user/login, parses the reply with Gson into Login,
 * copies school, class, test count and grade onto the nested user object, stores the session id
 * and user in the App singleton, then opens MainActivity and finishes. Voice login passes the
 * username to MixedSurfaceView with the LOGIN operation; register and forgot-password entries open
 * another screen or a message dialog.
 */
package com.iflytek.ilaw.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.iflytek.ilaw.R;
import com.iflytek.ilaw.app.App;
import com.iflytek.ilaw.model.Login;
import com.iflytek.ilaw.model.ResponseUserInfo;
import com.iflytek.ilaw.network.BaseClient;
import com.iflytek.ilaw.network.SimpleRequest;
import com.iflytek.ilaw.utils.Config;
import com.iflytek.ilaw.widget.CustomDialog;
import com.iflytek.ilaw.widget.NetProcessingDialog;

/**
 * 登录activity
 */
public class LoginActivity extends Activity implements View.OnClickListener, View.OnFocusChangeListener {
    /**
     * Preferences file "info", whose key "accuant" holds the last username sent to login.
     */
    private SharedPreferences sp;
    private SharedPreferences.Editor edit;
    private ImageView showAndHide;
    private EditText user;
    private EditText password;
    private ImageView user_icon;
    private ImageView pwd_icon;
    private Button login;
    private Button voicelogin;
    private View view_pwd;
    /**
     * Whether the password is currently shown as plain text; it starts hidden.
     */
    private boolean isShow = false;
    private boolean isNotFirst;
    /**
     * Shown by the login request's onStart and dismissed on both success and failure.
     */
    private NetProcessingDialog mNetProcessingDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_normal);
        sp = getSharedPreferences("info", MODE_PRIVATE);
        edit = sp.edit();
        user = (EditText) findViewById(R.id.login_user_edit);
        // The default is "", so a first launch fills in an empty name; the cursor is then moved to
        // the end of the text.
        if (this.sp.getString("accuant", "") != null) {
            user.setText(sp.getString("accuant", ""));
            user.setSelection(user.getText().length());
        }
        user = (EditText) findViewById(R.id.login_user_edit);
        password = (EditText) findViewById(R.id.login_passwd_edit);
        showAndHide = (ImageView) findViewById(R.id.show_hide_Pwd);

        user_icon = (ImageView) findViewById(R.id.icon_user);
        pwd_icon = (ImageView) findViewById(R.id.icon_password);
        view_pwd = findViewById(R.id.layout_pwd);
        // Hidden by default, so the first tap on the login button reveals the row instead of
        // submitting.
        view_pwd.setVisibility(View.GONE);
        listenerFocusChange();
        login = (Button) findViewById(R.id.login);
        voicelogin = (Button) findViewById(R.id.voicelogin);
        login.setOnClickListener(this);
        voicelogin.setOnClickListener(this);
        showAndHide.setOnClickListener(this);
        findViewById(R.id.reg).setOnClickListener(this);
        findViewById(R.id.forgetpwd).setOnClickListener(this);
        //根据Intent传过来的参数showPwd值做出显示：当showPwd值为true时，显示密码输入页
        String isPwd = getIntent().getStringExtra("showPwd");
        // Only the exact string "true" switches to password mode; a missing extra or any other
        // value keeps the default layout.
        if (isPwd != null && isPwd.equals("true")) {
            voicelogin.setVisibility(View.GONE);
            view_pwd.setVisibility(View.VISIBLE);
            String userName = getIntent().getStringExtra("mUserName");
            user.setText(userName);
            login.setText("密码登录");
            // The listener is added after setText above, so prefilling the name does not trigger
            // it; the voice button reappears only once the user edits the username.
            user.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    voicelogin.setVisibility(View.VISIBLE);
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        } else {
            login.setText("使用密码登录");
        }
        mNetProcessingDialog = new NetProcessingDialog(this);
        mNetProcessingDialog.setParent(getWindow().getDecorView());
    }


    private void login(String username, String password) {

        SimpleRequest request = new SimpleRequest("server/user/login",
                BaseClient.Method.POST);
        request.putParam("username", username);
        request.putParam("password", password);
        // The username is saved before the request finishes, so it is prefilled next time even if
        // the login fails.
        edit.putString("accuant", username).commit();
        request.request(new BaseClient.RequestHandler() {
            @Override
            public void onSuccess(String str) {
                mNetProcessingDialog.dismiss();
                Login result = new Gson().fromJson(str, new TypeToken<Login>() {
                }.getType());
                // Assumes data, data.user and data.user.user are all present; the extra fields are
                // copied onto the inner user so readers of App.UserInfo find them on one object.
                result.data.user.user.schoolName = result.data.schoolName;
                result.data.user.user.className = result.data.className;
                result.data.user.user.testCount = result.data.testCount;
                result.data.user.user.grade = result.data.grade;
                // The session is stored on the App singleton before navigating, so MainActivity
                // can read it.
                App.getInstance().SessionId = result.data.sessionId;
                App.getInstance().UserInfo = result.data.user;
                enterNext();
            }

            @Override
            public void onStart() {
                mNetProcessingDialog.show();
            }

            @Override
            public void onFailed(int statusCode, String err) {
                mNetProcessingDialog.dismiss();
                Toast.makeText(LoginActivity.this, "登录失败\n" + err, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Looks up the user by the stored session id and replaces App.UserInfo with the returned data;
     * its onStart does not show the dialog, but both outcomes dismiss it.
     */
    private void getuserinfo() {
        SimpleRequest request = new SimpleRequest("server/user/findUser",
                BaseClient.Method.GET);
        request.putParam("sessionId", App.getInstance().SessionId);
        request.request(new BaseClient.RequestHandler() {
            @Override
            public void onSuccess(String str) {
                mNetProcessingDialog.dismiss();
                ResponseUserInfo result = new Gson().fromJson(str, new TypeToken<ResponseUserInfo>() {
                }.getType());
                App.getInstance().UserInfo = result.data;
            }

            @Override
            public void onStart() {

            }

            @Override
            public void onFailed(int statusCode, String err) {
                mNetProcessingDialog.dismiss();
                Toast.makeText(LoginActivity.this, "获取用户信息失败！" + err, Toast.LENGTH_SHORT).show();
            }
        });
    }


    private void listenerFocusChange() {
        user.setOnFocusChangeListener(this);
        password.setOnFocusChangeListener(this);
    }

    /**
     * finish removes the login screen from the back stack; overridePendingTransition, called after
     * startActivity and finish, applies the custom enter and exit animations.
     */
    public void enterNext() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.anim_in, R.anim.anim_out);
    }


    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // 根据输入框是否获得焦点切换对应图标
        int id = v.getId();
        // Each field shows its highlighted icon while it has focus and the plain icon otherwise.
        switch (id) {
            case R.id.login_user_edit:
                if (hasFocus) {
                    user_icon.setImageResource(R.drawable.user_not_null);
                } else {
                    user_icon.setImageResource(R.drawable.user);
                }
                break;
            case R.id.login_passwd_edit:
                if (hasFocus) {
                    pwd_icon.setImageResource(R.drawable.password_not_null);
                } else {
                    pwd_icon.setImageResource(R.drawable.password);
                }
                break;

        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.voicelogin:
                String username = user.getText().toString();
                // Only the untrimmed length is checked here, so a name made only of spaces is
                // accepted, unlike in the password path.
                if (username.length() > 0) {
                    Intent intent = new Intent(LoginActivity.this, MixedSurfaceView.class);
                    intent.putExtra("operation_type", Config.OPERATION.LOGIN);
                    intent.putExtra("username", user.getText().toString());
                    startActivity(intent);
                } else {
                    Toast.makeText(LoginActivity.this, "请输入用户名", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.show_hide_Pwd:

                // Changing the input type moves the cursor, so after the switch the selection is
                // put back at the end of the text.
                if (!isShow) {
                    // 显示密码
                    password.setInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    showAndHide.setImageResource(R.drawable.eye_pwd_show);
                    isShow = true;
                } else {
                    // 隐藏密码
                    password.setInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    showAndHide.setImageResource(R.drawable.eye_pwd_hide);
                    isShow = false;
                }
                // 将光标移到EditText中文本的末尾处
                Editable etable = password.getText();
                Selection.setSelection(etable, etable.length());
                break;
            case R.id.login:
                // Two-step button: the first tap reveals the password row and brings up the
                // keyboard, and later taps submit.
                if (view_pwd.getVisibility() != View.VISIBLE) {//密码框的显示
                    view_pwd.setVisibility(View.VISIBLE);//显示密码框
                    view_pwd.requestFocus();//向控件发送一个焦点
                    login.setText("密码登录");
                    ((InputMethodManager) getApplication().getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                } else {//需要使用密码登录
                    String userAccu = user.getText().toString().trim();
                    String userPwd = password.getText().toString().trim();
                    // Both values are trimmed first, so "  " counts as empty and no request is
                    // sent.
                    if (!TextUtils.isEmpty(userAccu) && !TextUtils.isEmpty(userPwd)) {
                        login(userAccu, userPwd);
                    } else {
                        Toast.makeText(getApplicationContext(), "用户名或者密码不能为空", Toast.LENGTH_SHORT).show();
                    }

                }
                break;
            case R.id.forgetpwd://忘记密码
                // A simple dialog with one message and an OK button that closes it; the button
                // listener can reach dialog because the local variable is never reassigned.
                CustomDialog dialog = new CustomDialog(this, R.layout.dialog_simple);
                TextView title = (TextView) dialog.findViewById(R.id.title);
                title.setText("请使用电脑访问青少年普法网赛事专题找回登录密码");

                dialog.show();
                dialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                break;
            case R.id.reg://注册
                Intent intent = new Intent(this, RegActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }


    }
}
