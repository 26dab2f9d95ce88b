/*
 * Lists news items from a fixed category in a pull-to-refresh list whose first row is a top-news
 * view, and plays or opens items when tapped. initBase sets the category URL on info, builds a
 * page-1 cursor in mNextPageInfo and starts NewsLoadThread. The thread downloads the page and lets
 * WAPI fill a list, advance the cursor and set mTopNewsInfo; it then posts the list to
 * NewsHandler, which on the UI thread replaces or extends mList and refreshes the adapter. Pulling
 * down rebuilds the page-1 cursor and replaces the list, while pulling up loads the next page and
 * appends it. Tapping a video thumbnail calls playUrl; tapping a row opens NewsDetailActivity.
 */
package com.belvenix.mobile.zs.ntclient.activity;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belvenix.mobile.dswz.R;
import com.belvenix.mobile.zs.common.AsyncImageLoader;
import com.belvenix.mobile.zs.ntclient.model.TitleModel;
import com.belvenix.mobile.zs.ntclient.model.WAPI;
import com.belvenix.mobile.zs.ntclient.model.news.CategoryInfo;
import com.belvenix.mobile.zs.ntclient.model.news.NewsInfo;
import com.belvenix.mobile.zs.ntclient.model.news.NextPageInfo;
import com.belvenix.mobile.zs.ntclient.model.news.TopNewsInfo;
import com.belvenix.mobile.zs.ntclient.utils.ModelUtils;
import com.belvenix.mobile.zs.utils.NetworkUtils;
import com.handmark.pulltorefresh.library.MyListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * 新闻列表的Activity
 */
public class DSWenZhengActivity extends BasePlayerActivity implements View.OnClickListener,PullToRefreshBase.OnRefreshListener2<MyListView>,AdapterView.OnItemClickListener{

	/**
	 * Keeps one extra leading row for the top-news view, so adapter position p shows
	 * mList.get(p-1).
	 */
	private class NewsAdapter extends BaseAdapter implements View.OnClickListener{
        @Override
        public int getCount() {
            // The +1 counts the top row; with 10 news items the list has 11 rows.
            return mList.size()+1;
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position-1);
        }

        @Override
        public int getItemViewType(int position) {
            // Uses view type 0 for the top row and 1 for news rows, so the list never hands the
            // top view to a news row as convertView.
            return position == 0 ? stringToType("top") : stringToType("item");
        }
        
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            if (type == stringToType("top")) {
                // The top row always returns mTopNewsInfo's view and ignores convertView; until
                // handleMessage inflates a real one, this is the empty View set in initBase.
                convertView = mTopNewsInfo.getTopNewsView();
            }else{
                NewsHolder holder;
            	if (convertView==null) {
                    convertView = mInflater.inflate(R.layout.list_item_news, null);
                    holder = new NewsHolder();
                    holder.title = (TextView) convertView.findViewById(R.id.tv_title);
                    holder.publishtime = (TextView) convertView.findViewById(R.id.tv_publishtime);
                    holder.thumb = (ImageView) convertView.findViewById(R.id.iv_thumb);
                    holder.dv = (ImageView) convertView.findViewById(R.id.iv_dv);
                    convertView.setTag(holder);
                }else{
                    holder = (NewsHolder) convertView.getTag();
                }
                NewsInfo newsinfo = mList.get(position-1);
                holder.title.setText(newsinfo.title);
                holder.publishtime.setText(newsinfo.publishtime);
                String imageurl = newsinfo.thumburl;
                // With no thumbnail URL the placeholder drawable is shown; otherwise the loader
                // fetches the image into the view.
                if (newsinfo.thumburl == null || "".equals(newsinfo.thumburl)) {
                	holder.thumb.setImageResource(R.drawable.loading_thumb);
                }else{
                	mImageLoader.LoadSmallImage(imageurl, holder.thumb);
                }
                // A non-empty playurl marks a video item: the overlay icon shows, and the
                // thumbnail stores the item in its tag and gets a click listener that plays it.
                if (!"".equals(newsinfo.playurl)) {
                    holder.dv.setVisibility(View.VISIBLE);
                      //判断是视频的缩略图时，需要根据点击事件。所以生成一个NewsInfo的对象保存一下在，生成tag
                      holder.thumb.setTag(newsinfo);
                      //设置新闻列表里面的视频缩略图设置点击事件
                      holder.thumb.setOnClickListener(this);
                }else{
                    holder.dv.setVisibility(View.GONE);
                      // For non-video rows the thumbnail is made non-clickable, so a recycled row
                      // whose thumbnail got a listener from a video item stops reacting to taps.
                      holder.thumb.setClickable(false);
                }
            }
            return convertView;
        }

        @Override
        public void onClick(View v) {
            // Plays the item stored in the tapped thumbnail's tag only when a network is
            // available.
            if (!NetworkUtils.isOpenNetwork(DSWenZhengActivity.this)) {
                ModelUtils.showNoNetToast(DSWenZhengActivity.this);
            }else{
                NewsInfo ni = (NewsInfo) v.getTag();
                DSWenZhengActivity.this.playUrl(ni.playurl);
            }
            
        }
        
        
       
    }
	
	class NewsHolder{
        ImageView thumb;
        ImageView dv;
        TextView title;
        TextView publishtime;
        
    }
	
	/**  网络请求回来后，更新数据的Handler */
    private class NewsHandler extends Handler{

        private WeakReference<DSWenZhengActivity> mReference;
        public NewsHandler(DSWenZhengActivity activity){
            mReference = new WeakReference<DSWenZhengActivity>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // When a reload produced a top item, a fresh top view is inflated and filled in place
            // of the placeholder; appended pages keep the top item and view that are shown.
            if (msg.arg1==0 && mTopNewsInfo.getNewsInfo()!=null) {
                mTopNewsInfo.setTopNewsView(mInflater.inflate(R.layout.topview_news, null));
                mTopNewsInfo.initView(mImageLoader);
            }
            ArrayList<NewsInfo> dataList = (ArrayList<NewsInfo>) msg.obj;
            // arg1 of 0 (first load or pull down) replaces the list; 1 (pull up) appends to it.
            if (msg.arg1==0) {
                mList.clear();
            }
            mList.addAll(dataList);
            mAdapter.notifyDataSetChanged();
            mListView.onRefreshComplete();
            mWait_pb.setVisibility(View.GONE);
        }
    }

	private class NewsLoadThread extends Thread{
        
        /**
         * "up" means reload from page 1; any other value means append the next page.
         */
        private String position = "";
        public  NewsLoadThread(String s){
            position = s;
        }
        @Override
        public void run() {
            super.run();
            // Network access and parsing run on this background thread; parsing fills dataList,
            // advances mNextPageInfo and may set mTopNewsInfo's item.
            String scontent = WAPI.get_content_from_remote_url(mNextPageInfo.getNextPage(),10000);
            ArrayList<NewsInfo> dataList = new ArrayList<NewsInfo>();
            WAPI.parse_category_detail_list_content(scontent, dataList, mNextPageInfo, mTopNewsInfo);
    
            // The result goes through the handler because views may only be touched on the UI
            // thread.
            Message msg = mHandler.obtainMessage();
            msg.what = 0;
            msg.obj = dataList;
            if ("up".equals(position)) {
                msg.arg1 = 0;
            }else{
                msg.arg1 = 1;
            }
            
            mHandler.sendMessage(msg);
        }
    }
	
	private NewsHandler mHandler;
	private NextPageInfo mNextPageInfo;
	private PullToRefreshListView mListView;
	private ProgressBar mWait_pb;
	private NewsAdapter mAdapter;
	private ArrayList<NewsInfo> mList;
	private TopNewsInfo mTopNewsInfo;
	private AsyncImageLoader mImageLoader;
	private BasePlayerActivity mActivity;
	private LayoutInflater mInflater;
	
	@Override
	public void onClick(View arg0) {
		Intent i = new Intent();
        switch (arg0.getId()) {
        case R.id.btn_back_title:
            finishCurrentActivity();
            break;
        default:
            break;
        }
	}

	@Override
	protected int setLayout() {
		return R.layout.fragment_newslist;
	}

	@Override
	protected TitleModel setTitleModel() {
		// The title text given here is then replaced by the one initBase sets on tv_title_title.
		return new TitleModel(TitleModel.TitleOfActivity.main, this,this,"往期回顾");
	}
	
	@Override
	protected void initBase() {
		mTopNewsInfo = new TopNewsInfo();
	      mInflater = LayoutInflater.from(this);

	      // Sets a placeholder so the adapter's top row has a view to return before the first load
	      // completes.
	      mTopNewsInfo.setTopNewsView(new View(this));

       mHandler = new NewsHandler(this);
       mImageLoader = new AsyncImageLoader();
       setContentView(R.layout.fragment_newslist);
   	 mWait_pb = (ProgressBar) findViewById(R.id.pb_fragment_newslist);
        mListView = (PullToRefreshListView) findViewById(R.id.lv_fragment_newslist);
        mListView.setOnRefreshListener(this);
        mListView.setOnItemClickListener(this);
        mList = new ArrayList<NewsInfo>();
        mAdapter = new NewsAdapter();
        mListView.setAdapter(mAdapter);
        mWait_pb.setVisibility(View.VISIBLE);
        
        info.setListurl("http://news.example/api/cloud_list_news.php?catid=14423");
        info.setTitle("南宁新闻");
        // If the list URL ends with "=", the category id is appended before the page parameter;
        // otherwise only "&page=1" is added, so the URL set above becomes that URL plus "&page=1".
        if(info.listurl.substring(info.listurl.length()-1).equals("=")){
        	mNextPageInfo = new NextPageInfo(info.listurl+info.id+"&page=1");
        }else{
        	mNextPageInfo = new NextPageInfo(info.listurl+"&page=1");
        }
		// The first load runs as a reload ("up"), so it replaces the empty list.
		new NewsLoadThread("up").start();
		findViewById(R.id.tv_title_title).setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.tv_title_title)).setText("南宁问政");
		findViewById(R.id.btn_search_title).setVisibility(View.VISIBLE);
		
	}
	/**
	 * Created at declaration, so it exists before initBase sets its URL and title; initBase
	 * overwrites listurl even after setInfo.
	 */
	private CategoryInfo info = new CategoryInfo();

	public CategoryInfo getInfo() {
		return info;
	}
	public void setInfo(CategoryInfo info) {
		this.info = info;
	}
	/**
	 * Maps "top" to view type 0 and everything else to 1, which keeps types within 0 to
	 * getViewTypeCount() minus 1.
	 */
	private int stringToType(String string){
        return "top".equals(string) ? 0 : 1;
    }
	@Override
	public void onPullDownToRefresh(PullToRefreshBase<MyListView> refreshView) {
		// Repeats initBase's page-1 cursor rule, then reloads and replaces the list.
		if(info.listurl.substring(info.listurl.length()-1).equals("=")){
        	mNextPageInfo = new NextPageInfo(info.listurl+info.id+"&page=1");
        }else{
        	mNextPageInfo = new NextPageInfo(info.listurl+"&page=1");
        }
        new NewsLoadThread("up").start();
		
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<MyListView> refreshView) {
		// An empty next-page URL marks the end; after a one-second delay the spinner is hidden,
		// the end toast shows and the pull indicator is released on the UI thread.
		if ("".equals(mNextPageInfo.getNextPage())) {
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
                            ModelUtils.showToast(DSWenZhengActivity.this, R.string.the_end);
                            mListView.onRefreshComplete();
                        }
                    });
                }
            }.start();
        }else{
            new NewsLoadThread("down").start();
        }
		
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long arg3) {
		// Positions here run one higher than the adapter's: position 1 is the top-news row, and
		// position p of 2 or more maps to mList.get(p-2), so position 3 opens mList.get(1).
		if (!NetworkUtils.isOpenNetwork(DSWenZhengActivity.this)) {
            ModelUtils.showNoNetToast(DSWenZhengActivity.this);
        }else{
        	  Intent i = new Intent();
              i.setClass(this, NewsDetailActivity.class);
              System.out.println(position);
              //位置1是顶部新闻，其后为列表新闻
              if (position==1) {
            	 i.putExtra("newsInfo", mTopNewsInfo.getNewsInfo());
              }else
                  i.putExtra("newsInfo", mList.get(position-2));
              startToActivity(i);
        
        }
	}

}
