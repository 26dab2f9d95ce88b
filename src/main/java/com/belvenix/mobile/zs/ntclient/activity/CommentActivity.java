/*
 * Shows a news item's comments in a pull-to-refresh list and posts new comments for a logged-in
 * user. initBase builds the views, the adapter over mList and a first-page cursor from the news
 * item passed in the Intent. onCreate then starts LoadCommentTask, which fetches the page named by
 * mNextPageInfo, lets WAPI parse it and advance that cursor, and appends the results to mList.
 * Sending goes through onClick, which requires a network, a login (from the database or the login
 * screen's result) and non-empty text before SendCommentTask submits the text. Both tasks share
 * mWait_pb, and sending also toggles mSend_btn.
 */
package com.belvenix.mobile.zs.ntclient.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belvenix.mobile.dswz.R;
import com.belvenix.mobile.zs.ntclient.common.MyAlertDialog;
import com.belvenix.mobile.zs.ntclient.model.TitleModel;
import com.belvenix.mobile.zs.ntclient.model.WAPI;
import com.belvenix.mobile.zs.ntclient.model.db.MySQliteOpenHelper;
import com.belvenix.mobile.zs.ntclient.model.news.CommentInfo;
import com.belvenix.mobile.zs.ntclient.model.news.NewsInfo;
import com.belvenix.mobile.zs.ntclient.model.news.NextPageInfo;
import com.belvenix.mobile.zs.ntclient.utils.ModelUtils;
import com.belvenix.mobile.zs.utils.LogUtils;
import com.belvenix.mobile.zs.utils.NetworkUtils;
import com.handmark.pulltorefresh.library.MyListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 评论的Activity，处理发表评论的相关事宜 
 */
public class CommentActivity extends BaseActivity implements View.OnClickListener,PullToRefreshBase.OnRefreshListener<MyListView>,MyAlertDialog.OnMyAlertDialogButtonClickedListener{
    
    /**  评论的AsyncTask，用来向服务端发评论 */
    private class SendCommentTask extends AsyncTask<Object,Void, Void>{

        /**
         * Holds the raw reply of the submit request; onPostExecute replaces it with the message
         * shown to the user.
         */
        private String scontent;
        private HashMap<String,String> map;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Disabling the button and removing its listener keeps a second SendCommentTask from
            // starting for the same text while one is running; onPostExecute restores both.
            mSend_btn.setEnabled(false);
            mSend_btn.setOnClickListener(null);
            mWait_pb.setVisibility(View.VISIBLE);
        }
        @Override
        protected Void doInBackground(Object... params) {
            map = new HashMap<String, String>();
            String content = mEditText.getText().toString();
            String uid = mHelper.getUserid();
            LogUtils.printInfo("123", "content is "+content+" , fid is "+mNewsInfo.fid+" , tid is "+mNewsInfo.id+" , uid is "+uid+" , username is "+mUsername);
            String encodedContent;
            try {
                // Percent-encodes the text as UTF-8 so spaces, ampersands and non-ASCII characters
                // travel as one query parameter; UTF-8 is always supported, so the catch exists
                // only for the checked exception.
                encodedContent = URLEncoder.encode(content, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
            // The post id comes from mNewsInfo.id, and the stored user id fills both the name and
            // the email parameters; the limit passed here is 40000, ten times the one
            // LoadCommentTask uses.
            scontent = WAPI.get_content_from_remote_url("http://comments.example/?json=submit_comment&post_id="+mNewsInfo.id+"&name="+mHelper.getUserid()+"&email="+mHelper.getUserid()+"@163.com&content="+encodedContent,40000);
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            // Success is recognised only by the word "pending" in the reply; any other reply
            // counts as a failure and leaves the typed text in place so it can be resent, while
            // success clears the field and shows a waiting-for-review message.
            if (!scontent.contains("pending")) {
                scontent = getString(R.string.send_fail_);
            }else{
            	mEditText.setText("");
            	scontent = "发送成功，请等待审核";
            }
            // Sending is re-enabled and the spinner hidden in both outcomes.
            mSend_btn.setEnabled(true);
            mSend_btn.setOnClickListener(CommentActivity.this);
            mWait_pb.setVisibility(View.GONE);
            ModelUtils.showToast(CommentActivity.this, scontent);
        }
    }
    
    /**  加载更多评论的AsyncTask */
    private class LoadCommentTask extends AsyncTask<Object, Void, Void>{
        private ArrayList<CommentInfo> dataList = new ArrayList<CommentInfo>();

        @Override
        protected Void doInBackground(Object... params) {
        	// Logs the URL of the page about to be fetched.
        	LogUtils.printError("123","\ufffd\ufffd\ufffd\u06f5\ufffd\u05b7:"+mNextPageInfo.getNextPage());
            String scontent = WAPI.get_content_from_remote_url(mNextPageInfo.getNextPage(),4000);
            // Parsing fills dataList and updates mNextPageInfo in place with the following page's
            // URL, which onRefresh compares with the empty string to detect the last page.
            WAPI.parse_comment_detail_list_content(scontent, dataList, mNextPageInfo,mNewsInfo.id);
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            
            // Runs on the UI thread: the list is redrawn, the pull indicator is released and the
            // first-load spinner is hidden if it is still showing.
            // Results are appended, so each load adds a page below the existing comments instead
            // of replacing them; the adapter's list changes only here, on the UI thread.
            mList.addAll(dataList);
            mAdapter.notifyDataSetChanged();
            mListView.onRefreshComplete();
            if (mWait_pb.isShown()) {
                mWait_pb.setVisibility(View.GONE);
            }
        }

    }
    /**  登录界面的请求码 */
    public static final int TOLOGIN = 10000;
    /**  标识是否已登录 */
    private boolean isLogin = false;
    /**  用户名 */
    private String mUsername;
    /**  评论列表 */
    private List<CommentInfo> mList;
    /**  评论的父类NewsInfo */
    private NewsInfo mNewsInfo;
    /**  加载更多评论的NextPageInfo */
    private NextPageInfo mNextPageInfo;
    /**  显示评论的ListView */
    private PullToRefreshListView mListView;
    /**  发送评论按钮 */
    private Button mSend_btn;
    /**  输入评论的EditText */
    private EditText mEditText;
    /** 显示评论的适配器 */
    private CommentAdapter mAdapter;
    /**  用来加载布局的 */
    private LayoutInflater mInflater;
    /**  连接数据库的类 */
    private MySQliteOpenHelper mHelper;
    /**  显示正在等待的圈圈 */
    private ProgressBar mWait_pb;
    /**  Activity回掉处理 */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result whose request code and result code both equal TOLOGIN and that carries
        // data marks the user as logged in, taking the name from the "username" extra; any other
        // result leaves isLogin unchanged.
        if (requestCode == TOLOGIN&&resultCode==TOLOGIN) {
        	if (data != null) {
        		Bundle value = data.getExtras();
        		mUsername = value.getString("username");
        		isLogin = true;
        	}
        }
    }
    /** TitleBar的按钮点击事件 */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
        case R.id.btn_back_title:
            finishCurrentActivity();
            break;

        default:
            break;
        }
        // Every click passes this network check; with no network only the no-network toast appears
        // and nothing is sent.
        if (!NetworkUtils.isOpenNetwork(CommentActivity.this)) {
            ModelUtils.showNoNetToast(this);
        }else{
            switch (id) {
            case R.id.comment_btn_send:
                // Login is checked before the text, and a missing login opens a dialog whose
                // answer reaches onMyAlertDialogButtonClicked; only the exact empty string is
                // rejected, so text of only spaces is still sent.
                if (!isLogin) {
                    ModelUtils.showToLoginDialog(this, this);
                }else if ("".equals(mEditText.getText().toString())) {
                    ModelUtils.showToast(this, R.string.comment_not_null);
                }else{
                    //此处发生网络请求发送评论的网络请求
                    new SendCommentTask().execute();
                }
                break;
    
            default:
                break;
            }
        }
    }
    
    /**
     * 加载更多评论的监听器
     */
    @Override
    public void onRefresh(PullToRefreshBase<MyListView> refreshView) {
    	//判断是否已经到最后一页了
        if ("".equals(mNextPageInfo.getNextPage())) {
            // An empty next-page URL marks the last page; the one-second delay on a background
            // thread lets the pull animation show before the end toast, and the UI updates are
            // sent back through runOnUiThread.
            new Thread(){
                @Override
                public void run() {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    runOnUiThread(new Runnable() {
                        
                        @Override
                        public void run() {
                            mWait_pb.setVisibility(View.GONE);
                            ModelUtils.showToast(CommentActivity.this, R.string.the_end);
                            mListView.onRefreshComplete();
                        }
                    });
                }
            }.start();
        }else{
            // Otherwise fetches the next page, which LoadCommentTask appends to the list.
            new LoadCommentTask().execute();
        }
    }
    /**  初始化Activity */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shows the spinner for the first load, which LoadCommentTask hides; mWait_pb is assigned
        // only in initBase.
        mWait_pb.setVisibility(View.VISIBLE);
        //获取评论的数据
        new LoadCommentTask().execute();
    }
    
    /**  显示评论的适配器 */
    private class CommentAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Rows map one-to-one to mList entries, and the row position doubles as the id.
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            // A recycled row keeps its Holder in the view tag, so findViewById runs only when a
            // row is first inflated.
            if (convertView==null) {
                convertView = mInflater.inflate(R.layout.list_item_comment, null);
                holder = new Holder();
                holder.txt_content = (TextView) convertView.findViewById(R.id.item_com_con);
                holder.txt_publishtime = (TextView) convertView.findViewById(R.id.item_com_publishtime);
                holder.txt_username = (TextView) convertView.findViewById(R.id.item_com_username);
                convertView.setTag(holder);
            }else{
                holder = (Holder) convertView.getTag();
            }
            // All three fields are overwritten on every bind, so a recycled row never keeps text
            // from an earlier comment.
            CommentInfo comInfo = mList.get(position);
            holder.txt_content.setText(comInfo.content);
            holder.txt_publishtime.setText(comInfo.publishtime);
            holder.txt_username.setText(comInfo.userName);
            return convertView;
        }
        
        class Holder{
            TextView txt_content;
            TextView txt_publishtime;
            TextView txt_username;
        }
    }
    
    @Override
    protected int setLayout() {
        return R.layout.activity_comment;
    }
    
    @Override
    protected TitleModel setTitleModel() {
        return new TitleModel(TitleModel.TitleOfActivity.other, this, this, R.string.comment);
    }
    @Override
    protected void initBase() {
        // The helper must exist before checkLogin, which reads the stored username from it.
        mHelper = new MySQliteOpenHelper(this);
        checkLogin();
        mSend_btn = (Button) findViewById(R.id.comment_btn_send);
        mSend_btn.setOnClickListener(this);
        mInflater = LayoutInflater.from(this);
        // The caller must pass the news item as the "newsInfo" serializable extra; its fid builds
        // the first-page URL below, and its id is used when posting and parsing.
        mNewsInfo = (NewsInfo) getIntent().getSerializableExtra("newsInfo");
        
        // First-page cursor; each LoadCommentTask advances it.
        mNextPageInfo = new NextPageInfo("http://comments.example/?json=get_category_posts&id="+mNewsInfo.fid+"&page=1");
        mWait_pb = (ProgressBar) findViewById(R.id.pb_comment);
        mListView = (PullToRefreshListView) findViewById(R.id.lv_content_comment);
        mEditText = (EditText) findViewById(R.id.comment_edit_send);
        
        mList = new ArrayList<CommentInfo>();
        mAdapter = new CommentAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnRefreshListener(this);
    }
    /** 是否弹出登录界面 */
    @Override
    public void onMyAlertDialogButtonClicked(View v, AlertDialog alertDialog, int id) {
        // Any button id other than 1 starts LoginActivity with request code TOLOGIN; id 1 does
        // nothing here.
        if (id!=1) {
            startToActivityForResult(new Intent(this, LoginActivity.class), TOLOGIN);
        }
    }
    /**
     * 判断用户是否已经登录
     * @return 是否已登录
     */
    private boolean checkLogin(){
        //从数据库读取用户名
        mUsername = mHelper.getUsername();
        // Logged in means the stored username is not the empty string; mUsername is also kept for
        // the send log.
        if (!"".equals(mUsername)) {
            isLogin = true;
        }else {
            isLogin = false;
        }
        return isLogin;
    }
}
